/*
 * Stand-in for the hosts beside the portal that can't be had here, served by the same server as
 * PortalStandIn and working on its account: portal-service.example (a device's schedules and
 * credits, found by its enrolment token), status.example (whether the device's profile still
 * exists), certs.example (the block-page CA certificate that keytool makes at build time) and DNS
 * over HTTPS at https://<device hostname>/dns-query, which answers from a small zone held here and
 * gives the block page's address for names that the device's policy blocks.
 */
package com.quarilia.protect.standin

import com.quarilia.protect.standin.PortalStandIn.Request
import com.quarilia.protect.standin.PortalStandIn.account
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the devices in PortalStandIn's account from one place: handle sends each request by host
 * name and path to the schedules, credits, profile-status, certificate or DNS-over-HTTPS answer.
 * Credits waiting for a hostname and the credit running for it live in two mutable maps. reset
 * refills them with a single 30-minute credit for one hostname, award adds more, and redeeming
 * moves a credit from the first map into the second.
 */
internal object ServiceStandIn {
    /** The zone that the DoH stand-in serves: name to its addresses. */
    val zone = mapOf(
        "example.com" to listOf("203.0.113.10", "2001:db8::10"),
        "www.example.com" to listOf("203.0.113.10"),
        "news.example" to listOf("203.0.113.20"),
        "games.example" to listOf("203.0.113.30"),
        "video.example" to listOf("203.0.113.40"),
    )
    /** Names each policy blocks, by policy id. */
    val blocked = mapOf(1L to setOf("games.example", "video.example"), 2L to setOf("games.example"))
    const val BLOCK_PAGE = "195.46.39.39"

    class Credit(val id: Long, val name: String, val minutes: Int, val policyId: Long)
    class Active(val name: String, val expiresAt: Long)

    /** Available and active credits by device hostname; awarding a credit adds one. */
    val available = mutableMapOf<String, MutableList<Credit>>()
    val active = mutableMapOf<String, Active>()
    private var nextCredit = 100L

    fun reset() {
        available.clear()
        active.clear()
        available["anna.dns.example"] = mutableListOf(Credit(nextCredit++, "Screen time 30 min", 30, 1))
    }

    fun award(hostname: String, name: String, minutes: Int, policyId: Long) {
        available.getOrPut(hostname) { mutableListOf() } += Credit(nextCredit++, name, minutes, policyId)
    }

    fun handle(host: String, request: Request) = when {
        host == "portal-service.example" && request.path == "/portal/api/mobile-schedules.php" -> service(request, ::schedules)
        host == "portal-service.example" && request.path == "/portal/api/mobile-credits.php" -> service(request, ::credits)
        host == "status.example" && request.path == "/portal/api/mobile-profile-status.php" -> status(request)
        host == "certs.example" && request.path == "/portal/certificates/blockpage.crt" ->
            request.reply(200, "application/x-x509-ca-cert", File(PortalStandIn.dir, "blockpage.crt").readBytes())
        account.device(host) != null && request.path == "/dns-query" -> doh(host, request)
        else -> request.reply(404, "text/plain", "Not found")
    }

    /** Whether the enrolment still holds its User Device and VPN. */
    fun current(enrollment: PortalStandIn.Enrollment): Boolean {
        val device = account.device(enrollment.hostname) ?: return false
        return enrollment.vpnId.isEmpty() || device.vpns.any { it.id.toString() == enrollment.vpnId && it.installation == enrollment.installation }
    }

    private fun service(request: Request, answer: (PortalStandIn.UserDevice, JSONObject) -> JSONObject?) {
        val enrollment = PortalStandIn.bearer(request) ?: return
        if (!current(enrollment)) return request.json(403, JSONObject().put("ok", false))
        val body = runCatching { JSONObject(request.body) }.getOrNull()
        val reply = body?.let { answer(account.device(enrollment.hostname)!!, it) }
            ?: return request.json(400, JSONObject().put("ok", false))
        request.json(200, reply.put("ok", true).put("version", 1))
    }

    private fun schedules(device: PortalStandIn.UserDevice, body: JSONObject): JSONObject? {
        if (body.optInt("version") != 1) return null
        val policy = account.policies.first { it.id == device.policyId }
        val now = Instant.now().epochSecond
        val today = LocalDate.now(ZoneOffset.UTC)
        val active = JSONArray()
        val upcoming = JSONArray()
        account.schedules.filter { it.policy == policy.name && !it.paused }.forEach { schedule ->
            val start = LocalTime.parse(schedule.start)
            val end = LocalTime.parse(schedule.end)
            val time = LocalTime.now(ZoneOffset.UTC)
            val running = if (start <= end) time >= start && time < end else time >= start || time < end
            if (running) active.put(JSONObject().put("name", schedule.name).put("status", "On until ${schedule.end}").put("timezone", "UTC"))
            else upcoming.put(JSONObject().put("name", schedule.name).put("starts_at",
                today.atTime(start).toEpochSecond(ZoneOffset.UTC).let { if (it <= now) it + 86_400 else it }))
        }
        val onDemand = JSONArray(account.onDemand.filter { device.policyId in it.policyIds }.map { JSONObject().put("name", it.name).put("status", "On") })
        return JSONObject().put("hostname", device.hostname).put("policy_name", policy.name)
            .put("checked_at", Instant.ofEpochSecond(now).atOffset(ZoneOffset.UTC).toString())
            .put("on_demand", onDemand).put("active", active).put("upcoming", upcoming)
    }

