/*
 * The DNS rules that protection rests on: DNS messages and their checks, the tunnel's IPv4 DNS
 * packets, the failover state machine, and the DoH reply framing.
 */
package com.quarilia.protect

import com.quarilia.protect.android.DohHttpResponse
import com.quarilia.protect.dns.DnsFailoverPolicy
import com.quarilia.protect.dns.DnsFailoverPolicy.Path
import com.quarilia.protect.dns.DnsMessage
import com.quarilia.protect.dns.DnsPacket
import com.quarilia.protect.dns.DnsTrafficFilter
import com.quarilia.protect.dns.VpnDnsProbe
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks the DNS layer against one fixed probe query and a hand-built answer to it. It covers
 * message checks, the tunnel's IPv4/UDP and TCP packet encoding and refusal of malformed packets,
 * the failover state machine's path changes and retry delays, HTTP framing of DoH replies, and the
 * tunnel traffic filter. DnsMessage, DnsPacket, DnsFailoverPolicy, DohHttpResponse and
 * DnsTrafficFilter are each driven directly with no shared state. Only `query` and `answer` are
 * shared, and every mutation works on a copy so no test changes them.
 */
class DnsRulesTest {
    /**
     * Every case in this class is derived from this one probe query, so the offsets used below (12
     * for the question, 2–3 for the flags) hold for all of them.
     */
    private val query = DnsMessage.probe()
    /** The probe's answer: same id and question, QR set, one A record. */
    private val answer = query.copyOf().also { it[2] = 0x81.toByte(); it[3] = 0x80.toByte(); it[7] = 1 } +
        byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 203.toByte(), 0, 113, 10)

    /**
     * A reply matches only when its id and question equal the query's and its records fill the
     * message exactly.
     */
    @Test
    fun messagesMatchOnlyTheirQueryAndWholeRecords() {
        assertTrue(DnsMessage.isQuery(query))
        assertFalse(DnsMessage.isQuery(answer))
        assertTrue(DnsMessage.matches(query, answer))
        // Byte 1 is the low byte of the id, so zeroing it turns the answer into a reply to some
        // other query.
        assertFalse(DnsMessage.matches(query, answer.copyOf().also { it[1] = 0 }))
        // Byte 14 lies in the question section, which starts right after the 12-byte header, so
        // the reply now names a different question than the one asked.
        assertFalse("another question", DnsMessage.matches(query, answer.copyOf().also { it[14] = 'y'.code.toByte() }))
        // Cutting the last byte leaves the A record's data one byte short, and appending a byte
        // leaves data after the last record; both are refused.
        assertFalse(DnsMessage.matches(query, answer.copyOf(answer.size - 1)))
        assertFalse(DnsMessage.matches(query, answer + 0))
        // A compression pointer in place of the question name, here pointing at offset 12 and so
        // at itself, makes the message no longer count as a query.
        assertFalse(DnsMessage.isQuery(query.copyOf().also { it[12] = 0xC0.toByte(); it[13] = 12 }))
        // The low nibble of byte 3 is the response code. 0x83 gives code 3, a name-not-found
        // reply, which still proves the resolver works; 0x82 gives code 2, a server failure, which
        // does not.
        assertTrue(DnsMessage.resolverHealthy(answer.copyOf().also { it[3] = 0x83.toByte() }))
        assertFalse(DnsMessage.resolverHealthy(answer.copyOf().also { it[3] = 0x82.toByte() }))
    }

    /**
     * An error reply is the query echoed back with only the header flags changed.
     */
    @Test
    fun errorRepliesKeepTheQuestionAndSetTheCode() {
        val servfail = DnsMessage.error(query)
        // Same size as the query: no records are added.
        assertEquals(query.size, servfail.size)
        // 0x8102 is QR (0x8000) plus RD (0x0100) with response code 2, server failure.
        assertEquals(0x8102, ((servfail[2].toInt() and 255) shl 8) or (servfail[3].toInt() and 255))
        assertTrue(DnsMessage.matches(query, servfail))
        val truncated = DnsMessage.error(query, truncated = true)
        // With truncated set the flags are 0x8300: QR, TC (0x0200) and RD with response code 0.
        assertEquals(0x8300, ((truncated[2].toInt() and 255) shl 8) or (truncated[3].toInt() and 255))
    }

    /**
     * Encodes IPv4 DNS packets, decodes them back, and checks that decode returns null for
     * anything it should not accept.
     */
    @Test
    fun tunnelPacketsRoundTripAndMalformedOnesAreRefused() {
        // Arguments are source, destination, source port, destination port, IP protocol (17 is
        // UDP) and payload.
        val udp = DnsPacket(0xC0000201.toInt(), 0xC0000235.toInt(), 40_000, 53, 17, query)
        val encoded = udp.encode()
        val decoded = DnsPacket.decode(encoded)!!
        assertArrayEquals(query, decoded.data)
        assertEquals(40_000 to 17, decoded.sourcePort to decoded.protocol)
        // Summing a valid 20-byte IPv4 header, its own checksum included, in ones' complement
        // gives 0.
        assertEquals(0, DnsPacket.checksum(encoded.copyOfRange(0, 20)))
        val reply = decoded.reply(answer)
        // Bytes 12–15 of the reply are its IPv4 source address, which must be the query's
        // destination, so reply swaps the endpoints.
        assertEquals(0xC0000235.toInt(), java.nio.ByteBuffer.wrap(reply, 12, 4).int)
        // Byte 10 is the high byte of the IPv4 header checksum.
        assertNull("a bad IP checksum", DnsPacket.decode(encoded.copyOf().also { it[10] = (it[10] + 1).toByte() }))
        assertNull("another destination", DnsPacket.decode(DnsPacket(1, 0xC0000236.toInt(), 40_000, 53, 17, query).encode()))
        assertNull("another port", DnsPacket.decode(DnsPacket(1, 0xC0000235.toInt(), 40_000, 54, 17, query).encode()))
        // Byte 27 is the second byte of the UDP checksum, which follows the 20-byte IP header and
        // the first six UDP header bytes.
        assertNull("a bad UDP checksum", DnsPacket.decode(encoded.copyOf().also { it[27] = (it[27] + 1).toByte() }))
        // One extra byte makes the packet longer than its headers say it is.
        assertNull("trailing bytes", DnsPacket.decode(encoded + 0))
        // Setting byte 6 to 0x20 raises the More Fragments flag.
        assertNull("a fragment", DnsPacket.decode(DnsPacket(1, 0xC0000235.toInt(), 40_000, 53, 17, query).encode().also { it[6] = 0x20 }))
        // Protocol 6 is TCP. This is an empty segment with sequence 7 and flags 0x02 (SYN), and
        // decode keeps both.
        val tcp = DnsPacket(0xC0000201.toInt(), 0xC0000235.toInt(), 40_001, 53, 6, ByteArray(0), 7, 0, 0x02)
        assertEquals(0x02 to 7, DnsPacket.decode(tcp.encode())!!.let { it.flags to it.sequence })
    }

    /**
     * Walks the failover policy through its paths: DoH first, a VPN that must be verified,
     * backed-off retries, switching the VPN off, and loss of permission.
     */
    @Test
    fun failoverRetriesThePrimaryWithGrowingDelaysAndFallsBackToDoh() {
        val policy = DnsFailoverPolicy()
        policy.enable(hasProfile = true)
        // Even with a profile the policy starts on DoH until the VPN comes up.
        assertEquals(Path.DOH, policy.path)
        // primaryEstablished returns true and moves the policy to verification, not straight to
        // VPN.
        assertTrue(policy.primaryEstablished())
        assertEquals(Path.VERIFYING_VPN, policy.path)
        // Each failure returns the next retry delay, doubling from 5 s and capped at 60 s: 5, 10,
        // 20, 40, then 80 capped to 60, then 60 again.
        assertEquals(listOf(5_000L, 10_000L, 20_000L, 40_000L, 60_000L, 60_000L), List(6) { policy.primaryFailed() })
        assertEquals(Path.DOH, policy.path)
        // Verification fails when nothing is being verified, because the path fell back to DoH.
        assertFalse(policy.primaryVerified())
        policy.primaryEstablished()
        assertTrue(policy.primaryVerified())
        assertEquals(Path.VPN, policy.path)
        // After a verified VPN the next failure starts the backoff over at 5 s.
        assertEquals(5_000L, policy.primaryFailed())
        policy.primaryOff()
        // While the VPN is switched off it is neither allowed nor accepted as established, and a
        // failure schedules no retry (null).
        assertFalse(policy.allowPrimary() || policy.primaryEstablished())
        assertNull(policy.primaryFailed())
        assertTrue(policy.primaryOn())
        // A revoked permission overrides everything. Failures schedule nothing, and primaryOn
        // returns false until the permission comes back.
        policy.permissionRevoked()
        assertEquals(Path.PERMISSION_REQUIRED, policy.path)
        assertNull(policy.primaryFailed())
        assertFalse(policy.primaryOn())
        // Without a profile the VPN is never allowed and cannot be switched on.
        DnsFailoverPolicy().apply { enable(hasProfile = false) }.let { assertFalse(it.allowPrimary() || it.primaryOn()) }
    }

    /**
     * Turns each LF into CRLF and adds one more CRLF. Because every head ends in a newline, this
     * makes the blank line that closes the headers. The body then follows in the same stream.
     */
    private fun read(head: String, body: ByteArray = answer) =
        DohHttpResponse.read((head.replace("\n", "\r\n") + "\r\n").toByteArray().plus(body).inputStream())

    /**
     * A DoH reply body is taken from Content-Length, the end of the stream, or chunked encoding;
     * any ambiguous or unsupported framing throws IOException.
     */
    @Test
    fun dohRepliesAreFramedAsHttpSays() {
        // Content-Length bounds the body, so the trailing byte 9 is left unread.
        assertArrayEquals(answer, read("HTTP/1.1 200 OK\nContent-Type: application/dns-message\nContent-Length: ${answer.size}\n", answer + 9))
        // Without a length, the HTTP/1.0 body runs to the end of the stream, and parameters after
        // ';' in the media type are accepted.
        assertArrayEquals(answer, read("HTTP/1.0 200 OK\nContent-Type: application/dns-message; charset=x\n"))
        // Two chunks with hex sizes: 10 bytes, then the rest of the answer, then the zero-size
        // chunk and the final CRLF.
        val chunks = "${Integer.toHexString(10)}\r\n".toByteArray() + answer.copyOf(10) + "\r\n${Integer.toHexString(answer.size - 10)}\r\n".toByteArray() +
            answer.copyOfRange(10, answer.size) + "\r\n0\r\n\r\n".toByteArray()
        assertArrayEquals(answer, read("HTTP/1.1 200 OK\nContent-Type: application/dns-message\nTransfer-Encoding: chunked\n", chunks))
        // Refused in turn: a non-200 status, another media type, a content encoding, a repeated
        // Content-Length, a length of 999 beyond the available body, and chunked encoding together
        // with Content-Length.
        listOf(
            "HTTP/1.1 404 Not Found\nContent-Type: application/dns-message\n",
            "HTTP/1.1 200 OK\nContent-Type: text/html\n",
            "HTTP/1.1 200 OK\nContent-Type: application/dns-message\nContent-Encoding: gzip\n",
            "HTTP/1.1 200 OK\nContent-Type: application/dns-message\nContent-Length: 5\nContent-Length: 5\n",
            "HTTP/1.1 200 OK\nContent-Type: application/dns-message\nContent-Length: 999\n",
            "HTTP/1.1 200 OK\nContent-Type: application/dns-message\nTransfer-Encoding: chunked\nContent-Length: 5\n",
        ).forEach { head -> assertThrows(head, IOException::class.java) { read(head) } }
        // Headers here end with bare LFs, not CRLF, and no body follows; this is refused too.
        assertThrows(IOException::class.java) { DohHttpResponse.read("HTTP/1.1 200 OK\nContent-Type: application/dns-message\n\n".toByteArray().inputStream()) }
    }

    /**
     * Tunnel endpoints for each address family. The client lists go to the filter as clients and
     * the server lists as resolvers.
     */
    private val client4 = byteArrayOf(10, 23, 0, 2)
    private val server4 = byteArrayOf(10, 23, 0, 1)
    private val client6 = ByteArray(16).also { it[0] = 0xfd.toByte(); it[15] = 2 }
    private val server6 = ByteArray(16).also { it[0] = 0xfd.toByte(); it[15] = 1 }
    /**
     * A host outside the tunnel; the filter lets TCP ports 80 and 443 through to its /24.
     */
    private val web = byteArrayOf(195.toByte(), 46, 39, 7)

    /**
     * Builds an empty IPv4 TCP SYN packet. ByteBuffer reads the four address bytes big-endian, as
     * DnsPacket expects.
     */
    private fun tcp(source: ByteArray, destination: ByteArray, sourcePort: Int, destinationPort: Int) =
        DnsPacket(java.nio.ByteBuffer.wrap(source).int, java.nio.ByteBuffer.wrap(destination).int, sourcePort, destinationPort, 6, ByteArray(0), flags = 0x02).encode()

    /**
     * The filter passes DNS, over UDP or TCP, on port 53 only between the listed clients and
     * resolvers and in the stated direction. Otherwise it passes only web TCP within the web
     * host's /24.
     */
    @Test
    fun trafficFilterPassesOnlyDnsToTheResolversAndTheWebPathToTheBlockPages() {
        val filter = DnsTrafficFilter(listOf(client4, client6), listOf(server4, server6))
        val to = DnsTrafficFilter.Direction.TO_SERVER
        val from = DnsTrafficFilter.Direction.FROM_SERVER
        assertTrue(filter.allow(VpnDnsProbe.udp(client4, server4, 40_000, 53, query), to, 0))
        assertTrue(filter.allow(VpnDnsProbe.udp(server4, client4, 53, 40_000, answer), from, 0))
        assertTrue(filter.allow(VpnDnsProbe.udp(client6, server6, 40_000, 53, query), to, 0))
        assertTrue(filter.allow(tcp(client4, server4, 40_000, 53), to, 0))
        assertFalse("another port", filter.allow(VpnDnsProbe.udp(client4, server4, 40_000, 123, query), to, 0))
        assertFalse("another server", filter.allow(VpnDnsProbe.udp(client4, byteArrayOf(10, 23, 0, 9), 40_000, 53, query), to, 0))
        assertFalse("another client", filter.allow(VpnDnsProbe.udp(byteArrayOf(10, 23, 0, 3), server4, 40_000, 53, query), to, 0))
        assertFalse("the wrong way", filter.allow(VpnDnsProbe.udp(client4, server4, 40_000, 53, query), from, 0))
        // Zeroing byte 10 breaks the IPv4 header checksum.
        assertFalse("a bad checksum", filter.allow(VpnDnsProbe.udp(client4, server4, 40_000, 53, query).also { it[10] = 0 }, to, 0))
        assertTrue(filter.allow(tcp(client4, web, 40_000, 443), to, 0))
        assertTrue(filter.allow(tcp(web, client4, 80, 40_000), from, 0))
        assertFalse("web over UDP", filter.allow(VpnDnsProbe.udp(client4, web, 40_000, 443, query), to, 0))
        assertFalse("web on another port", filter.allow(tcp(client4, web, 40_000, 22), to, 0))
        // The third octet differs, so the address lies outside the allowed /24.
        assertFalse("outside the /24", filter.allow(tcp(client4, byteArrayOf(195.toByte(), 46, 40, 7), 40_000, 443), to, 0))
    }
}
