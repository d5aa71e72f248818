/*
 * Decides whether a raw IPv4 or IPv6 packet may pass between a known client address and either a
 * configured DNS server or a host in one fixed /24 range. inspect validates the IP, extension and
 * TCP/UDP headers into a Packet, or returns null. allow checks that Packet's addresses and port
 * against key sets built at construction. Fragment state persists across calls: an allowed packet
 * with more fragments records its stream with an expiry, and later non-first fragments, which
 * carry no ports, pass only while that record is live.
 */
package com.quarilia.protect.dns

class DnsTrafficFilter(clients: List<ByteArray>, servers: List<ByteArray>) {
    enum class Direction {
        TO_SERVER,
        FROM_SERVER,
    }

    data class Packet(
        val source: ByteArray,
        val destination: ByteArray,
        val protocol: Int,
        val sourcePort: Int,
        val destinationPort: Int,
        val payload: Int,
        val fragmentOffset: Int,
        val fragmentId: Int,
        val moreFragments: Boolean,
    )

    companion object {
        /**
         * Keeps the first three octets of the tunneled web network as bytes, so any 4-byte address
         * sharing them counts as web.
         */
        private val webSubnet = VpnConfiguration.TUNNELED_WEB_NETWORK.split('.').take(3).map { it.toInt().toByte() }

        private fun key(address: ByteArray) = address.joinToString(":") { (it.toInt() and 255).toString(16) }

        /**
         * Any failed require, error or index fault inside runCatching becomes null, so malformed
         * packets are rejected.
         */
        fun inspect(packet: ByteArray): Packet? = runCatching {
            require(packet.size in 20..65535)
            val version = (packet[0].toInt() ushr 4) and 15
            val source: ByteArray
            val destination: ByteArray
            val protocol: Int
            var fragmentOffset = 0
            var fragmentId = 0
            var moreFragments = false
            val offset = if (version == 4) {
                // The header-length nibble counts 32-bit words, so 5 gives 20 bytes.
                val length = (packet[0].toInt() and 15) * 4
                require(length >= 20 && length <= packet.size && u16(packet, 2) == packet.size)
                require(DnsPacket.checksum(packet.copyOfRange(0, length)) == 0)
                source = packet.copyOfRange(12, 16)
                destination = packet.copyOfRange(16, 20)
                protocol = packet[9].toInt() and 255
                // Low 13 bits are the fragment offset and bit 0x2000 is the more-fragments flag.
                fragmentOffset = u16(packet, 6) and 8191
                moreFragments = (u16(packet, 6) and 8192) != 0
                fragmentId = u16(packet, 4)
                length
            } else if (version == 6) {
                // The payload-length field excludes the fixed 40-byte header and must account for
                // every remaining byte.
                require(packet.size >= 40 && u16(packet, 4) + 40 == packet.size)
                source = packet.copyOfRange(8, 24)
                destination = packet.copyOfRange(24, 40)
                var next = packet[6].toInt() and 255
                var cursor = 40
                var extensions = 0
                // Walk the extension headers (hop-by-hop, routing, destination options, fragment), at most 8 of them
                while (next in listOf(0, 43, 60, 44)) {
                    require(++extensions <= 8 && cursor + 8 <= packet.size)
                    val nested = packet[cursor].toInt() and 255
                    val length = if (next == 44) {
                        // Here the offset is the upper 13 bits and the flag is bit 0.
                        fragmentOffset = u16(packet, cursor + 2) ushr 3
                        moreFragments = (u16(packet, cursor + 2) and 1) != 0
                        fragmentId = i32(packet, cursor + 4)
                        8
                    } else {
                        ((packet[cursor + 1].toInt() and 255) + 1) * 8
                    }
                    cursor += length
                    require(cursor <= packet.size)
                    next = nested
                    // A non-first fragment has no further headers, so its next-header value
                    // becomes the protocol.
                    if (fragmentOffset > 0) break
                }
                protocol = next
                cursor
            } else {
                error("unsupported IP version")
            }

            require(protocol == 6 || protocol == 17)
            // Non-first fragments carry no transport header, so ports are -1 and payload is the
            // end of the IP headers.
            if (fragmentOffset > 0) return@runCatching Packet(source, destination, protocol, -1, -1, offset, fragmentOffset, fragmentId, moreFragments)
            val headerLength = if (protocol == 17) 8 else 20
            require(offset + headerLength <= packet.size)
            val sourcePort = u16(packet, offset)
            val destinationPort = u16(packet, offset + 2)
            require(sourcePort != 0 && destinationPort != 0)
            val payload = if (protocol == 17) {
                require(u16(packet, offset + 4) >= 8)
                // Unless more fragments follow, the UDP length must equal the bytes after the IP
                // headers.
                require(moreFragments || u16(packet, offset + 4) == packet.size - offset)
                offset + 8
            } else {
                // The data-offset nibble counts 32-bit words; 5 gives 20 bytes.
                val tcpLength = ((packet[offset + 12].toInt() ushr 4) and 15) * 4
                require(tcpLength >= 20 && offset + tcpLength <= packet.size)
                offset + tcpLength
            }
            Packet(source, destination, protocol, sourcePort, destinationPort, payload, 0, fragmentId, moreFragments)
        }.getOrNull()
    }

    private val clients = clients.map(::key).toSet()
    private val servers = servers.map(::key).toSet()
    /**
     * Maps each fragment stream key to its expiry time.
     */
    private val fragments = LinkedHashMap<String, Long>()

    init {
        require(this.clients.isNotEmpty() && this.servers.isNotEmpty() && this.servers.size <= 16)
    }

    fun allow(packet: ByteArray, direction: Direction, now: Long): Boolean {
        val inspected = inspect(packet) ?: return false
        // Direction decides which address is the client, so replies are checked against the same
        // sets.
        val client = if (direction == Direction.TO_SERVER) inspected.source else inspected.destination
        val server = if (direction == Direction.TO_SERVER) inspected.destination else inspected.source
        val serverKey = key(server)
        val web = server.size == 4 && webSubnet.indices.all { server[it] == webSubnet[it] }
        if (key(client) !in clients || (serverKey !in servers && !web) || inspected.protocol !in listOf(6, 17)) return false
        // Expired streams are dropped first, so the size limit and lookups see only live entries.
        fragments.entries.removeAll { it.value <= now }
        // Direction is part of the key, so fragments in each direction need their own allowed
        // first fragment.
        val fragmentKey = "$direction:${key(inspected.source)}:${key(inspected.destination)}:${inspected.protocol}:${inspected.fragmentId}"
        if (inspected.fragmentOffset > 0) return fragments[fragmentKey]?.let { it > now } == true
        val port = if (direction == Direction.TO_SERVER) inspected.destinationPort else inspected.sourcePort
        // Port 53 passes only for configured servers over either protocol; the web range allows
        // only TCP 80 or 443.
        val allowed = (serverKey in servers && port == 53) || (web && inspected.protocol == 6 && port in listOf(80, 443))
        if (!allowed) return false
        if (inspected.moreFragments) {
            // Keep the fragment-state table bounded; new fragment streams are refused once it is full.
            if (fragments.size >= 64 && fragmentKey !in fragments) return false
            // A stream stays open for 15,000 units of now after its latest allowed
            // fragment-bearing packet.
            fragments[fragmentKey] = now + 15_000
        }
        return true
    }
}
