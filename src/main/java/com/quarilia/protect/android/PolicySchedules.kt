/*
 * Talks to the portal API for the enrolled device and turns its schedule response into display
 * rows. requestForDevice checks the saved protection and stored identity, runs a caller-supplied
 * read, then confirms neither changed. request performs the authenticated POST and returns parsed
 * JSON, and format validates the schedule payload against the identity's hostname. Missing setup,
 * missing enrollment and authorization failures throw IllegalStateException through error. Other
 * mismatches throw IllegalArgumentException through require.
 */
package com.quarilia.protect.android

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL
import java.time.OffsetDateTime
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal object PolicySchedules {
    internal const val REQUEST_BODY = "{\"version\":1}"

    fun load(context: Context): Pair<String, ScheduleCardContent> =
        requestForDevice(context) { identity ->
            request(identity, endpoint = "mobile-schedules.php", requestBody = REQUEST_BODY)
                .let { format(it, identity.hostname) }
        }

    internal fun <T> requestForDevice(
        context: Context,
        hostname: String? = null,
        read: (MobileIdentity) -> T,
    ): Pair<String, T> {
        // Missing setup throws IllegalStateException("setup"), and a hostname argument that
        // differs from the saved one throws IllegalArgumentException.
        val protection = SavedProtection.load(context) ?: error("setup")
        require(hostname == null || hostname == protection.request.hostname)
        val identity = MobileConnectionStore.load(context)
        // An absent identity, or one enrolled for another host, counts as not enrolled.
        if (identity == null || identity.hostname != protection.request.hostname) {
            error("enrollment")
        }
        val payload = read(identity)
        // The stored identity and protection must not have changed while the request ran.
        require(MobileConnectionStore.load(context)?.token == identity.token &&
            SavedProtection.load(context)?.request?.hostname == identity.hostname)
        return identity.hostname to payload
    }

    internal fun request(
        identity: MobileIdentity,
        endpoint: String,
        requestBody: String,
    ): JSONObject {
        val connection = URL("https://portal-service.example/portal/api/$endpoint")
            .openConnection() as HttpsURLConnection
        return try {
            // A redirect is not followed and instead fails the status check below. Caches are off,
            // so every call reaches the server.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer ${identity.token}")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            val encoded = requestBody.toByteArray(Charsets.UTF_8)
            // Fixed-length mode sends a Content-Length header and requires exactly encoded.size
            // bytes to be written.
            connection.setFixedLengthStreamingMode(encoded.size)
            connection.outputStream.use { it.write(encoded) }
            // 401 and 403 are reported as authorization errors before the generic check. A
            // Content-Type such as "application/json; charset=utf-8" passes because its parameters
            // are cut off.
            if (connection.responseCode in listOf(401, 403)) error("authorization")
            require(connection.responseCode == 200 &&
                connection.contentType?.substringBefore(';')?.trim() == "application/json")
            // Bodies over 131,072 bytes are rejected. The finally block disconnects on success and
            // on every failure.
            JSONObject(connection.inputStream.use { it.readBytesBounded(131_072) })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads in 4096-byte chunks and fails once the total would pass the limit, so 131,072 allows
     * exactly 32 full chunks. Decoding happens once at the end, which keeps UTF-8 characters split
     * across chunks intact.
     */
    private fun InputStream.readBytesBounded(limit: Int): String {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = read(buffer)
            if (count < 0) break
            require(out.size() + count <= limit)
            out.write(buffer, 0, count)
        }
        return out.toString("UTF-8")
    }

    internal fun format(json: JSONObject, hostname: String): ScheduleCardContent {
        // The payload must belong to the identity's host, not merely be well-formed.
        require(json.getBoolean("ok") &&
            json.getInt("version") == 1 &&
            json.getString("hostname") == hostname)
        val policyName = json.getString("policy_name").formatLabel()
        val checkedAt = OffsetDateTime.parse(json.getString("checked_at")).toEpochSecond()
        val rows = buildList {
            // Rows keep this group order (on-demand, then active, then upcoming), and each group
            // is capped at 200 entries.
            for (group in listOf("on_demand", "active", "upcoming")) {
                val items = json.getJSONArray(group)
                require(items.length() <= 200)
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    val name = item.getString("name").formatLabel()
                    if (group == "upcoming") {
                        val startsAt = item.getLong("starts_at")
                        // starts_at is epoch seconds and must be strictly after checked_at and
                        // less than a day later. With checked_at 1000, 87399 passes and 87400
                        // fails.
                        require(startsAt > checkedAt && startsAt - checkedAt < 86_400)
                        add(ScheduleRow(name, startsAt = startsAt))
                    } else {
                        val status = item.getString("status").formatLabel()
                        // Active rows append the timezone, so status "On" with timezone "UTC"
                        // gives "On (UTC)". On-demand rows show the status alone.
                        val time = if (group == "active") {
                            " (${item.getString("timezone").formatLabel()})"
                        } else {
                            ""
                        }
                        add(ScheduleRow(name, "$status$time"))
                    }
                }
            }
        }
        return ScheduleCardContent(policyName, rows)
    }

    private fun String.formatLabel(): String {
        // Rejects blank labels, labels over 2048 characters, and any character below space or
        // equal to DEL. Otherwise it returns the text unchanged.
        require(isNotBlank() && length <= 2048 && all { it >= ' ' && it != '\u007f' })
        return this
    }
}
