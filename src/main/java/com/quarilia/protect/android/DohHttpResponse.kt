/*
 * Reads an HTTP/1.x reply and returns its body as DNS message bytes, throwing IOException on
 * anything it does not accept. The status must be 200, the content type must be
 * application/dns-message, and the encoding must be absent or identity. The body is framed by
 * chunked encoding, Content-Length, or end of stream, and it is capped at 65,535 bytes.
 */
package com.quarilia.protect.android

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.text.Charsets

internal object DohHttpResponse {
    @Throws(IOException::class)
    fun read(source: InputStream): ByteArray {
        // Header and body reads share this buffer, so bytes buffered past the headers are not
        // lost.
        val input = BufferedInputStream(source)
        // Never reset, so the 16,384-byte cap covers the status line, headers, chunk-size lines
        // and trailers together.
        var headerBytes = 0
        @Throws(IOException::class)
        fun readHeaderLine(): String {
            val bytes = ByteArrayOutputStream()
            while (true) {
                val next = input.read()
                if (next < 0 || ++headerBytes > 16_384) throw IOException("Invalid HTTP headers")
                if (next == '\n'.code) {
                    val line = bytes.toByteArray()
                    // Lines must end in CRLF; "HTTP/1.1 200 OK\r\n" gives "HTTP/1.1 200 OK", while
                    // a bare LF is rejected.
                    if (line.isEmpty() || line.last() != '\r'.code.toByte()) {
                        throw IOException("Invalid HTTP line")
                    }
                    return String(line.copyOf(line.size - 1), Charsets.US_ASCII)
                }
                bytes.write(next)
            }
        }
        // The reason phrase after the code is ignored.
        val status = readHeaderLine().split(' ')
        if (status.size < 2 || status[0] !in listOf("HTTP/1.1", "HTTP/1.0") || status[1] != "200") {
            throw IOException("DoH response unavailable")
        }
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readHeaderLine()
            if (line.isEmpty()) break
            val separator = line.indexOf(':')
            // Rejects lines with no colon (-1) or an empty name (0).
            if (separator < 1) throw IOException("Invalid HTTP header")
            val name = line.substring(0, separator).lowercase()
            val value = line.substring(separator + 1).trim()
            // Names are lowercased; a repeated header keeps its last value unless it is one of the
            // three framing headers.
            if (
                headers.put(name, value) != null &&
                name in listOf("content-length", "transfer-encoding", "content-type")
            ) {
                throw IOException("Ambiguous HTTP framing")
            }
        }
        // Parameters are ignored, so "application/dns-message; charset=x" passes.
        if (
            headers["content-type"]?.substringBefore(';')?.trim()?.lowercase() != "application/dns-message"
        ) throw IOException("Invalid DoH content type")
        if (headers["content-encoding"]?.lowercase() !in listOf(null, "identity")) {
            throw IOException("Unsupported content encoding")
        }
        val result = ByteArrayOutputStream()
        val chunked = headers["transfer-encoding"]?.lowercase()
        val length = headers["content-length"]
        if (chunked != null) {
            if (chunked != "chunked" || length != null) throw IOException("Unsupported HTTP framing")
            while (true) {
                // Hex size with extensions dropped: "1a;ext" gives 26.
                val size = readHeaderLine().substringBefore(';').trim().toIntOrNull(16)
                    ?: throw IOException("Invalid chunk size")
                if (size == 0) {
                    // Trailer lines are read and discarded up to the blank line.
                    while (readHeaderLine().isNotEmpty()) Unit
                    return result.toByteArray()
                }
                readExact(result, input, size)
                // Each chunk's data must be followed by CRLF.
                if (input.read() != '\r'.code || input.read() != '\n'.code) {
                    throw IOException("Invalid chunk ending")
                }
            }
        }
        if (length != null) {
            readExact(result, input, length.toIntOrNull() ?: throw IOException("Invalid HTTP length"))
        } else {
            // No length given, so the body runs to end of stream.
            while (true) {
                val next = input.read()
                if (next < 0) break
                if (result.size() == 65_535) throw IOException("Oversized DNS response")
                result.write(next)
            }
        }
        return result.toByteArray()
    }

    @Throws(IOException::class)
    private fun readExact(result: ByteArrayOutputStream, input: BufferedInputStream, count: Int) {
        // The cap covers the running total; with 60,000 bytes already held, a 6,000-byte chunk
        // exceeds the 5,535 left and throws.
        if (count < 0 || count > 65_535 - result.size()) throw IOException("Oversized DNS response")
        val buffer = ByteArray(4_096)
        var remaining = count
        while (remaining > 0) {
            // Never reads past count, so a chunk's trailing CRLF stays in the stream.
            val read = input.read(buffer, 0, minOf(remaining, buffer.size))
            if (read < 0) throw IOException("Truncated HTTP body")
            result.write(buffer, 0, read)
            remaining -= read
        }
    }
}
