/*
 * Big-endian helpers: u16 yields 0–65535, i32 a signed value, and the put functions write only the
 * low 16 or 32 bits.
 */
package com.quarilia.protect.dns

fun ByteArray.u16(i: Int) = ((this[i].toInt() and 255) shl 8) or (this[i + 1].toInt() and 255)
fun ByteArray.i32(i: Int) = (u16(i) shl 16) or u16(i + 2)
fun ByteArray.put16(i: Int, value: Int) {
    this[i] = (value ushr 8).toByte()
    this[i + 1] = value.toByte()
}
// The same helpers in plain call form, as DnsMessage and DnsTrafficFilter call them.
@JvmName("u16At") fun u16(data: ByteArray, i: Int) = data.u16(i)
@JvmName("i32At") fun i32(data: ByteArray, i: Int) = data.i32(i)
@JvmName("put16At") fun put16(data: ByteArray, i: Int, value: Int) = data.put16(i, value)
fun ByteArray.put32(i: Int, value: Int) {
    put16(i, value ushr 16)
    put16(i + 2, value)
}
