/*
 * Checks DNS wire-format messages and builds error replies. isQuery and matches both go through
 * parse, which walks every record and compares questions as lowercase name, type and class, so any
 * malformed byte makes them return false instead of throwing. error also parses the query and so
 * throws on invalid input.
 */
package com.quarilia.protect.dns

/**
 * Validates DNS wire messages: a query must be structurally valid with exactly one question, and a
 * response must match the query's transaction id, question name, type and class.
 */
object DnsMessage {
    fun isQuery(data: ByteArray): Boolean = runCatching {
        // Mask 0xF800 covers the QR bit and the opcode, so only a standard query with QR clear
        // passes.
        require(u16(data, 2) and 0xF800 == 0)
        parse(data)
    }.isSuccess

    fun matches(query: ByteArray, response: ByteArray): Boolean = runCatching {
        // The response must have QR set and opcode 0, that is flags masked with 0xF800 equal to
        // 0x8000.
        require(isQuery(query) && response.size >= 12 && u16(response, 2) and 0xF800 == 0x8000)
        require(u16(query, 0) == u16(response, 0))
        require(parse(query).question == parse(response).question)
    }.isSuccess

    fun error(query: ByteArray, truncated: Boolean = false): ByteArray {
        val question = parse(query).questionEnd
        // A question ending past byte 512 is dropped and only the 12-byte header is kept, with
        // QDCOUNT zeroed below.
        val response = query.copyOfRange(0, if (question > 512) 12 else question)
        // Keeps only RD and CD from the query, sets QR, and either sets TC with RCODE 0 or sets
        // RCODE 2.
        put16(response, 2, (u16(query, 2) and 0x0110) or 0x8000 or (if (truncated) 0x0200 else 2))
        if (question > 512) put16(response, 4, 0)
        put16(response, 6, 0); put16(response, 8, 0); put16(response, 10, 0)
        return response
    }

    /** NOERROR, NXDOMAIN and REFUSED count as an answer from a working resolver. */
    fun resolverHealthy(response: ByteArray): Boolean =
        response.size >= 12 && (response[3].toInt() and 0x0F) in listOf(0, 3, 5)

    /** A fixed A-record query for example.com used to check a resolver. */
    fun probe(): ByteArray = byteArrayOf(
        0x23, 0x50, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0,
        7, 'e'.code.toByte(), 'x'.code.toByte(), 'a'.code.toByte(), 'm'.code.toByte(),
        'p'.code.toByte(), 'l'.code.toByte(), 'e'.code.toByte(),
        3, 'c'.code.toByte(), 'o'.code.toByte(), 'm'.code.toByte(), 0,
        0, 1, 0, 1,
    )

    private data class Name(val labels: String, val end: Int)
    private data class Parsed(val question: String, val questionEnd: Int)

    /** Walks the complete message so that truncated or malformed data after the question is rejected. */
    private fun parse(d: ByteArray): Parsed {
        require(d.size in 12..0xFFFF && u16(d, 4) == 1)
        val name = name(d, 12)
        require(name.end + 4 <= d.size)
        var cursor = name.end + 4
        val parsed = Parsed(
            "${name.labels}:${u16(d, name.end)}:${u16(d, name.end + 2)}",
            cursor,
        )
        val records = u16(d, 6) + u16(d, 8) + u16(d, 10)
        // Bounding the count by size / 11 rejects huge claimed counts before the loop; a 110-byte
        // message allows at most 10 records.
        require(records <= d.size / 11) // An RR requires at least an empty NAME plus its fixed fields.
        repeat(records) {
            cursor = name(d, cursor).end
            require(cursor + 10 <= d.size)
            // RDLENGTH sits after TYPE, CLASS and TTL, 8 bytes into the fixed fields.
            val data = u16(d, cursor + 8)
            cursor += 10 + data
            require(cursor <= d.size)
        }
        require(cursor == d.size)
        return parsed
    }

    private fun name(d: ByteArray, start: Int): Name {
        var cursor = start
        var end = -1
        var wire = 0
        val seen = mutableSetOf<Int>()
        val labels = mutableListOf<String>()
        while (true) {
            // The seen set rejects compression pointer loops and caps the walk at 128 positions.
            require(cursor in d.indices && seen.add(cursor) && seen.size <= 128)
            val len = d[cursor].toInt() and 0xFF
            when {
                len == 0 -> return Name(labels.joinToString("."), if (end >= 0) end else cursor + 1)
                len and 0xC0 == 0xC0 -> {
                    require(cursor + 1 < d.size)
                    // Only the first pointer fixes where the name ends, two bytes past it; later
                    // jumps do not move it.
                    if (end < 0) end = cursor + 2
                    cursor = u16(d, cursor) and 0x3FFF
                }
                len <= 63 && cursor + 1 + len <= d.size -> {
                    wire += len + 1
                    // Label bytes plus length bytes may total 254, so the name with its root byte
                    // stays within 255.
                    require(wire <= 254)
                    labels += d.copyOfRange(cursor + 1, cursor + 1 + len)
                        .joinToString("") { (it.toInt() and 0xFF).toChar().lowercase() }
                    cursor += 1 + len
                }
                else -> throw IllegalArgumentException("Failed requirement.")
            }
        }
    }
}
