/*
 * Reads a stream fully into memory in chunks of up to 1024 bytes and throws
 * IllegalArgumentException once the total would exceed the limit.
 */
package com.quarilia.protect.android

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal fun boundedRead(input: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(1024)
    while (true) {
        val count = input.read(buffer)
        if (count < 0) return output.toByteArray()
        // With a limit of 2048, a third full 1024-byte chunk throws here before it is written.
        require(output.size() + count <= limit)
        output.write(buffer, 0, count)
    }
}
