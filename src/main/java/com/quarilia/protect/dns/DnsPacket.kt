/*
 * Parses and builds IPv4 packets that carry DNS over UDP or TCP. decode checks an incoming packet
 * and returns null as soon as any check fails. The checks cover the version, the header checksum
 * and length, the absence of fragmentation, the destination address, port 53 and the transport
 * checksum. encode writes a 20-byte IP header with no options, then the transport header and the
 * payload. It fills in the checksums last. reply swaps the addresses and ports and encodes an
 * answer.
 */
package com.quarilia.protect.dns

data class DnsPacket(
    val source: Int,
    val destination: Int,
    val sourcePort: Int,
    val destinationPort: Int,
    val protocol: Int,
    val data: ByteArray,
    val sequence: Int = 0,
    val acknowledgement: Int = 0,
    val flags: Int = 0,
    val window: Int = 65_535
) {
    fun encode(): ByteArray {
        require(protocol == PROTOCOL_TCP || protocol == PROTOCOL_UDP)
        // Header sizes are 20 bytes for IP plus 8 for UDP or 20 for TCP, so a 30-byte payload
        // gives 58 bytes over UDP and 70 over TCP.
        val length = if (protocol == PROTOCOL_UDP) 20 + 8 + data.size else 20 + 20 + data.size
        require(length <= 65_535)
        val packet = ByteArray(length)
        // Version 4 with a header length of 5 words; the identification and fragment fields stay
        // zero.
        packet[0] = 0x45
        packet.put16(2, packet.size)
        packet[8] = 64
        packet[9] = protocol.toByte()
        packet.put32(12, source)
        packet.put32(16, destination)
        packet.put16(20, sourcePort)
        packet.put16(22, destinationPort)
        if (protocol == PROTOCOL_UDP) {
            packet.put16(24, 8 + data.size)
        } else {
            packet.put32(24, sequence)
            packet.put32(28, acknowledgement)
            // The TCP data offset of 5 words sits in the upper nibble, which gives 0x50.
            packet[32] = (20 shl 2).toByte()
            packet[33] = flags.toByte()
            packet.put16(34, window)
        }
        // Payload follows the IP and transport headers
        data.copyInto(packet, destinationOffset = packet.size - data.size)
        // The pseudo-header takes the addresses from packet bytes 12–19 and places them at 0–7,
        // then the protocol and the transport length, with the transport segment from offset 12.
        val pseudo = ByteArray(12 + packet.size - 20)
        packet.copyInto(pseudo, startIndex = 12, endIndex = 20)
        pseudo[9] = protocol.toByte()
        pseudo.put16(10, packet.size - 20)
        packet.copyInto(pseudo, destinationOffset = 12, startIndex = 20)
        // This is computed while the checksum field is still zero; a zero result is sent as 0xffff
        // because zero in UDP means no checksum.
        val transport = checksum(pseudo).let { if (it == 0) 0xffff else it }
        packet.put16(if (protocol == PROTOCOL_UDP) 26 else 36, transport)
        // The IP checksum is computed last so that it covers the final header fields.
        packet.put16(10, checksum(packet.copyOfRange(0, 20)))
        return packet
    }

    fun reply(
        payload: ByteArray,
        seq: Int = 0,
        ack: Int = 0,
        tcpFlags: Int = 0,
        receiveWindow: Int = 65_535
    ): ByteArray =
        DnsPacket(destination, source, destinationPort, sourcePort, protocol, payload, seq, ack, tcpFlags, receiveWindow).encode()

    companion object {
        private const val PROTOCOL_TCP = 6
        private const val PROTOCOL_UDP = 17

        // Any failed require or out-of-range index becomes null.
        fun decode(data: ByteArray): DnsPacket? = runCatching {
            require(data.size >= 20 && data[0].toInt() ushr 4 == 4)
            // The header length is in 32-bit words, so 5 gives 20.
            val ipHeader = (data[0].toInt() and 0x0f) * 4
            require(ipHeader >= 20 && ipHeader <= data.size && checksum(data.copyOfRange(0, ipHeader)) == 0)
            val total = data.u16(2)
            // Trailing bytes are rejected; the 0x3fff mask covers the more-fragments bit and the
            // offset, so fragments are refused but don't-fragment is allowed.
            require(total == data.size && data.u16(6) and 0x3fff == 0)
            // Destination must be 192.0.2.53
            require(data.i32(16) == VpnConfiguration.RESOLVER_IP)
            val protocol = data[9].toInt() and 0xff
            val transportHeader = when (protocol) {
                PROTOCOL_TCP -> {
                    require(total >= ipHeader + 20)
                    ((data[ipHeader + 12].toInt() ushr 4) and 0x0f) * 4
                }
                PROTOCOL_UDP -> {
                    require(total >= ipHeader + 8 && data.u16(ipHeader + 4) == total - ipHeader)
                    8
                }
                else -> throw IllegalStateException("Not DNS transport")
            }
            require(transportHeader >= (if (protocol == PROTOCOL_UDP) 8 else 20) && total >= ipHeader + transportHeader)
            // The destination port must be 53 and the source port nonzero.
            require(data.u16(ipHeader + 2) == 53 && data.u16(ipHeader) != 0)
            val pseudo = ByteArray(12 + total - ipHeader)
            data.copyInto(pseudo, startIndex = 12, endIndex = 20)
            pseudo[9] = protocol.toByte()
            pseudo.put16(10, total - ipHeader)
            data.copyInto(pseudo, destinationOffset = 12, startIndex = ipHeader)
            // A zero UDP checksum means none and skips the check; otherwise a valid pseudo-header
            // sum folds to 0.
            require(protocol == PROTOCOL_UDP && data.u16(ipHeader + 6) == 0 || checksum(pseudo) == 0)
            DnsPacket(
                source = data.i32(12),
                destination = data.i32(16),
                sourcePort = data.u16(ipHeader),
                destinationPort = 53,
                protocol = protocol,
                data = data.copyOfRange(ipHeader + transportHeader, total),
                sequence = if (protocol == PROTOCOL_TCP) data.i32(ipHeader + 4) else 0,
                acknowledgement = if (protocol == PROTOCOL_TCP) data.i32(ipHeader + 8) else 0,
                flags = if (protocol == PROTOCOL_TCP) data[ipHeader + 13].toInt() and 0xff else 0,
                window = if (protocol == PROTOCOL_TCP) data.u16(ipHeader + 14) else 65_535
            )
        }.getOrNull()

        // Sums big-endian 16-bit words, pads an odd last byte as a high byte, folds carries and
        // complements the result. For example, 0x0001 and 0xffff sum to 0x10000, which folds to
        // 0x0001 and gives 0xfffe.
        fun checksum(data: ByteArray): Int {
            var sum = 0
            var index = 0
            while (index + 1 < data.size) {
                sum += data.u16(index)
                index += 2
            }
            if (index < data.size) sum += (data[index].toInt() and 0xff) shl 8
            while (sum ushr 16 != 0) sum = (sum and 0xffff) + (sum ushr 16)
            return sum.inv() and 0xffff
        }
    }
}
