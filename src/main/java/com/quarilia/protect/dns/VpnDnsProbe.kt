/*
 * Builds DNS probe packets and recognizes their replies. Each instance fixes one query with a
 * random ID and one random ephemeral source port. packets() wraps that query in UDP to port 53,
 * and isReply() accepts only an unfragmented UDP reply from port 53 to that port which DnsMessage
 * matches against the query and judges healthy.
 */
package com.quarilia.protect.dns

import kotlin.random.Random

class VpnDnsProbe {
    companion object {
        fun udp(source: ByteArray, destination: ByteArray, sourcePort: Int, destinationPort: Int, data: ByteArray): ByteArray {
            // Four-byte addresses go through DnsPacket as protocol 17 (UDP); otherwise both
            // addresses must be 16-byte IPv6.
            require(source.size == destination.size); if (source.size == 4) return DnsPacket(source.i32(0),destination.i32(0),sourcePort,destinationPort,17,data).encode()
            // IPv6 header plus UDP header; the checksum is computed over the IPv6 pseudo-header
            require(source.size == 16 && data.size <= 65487); val length = 48 + data.size; val packet = ByteArray(length); packet[0] = 0x60.toByte(); packet.put16(4, data.size + 8); packet[6] = 17; packet[7] = 64
            source.copyInto(packet,8); destination.copyInto(packet,24); packet.put16(40,sourcePort); packet.put16(42,destinationPort); packet.put16(44,data.size + 8); data.copyInto(packet,48)
            // The pseudo-header holds source, destination, the 32-bit UDP length and next header
            // 17, followed by the UDP header and payload with the checksum still zero.
            val pseudo = ByteArray(48 + data.size); source.copyInto(pseudo,0); destination.copyInto(pseudo,16); pseudo.put32(32,data.size + 8); pseudo[39] = 17; packet.copyInto(pseudo,40,40)
            // A computed zero is sent as 0xFFFF, since zero in UDP means no checksum.
            packet.put16(46, DnsPacket.checksum(pseudo).let { if (it == 0) 0xFFFF else it }); return packet
        }
    }

    val query = DnsMessage.probe().also { it.put16(0, Random.nextInt(65536)) }
    private val port = Random.nextInt(49152, 65536)

    fun packets(clients: List<ByteArray>, servers: List<ByteArray>) =
        servers.take(4).mapNotNull { server -> clients.firstOrNull { it.size == server.size }?.let { client -> udp(client, server, port, 53, query) } }

    fun isReply(packet: ByteArray): Boolean {
        val parsed = DnsTrafficFilter.inspect(packet) ?: return false
        return parsed.protocol == 17 && parsed.fragmentOffset == 0 && !parsed.moreFragments &&
               parsed.sourcePort == 53 && parsed.destinationPort == port &&
               DnsMessage.matches(query, packet.copyOfRange(parsed.payload, packet.size)) &&
               DnsMessage.resolverHealthy(packet.copyOfRange(parsed.payload, packet.size))
    }
}