    private fun credits(device: PortalStandIn.UserDevice, body: JSONObject): JSONObject? {
        val now = Instant.now().epochSecond
        val credits = available.getOrPut(device.hostname) { mutableListOf() }
        val running = active[device.hostname]?.takeIf { it.expiresAt > now }
        val expires = { at: Long -> Instant.ofEpochSecond(at).atOffset(ZoneOffset.UTC).toString() }
        if (body.optString("action") == "list") {
            return JSONObject().put("checked_at", now)
                .put("available_credits", JSONArray(credits.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("minutes", it.minutes).put("matches_policy", it.policyId == device.policyId)
                }))
                .put("active_credit", running?.let { JSONObject().put("name", it.name).put("expires_at", expires(it.expiresAt)).put("status", "active") } ?: JSONObject.NULL)
        }
        val credit = credits.firstOrNull { it.id == body.optLong("credit_id") } ?: return null
        val policy = account.policies.first { it.id == device.policyId }
        return when (body.optString("action")) {
            "check" -> {
                // What the policy already allows now: its on-demand entries that are on.
                val allowed = account.onDemand.filter { it.enabled && policy.id in it.policyIds }.map { it.name }
                JSONObject().put("credit_id", credit.id).put("policy_id", policy.id).put("policy_name", policy.name)
                    .put("already_allowed", JSONArray(allowed)).put("requires_confirmation", allowed.isNotEmpty())
                    .put("warning", if (allowed.isEmpty()) JSONObject.NULL else "${allowed.joinToString()} already allows this device online; the credit starts now anyway.")
            }
            "redeem" -> {
                if (credit.policyId != device.policyId || running != null) return null
                credits.remove(credit)
                val granted = Active(credit.name, now + credit.minutes * 60L).also { active[device.hostname] = it }
                JSONObject().put("credit_id", credit.id).put("expires_at", expires(granted.expiresAt)).put("status", "active").put("checked_at", now)
            }
            else -> null
        }
    }

    private fun status(request: Request) {
        val enrollment = PortalStandIn.bearer(request) ?: return
        request.json(200, JSONObject().put("ok", true).put("version", 1).put("status", if (current(enrollment)) "exists" else "removed"))
    }

    /** Answers one DNS-over-HTTPS request for the device that the host name names. */
    private fun doh(host: String, request: Request) {
        // Only a POST whose Content-Type is application/dns-message gets an answer here. A server
        // that follows the DNS-over-HTTPS standard also takes GET with the query in a base64url
        // dns parameter, which this stub answers with 400.
        val answer = if (request.method == "POST" && request.exchange.requestHeaders.getFirst("Content-Type") == "application/dns-message") answer(host, request.bytes) else null
        if (answer == null) request.reply(400, "text/plain", "Bad DNS request") else request.reply(200, "application/dns-message", answer)
    }

    /** Answers one DNS wire query from the zone, as the policy of the device at hostname filters it; null if it isn't one. */
    fun answer(hostname: String, query: ByteArray): ByteArray? {
        if (query.size < 17) return null
        val labels = mutableListOf<String>()
        var cursor = 12
        while (query[cursor].toInt() != 0) {
            val length = query[cursor].toInt() and 0xFF
            if (length > 63 || cursor + 1 + length + 5 > query.size) return null
            labels += String(query, cursor + 1, length, Charsets.US_ASCII).lowercase()
            cursor += 1 + length
        }
        val name = labels.joinToString(".")
        val type = ((query[cursor + 1].toInt() and 0xFF) shl 8) or (query[cursor + 2].toInt() and 0xFF)
        val questionEnd = cursor + 5
        val device = account.device(hostname) ?: return null
        val policy = account.policies.first { it.id == device.policyId }
        val blocks = account.filtering && (policy.blocked || name in blocked[policy.id].orEmpty())
        val addresses = (if (blocks) listOf(BLOCK_PAGE) else zone[name])?.map { InetAddress.getByName(it).address }
        val answers = addresses.orEmpty().filter { it.size == (if (type == 28) 16 else 4) && type in setOf(1, 28) }
        val reply = ByteArrayOutputStream()
        reply.write(query, 0, 2)
        reply.write(0x80 or (query[2].toInt() and 0x01))
        reply.write(0x80 or (if (addresses == null) 3 else 0))
        reply.write(byteArrayOf(0, 1, 0, answers.size.toByte(), 0, 0, 0, 0))
        reply.write(query, 12, questionEnd - 12)
        answers.forEach { address ->
            reply.write(byteArrayOf(0xC0.toByte(), 12, 0, type.toByte(), 0, 1, 0, 0, 1, 44, 0, address.size.toByte()))
            reply.write(address)
        }
        return reply.toByteArray()
    }
}
