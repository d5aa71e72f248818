/*
 * Stand-in for the 23Protect customer portal (https://portal.example/portal/), which can't be had
 * here. A JDK HttpsServer listens on port 443 of the address that the hosts file of the run gives
 * portal.example (this machine), with the certificate that keytool makes at build time, and
 * answers what PortalSession and MobileConnectionReporter send: login and logout with a session
 * cookie and csrf token, the User Devices settings page for phones and tablets, the customer home
 * JSON and its form actions, passkeys (no passkey is ever registered: no provider runs here),
 * device policy, enrollment, VPN replacement, OpenVPN profiles and connection reports; the other
 * hosts go to ServiceStandIn. start
 * brings the server up once and gives it a fresh account each time.
 */
package com.quarilia.protect.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves every request under one lock. handle runs synchronized on the object, answers 503 while
 * up is false, passes other hosts to ServiceStandIn, and routes portal paths to handlers over the
 * current Account. Sessions are found by the sid cookie. customer gates pages and JSON calls, and
 * checked also matches the csrf token, which a successful login replaces. enroll ties a VPN to an
 * installation id and issues the bearer token that connection reports must carry. Profiles embed a
 * client certificate made per VPN id and kept in clientKeys.
 */
object PortalStandIn {
    const val EMAIL = "parent@family.example"
    const val PASSWORD = "stand-in-password"
    const val PASSWORD_ATTEMPTS = 5
    val dir = File(System.getProperty("standIn.dir") ?: "target/stand-in")
    private const val STORE_PASSWORD = "stand-in"
    private var server: HttpsServer? = null
    private val random = SecureRandom()

    class Vpn(val id: Long, val name: String, val type: String, var installation: String? = null)
    class UserDevice(val name: String, val policyId: Long, val hostname: String, val memberId: Long, val creditsOptIn: Boolean, val vpns: MutableList<Vpn>)
    class Policy(val id: Long, val name: String, var blocked: Boolean = false)
    class Schedule(val policy: String, val name: String, val preset: String, var paused: Boolean, val start: String, val end: String, val days: String)
    class OnDemand(val preset: String, val name: String, var enabled: Boolean = false, var policyIds: List<Long> = emptyList())
    class Member(val id: Long, val name: String, var awarded: Int = 0)
    class Enrollment(val hostname: String, val installation: String, val vpnId: String, val reports: MutableList<JSONObject> = mutableListOf())
    class Session(var csrf: String, var customer: Boolean = false)

    /** The one customer account, its family and everything the app can change. */
    class Account {
        val policies = listOf(Policy(1, "Kids"), Policy(2, "Teens"))
        val devices = mutableListOf(
            UserDevice("Anna’s phone", 1, "anna.dns.example", 5, true, mutableListOf(Vpn(17, "Anna phone VPN", "phone"), Vpn(18, "Anna tablet VPN", "tablet"))),
            UserDevice("Family tablet", 2, "family.dns.example", 6, false, mutableListOf(Vpn(21, "Family tablet VPN", "tablet"))),
        )
        var filtering = true
        val schedules = listOf(Schedule("Kids", "School nights", "school-nights", false, "21:00", "07:00", "Sun–Thu"))
        val onDemand = listOf(OnDemand("homework", "Homework"))
        val members = listOf(Member(5, "Anna"), Member(6, "Ben"))
        val creditTypes = mapOf(3L to "Screen time 30 min")
        val notifications = mutableListOf<JSONObject>()
        var failedLogins = 0
        var nextVpnId = 40L
        val sessions = mutableMapOf<String, Session>()
        val enrollments = mutableMapOf<String, Enrollment>()
        /** Client certificates made for each VPN id, as PEM (certificate, private key). */
        val clientKeys = mutableMapOf<Long, Pair<String, String>>()
        fun device(hostname: String) = devices.firstOrNull { it.hostname == hostname }
        fun vpn(id: String) = devices.flatMap { it.vpns }.firstOrNull { it.id.toString() == id }
    }

    @Volatile lateinit var account: Account
        private set

    /** Starts the server on first use and gives it a fresh account; every run and test calls it. */
    @Synchronized
    fun start() {
        account = Account()
        OpenVpnStandIn.serverUp = true
        up = true
        ServiceStandIn.reset()
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(dir, "keystore.p12").inputStream().use { load(it, STORE_PASSWORD.toCharArray()) }
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, STORE_PASSWORD.toCharArray()) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("portal.example"), 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(context)
            executor = Executors.newCachedThreadPool { Thread(it, "portal-stand-in").apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { handle(Request(it)) } }
            start()
        }
    }

    /** Whether the portal's hosts answer; while down, every request gets a 503. */
    @Volatile var up = true

    private fun handle(request: Request) = synchronized(this) {
        if (!up) return request.reply(503, "text/plain", "Down for maintenance")
        val host = request.exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        if (host != "portal.example") return ServiceStandIn.handle(host, request)
        when (request.path) {
            "/portal/login.php" -> login(request)
            "/portal/logout.php" -> logout(request)
            "/portal/customers/" -> customers(request)
            "/portal/settings/" -> settings(request)
            "/portal/api/mobile-home.php" -> customer(request, json = true)?.let { request.json(200, home(it, request.query["member_id"]?.toLongOrNull())) }
            "/portal/api/passkey.php" -> passkey(request)
            "/portal/api/mobile-policy.php" -> policy(request)
            "/portal/api/mobile-enroll.php" -> enroll(request)
            "/portal/api/mobile-replace-vpn.php" -> replace(request)
            "/portal/api/mobile-connection.php" -> connection(request)
            "/portal/download_vpn_profile.php" -> profile(request)
            else -> request.reply(404, "text/html", page("Not found", ""))
        }
    }

    private fun token(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun page(title: String, body: String, csrf: String? = null) = "<!doctype html><html><head><title>$title</title></head><body>" +
        (csrf?.let { "<form method=\"post\"><input type=\"hidden\" name=\"csrf_token\" value=\"$it\"></form>" } ?: "") + body + "</body></html>"

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    /** The caller's session, made on first contact with the login page. */
    private fun session(request: Request, create: Boolean = false): Session? {
        request.cookies["sid"]?.let { account.sessions[it] }?.let { return it }
        if (!create) return null
        val id = token(16)
        request.exchange.responseHeaders.add("Set-Cookie", "sid=$id; Path=/portal/; Secure; HttpOnly")
        return Session(token(32)).also { account.sessions[id] = it }
    }

    /** A signed-in session, or null after answering as the portal does to a stranger. */
    private fun customer(request: Request, json: Boolean = false): Session? {
        val session = session(request)?.takeIf { it.customer }
        if (session == null) {
            if (json) request.json(401, JSONObject().put("ok", false).put("code", "signed_out"))
            else request.redirect("/portal/login.php")
        }
        return session
    }

    /** A signed-in session whose form or JSON carries its csrf token; else a 403. */
    private fun checked(request: Request, token: String?): Session? {
        val session = customer(request, json = true) ?: return null
        if (token != session.csrf) {
            request.json(403, JSONObject().put("ok", false).put("code", "csrf").put("message", "The form expired."))
            return null
        }
        return session
    }

    private fun login(request: Request) {
        val session = session(request, create = true)!!
        val form = "<form method=\"post\"><input type=\"email\" name=\"username\"><input type=\"password\" name=\"password\"></form>"
        if (request.method == "GET") return request.reply(200, "text/html", page("Sign in", form, session.csrf))
        val fields = request.form()
        if (fields["csrf_token"] != session.csrf) return request.reply(403, "text/html", page("Sign in", "<p>Your sign-in form expired.</p>"))
        // The lockout has no timer here, unlike the 15 minutes its message names. Once
        // failedLogins reaches five, every sign-in is refused until start makes a new Account.
        if (account.failedLogins >= PASSWORD_ATTEMPTS) {
            return request.reply(200, "text/html", page("Sign in", "<p class=\"error\">Too many failed attempts. Try again in 15 minutes.</p>$form", session.csrf))
        }
        if (!fields["username"].equals(EMAIL, ignoreCase = true) || fields["password"] != PASSWORD) {
            account.failedLogins++
            return request.reply(200, "text/html", page("Sign in", "<p class=\"error\">The email address or password is incorrect.</p>$form", session.csrf))
        }
        account.failedLogins = 0
        session.customer = true
        session.csrf = token(32)
        request.redirect("/portal/customers/")
    }

    private fun logout(request: Request) {
        val session = session(request)
        if (request.method != "POST" || session == null || request.form()["csrf_token"] != session.csrf) {
            return request.reply(403, "text/html", page("Sign out", "<p>The form expired.</p>"))
        }
        account.sessions.values.remove(session)
        request.redirect("/portal/login.php")
    }

    private fun customers(request: Request) {
        val session = customer(request) ?: return
        if (request.method == "GET") return request.reply(200, "text/html", page("My 23Protect", "<h1>${escape(EMAIL)}</h1>", session.csrf))
        val fields = request.form()
        if (fields["csrf_token"] != session.csrf) return request.reply(403, "text/html", page("My 23Protect", "<p>The form expired.</p>"))
        val ids = fields.entries.filter { it.key.startsWith("profile_ids[") }.map { it.value.toLongOrNull() }
        val applied = when (fields["action"]) {
            "set_filtering_status" -> (fields["filtering_enabled"] in setOf("1", "0")).also { if (it) account.filtering = fields["filtering_enabled"] == "1" }
            "turn_off_internet", "turn_on_internet" -> account.policies.filter { policy -> ids.contains(policy.id) }.takeIf { it.isNotEmpty() && it.size == ids.size }
                ?.onEach { it.blocked = fields["action"] == "turn_off_internet" }?.let { true }
            // A window already in the asked state (changed meanwhile elsewhere) is refused.
            "schedule_window_on", "schedule_window_off" -> account.schedules.firstOrNull { it.preset == fields["preset"] && it.paused == (fields["action"] == "schedule_window_on") }
                ?.also { it.paused = !it.paused }?.let { true }
            "schedule_on_demand_on" -> account.onDemand.firstOrNull { it.preset == fields["preset"] }
                ?.takeIf { ids.isNotEmpty() && ids.all { id -> account.policies.any { it.id == id } } }
                ?.also { it.enabled = true; it.policyIds = ids.filterNotNull() }?.let { true }
            "schedule_on_demand_off" -> account.onDemand.firstOrNull { it.preset == fields["preset"] }
                ?.also { it.enabled = false; it.policyIds = emptyList() }?.let { true }
            "award_credit" -> account.members.firstOrNull { it.id.toString() == fields["member_id"] }
                ?.takeIf { fields["type_id"]?.toLongOrNull() in account.creditTypes }
                ?.also { member -> award(member, account.creditTypes.getValue(fields["type_id"]!!.toLong())) }?.let { true }
            else -> null
        }
        if (applied != true) return request.reply(200, "text/html", page("My 23Protect", "<p class=\"error\">The change was not applied.</p>", session.csrf))
        request.redirect("/portal/customers/")
    }

    /** Awarding a credit counts it for the member and tells the family in a notification. */
    internal fun award(member: Member, type: String) {
        member.awarded++
        account.devices.filter { it.memberId == member.id }.forEach { ServiceStandIn.award(it.hostname, type, 30, it.policyId) }
        account.notifications += JSONObject().put("type", "credit").put("message", "${member.name} received a $type credit.")
    }

    private fun home(session: Session, memberId: Long?): JSONObject {
        val selected = account.members.firstOrNull { it.id == memberId }
        val rows = { items: List<Pair<Long, String>> -> JSONArray(items.map { JSONObject().put("id", it.first).put("name", it.second) }) }
        return JSONObject()
            .put("csrf_token", session.csrf)
            .put("version", 1)
            .put("family_name", "Stand-in")
            .put("messages", JSONArray())
            .put("filtering", JSONObject().put("enabled", account.filtering).put("can_toggle", true)
                .put("message", if (account.filtering) "Filtering is on for every User Device." else "Filtering is off.").put("billing_required", false))
            .put("schedules", JSONArray(account.schedules.map {
                JSONObject().put("policy", it.policy).put("name", it.name).put("status", if (it.paused) "Paused" else "Active")
                    .put("preset", it.preset).put("paused", it.paused).put("start_time", it.start).put("end_time", it.end).put("days", it.days)
            }))
            .put("schedules_unavailable", false)
            .put("on_demand", JSONArray(account.onDemand.map { demand ->
                JSONObject().put("preset", demand.preset).put("name", demand.name).put("enabled", demand.enabled)
                    .put("policies", account.policies.filter { it.id in demand.policyIds }.joinToString(", ") { it.name })
            }))
            .put("on_demand_policies", rows(account.policies.map { it.id to it.name }))
            .put("internet", JSONObject().put("can_change", true).put("message", "")
                .put("policies", JSONArray(account.policies.map { JSONObject().put("id", it.id).put("name", it.name).put("blocked", it.blocked) })))
            .put("credits", JSONObject().put("visible", true).put("unavailable", false)
                .put("members", rows(account.members.map { it.id to it.name }))
                .put("selected_member_id", selected?.id ?: JSONObject.NULL)
                .put("types", rows(account.creditTypes.map { it.key to it.value }))
                .put("balances", JSONArray(listOfNotNull(selected?.let { "${it.name}: ${it.awarded} credits awarded" }))))
            .put("notifications", JSONArray(account.notifications.toList().also { account.notifications.clear() }))
    }

    private fun settings(request: Request) {
        val session = customer(request) ?: return
        val type = request.exchange.requestHeaders.getFirst("X-23Protect-Device-Class")
        val entries = account.devices.joinToString("") { device ->
            val policy = account.policies.first { it.id == device.policyId }.name
            "<details class=\"user-device-entry\"><summary><strong>${escape(device.name)}</strong> " +
                "<span class=\"user-device-current-policy\">${escape(policy)}</span></summary>" +
                "<p>DNS name <code>${device.hostname}</code> <button type=\"button\" data-copy-value=\"${device.hostname}\">Copy</button></p>" +
                device.vpns.filter { it.type == type }.joinToString("") {
                    "<p><strong class=\"user-vpn-name\">${escape(it.name)}</strong> <a href=\"/portal/download_vpn_profile.php?vpn=${it.id}\">Download</a></p>"
                } + "</details>"
        }
        request.reply(200, "text/html", page("Settings", "<section class=\"encrypted-dns-card\"><h2>User Devices</h2>" +
            "<div class=\"user-device-list\">$entries</div><p class=\"section-help\">Each User Device filters DNS with its policy.</p></section>", session.csrf))
    }

    private fun passkey(request: Request) {
        val body = runCatching { JSONObject(request.body) }.getOrNull() ?: return request.json(400, JSONObject().put("code", "invalid"))
        val session = session(request)
        if (session == null || body.optString("csrf_token") != session.csrf) return request.json(403, JSONObject().put("code", "csrf"))
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        when (body.optString("action")) {
            "android_login_options" -> request.json(200, JSONObject().put("publicKey", JSONObject().put("challenge", challenge)
                .put("rpId", "portal.example").put("userVerification", "required").put("timeout", 60000).put("allowCredentials", JSONArray())))
            // No passkey is ever registered here, so every assertion is unknown.
            "android_login_verify" -> request.json(400, JSONObject().put("code", "passkey_unknown"))
            "android_setup_status" -> if (session.customer) request.json(200, JSONObject().put("offer_setup", true)) else request.json(401, JSONObject().put("code", "signed_out"))
            "android_register_options" -> when {
                !session.customer -> request.json(401, JSONObject().put("code", "signed_out"))
                body.has("password") && body.getString("password") != PASSWORD -> request.json(403, JSONObject().put("code", "password_incorrect"))
                else -> request.json(200, JSONObject().put("publicKey", JSONObject().put("challenge", challenge)
                    .put("rp", JSONObject().put("id", "portal.example").put("name", "23Protect"))
                    .put("user", JSONObject().put("id", Base64.getUrlEncoder().withoutPadding().encodeToString(EMAIL.toByteArray())).put("name", EMAIL).put("displayName", EMAIL))
                    .put("pubKeyCredParams", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7)).put(JSONObject().put("type", "public-key").put("alg", -257)))
                    .put("authenticatorSelection", JSONObject().put("residentKey", "required").put("userVerification", "required"))
                    .put("timeout", 60000).put("attestation", "none")))
            }
            // An attestation can't be checked without an authenticator behind it.
            "android_register_verify" -> request.json(400, JSONObject().put("code", "registration_invalid"))
            else -> request.json(400, JSONObject().put("code", "invalid"))
        }
    }

    private fun policy(request: Request) {
        val fields = request.form()
        checked(request, fields["csrf_token"]) ?: return
        val device = account.device(fields["hostname"].orEmpty()) ?: return request.json(404, JSONObject().put("ok", false))
        request.json(200, JSONObject().put("ok", true).put("version", 1).put("hostname", device.hostname).put("policy_id", device.policyId)
            .put("policy_name", account.policies.first { it.id == device.policyId }.name).put("credits_opt_in", device.creditsOptIn))
    }

    private fun refuse(request: Request, message: String, canReplace: Boolean = false) =
        request.json(409, JSONObject().put("ok", false).put("message", message).put("can_replace", canReplace))

    private fun enroll(request: Request) {
        val fields = request.form()
        checked(request, fields["csrf_token"]) ?: return
        val hostname = fields["hostname"].orEmpty()
        val installation = fields["installation_id"].orEmpty()
        val vpnId = fields["vpn_id"].orEmpty()
        val device = account.device(hostname) ?: return refuse(request, "This User Device is not part of your account.")
        if (!Regex("[a-f0-9]{64}").matches(fields["device_key"].orEmpty()) || runCatching { java.util.UUID.fromString(installation) }.isFailure) {
            return request.json(400, JSONObject().put("ok", false).put("message", "The enrollment request is incomplete."))
        }
        if (vpnId.isNotEmpty()) {
            val vpn = device.vpns.firstOrNull { it.id.toString() == vpnId } ?: return refuse(request, "This VPN is not assigned to the User Device.")
            val fingerprint = fields["certificate_sha256"].orEmpty()
            if (fingerprint.isNotEmpty() && fingerprint != account.clientKeys[vpn.id]?.first?.let(::fingerprint)) {
                return refuse(request, "This VPN configuration is outdated. Download it again.")
            }
            if (vpn.installation != null && vpn.installation != installation) return refuse(request, "This VPN is already set up on another phone.", canReplace = true)
            vpn.installation = installation
        }
        account.enrollments.values.removeIf { it.installation == installation }
        val token = token(32)
        account.enrollments[token] = Enrollment(hostname, installation, vpnId)
        request.json(200, JSONObject().put("ok", true).put("version", 1).put("hostname", hostname).put("installation_id", installation).put("token", token))
    }

    private fun replace(request: Request) {
        val fields = request.form()
        checked(request, fields["csrf_token"]) ?: return
        val device = account.device(fields["hostname"].orEmpty())
        val old = device?.vpns?.firstOrNull { it.id.toString() == fields["vpn_id"] }
        if (old == null || fields["confirm_replace"] != "REPLACE") return refuse(request, "This VPN can't be replaced.")
        val replacement = Vpn(account.nextVpnId++, old.name, old.type)
        device.vpns[device.vpns.indexOf(old)] = replacement
        request.json(200, JSONObject().put("ok", true).put("version", 1).put("hostname", device.hostname)
            .put("old_vpn_id", old.id.toString()).put("vpn_id", replacement.id.toString()).put("vpn_name", replacement.name))
    }

    /** The enrollment that a Bearer token names, or null after a 401. */
    internal fun bearer(request: Request): Enrollment? =
        account.enrollments[request.exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: null.also { request.json(401, JSONObject().put("ok", false)) }

    private fun connection(request: Request) {
        val enrollment = bearer(request) ?: return
        if (!ServiceStandIn.current(enrollment)) return request.json(403, JSONObject().put("ok", false))
        val report = runCatching { JSONObject(request.body) }.getOrNull()
        if (report == null || report.optInt("version") != 1 || report.optString("hostname") != enrollment.hostname ||
            report.optString("installation_id") != enrollment.installation || report.optString("transport") !in setOf("vpn", "doh", "off")
        ) return request.json(400, JSONObject().put("ok", false))
        enrollment.reports += report
        request.json(200, JSONObject().put("ok", true).put("version", 1).put("sequence", report.getLong("sequence")))
    }

    private fun profile(request: Request) {
        customer(request) ?: return
        val vpn = account.vpn(request.query["vpn"].orEmpty()) ?: return request.reply(404, "text/html", page("Not found", "<p>No such VPN.</p>"))
        val (cert, key) = account.clientKeys.getOrPut(vpn.id) { clientKey(vpn.id) }
        val ca = File(dir, "portal.crt").readText()
        request.reply(200, "application/x-openvpn-profile", "# ${vpn.name}\nclient\ndev tun\nproto udp\nremote vpn.example 1194\nnobind\n" +
            "ifconfig 10.23.0.2 255.255.255.0\ndhcp-option DNS 10.23.0.1\n" +
            "remote-cert-tls server\n<ca>\n$ca</ca>\n<cert>\n$cert</cert>\n<key>\n$key</key>\n")
    }

    private fun pem(type: String, der: ByteArray) =
        "-----BEGIN $type-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der) + "\n-----END $type-----\n"

    private fun fingerprint(pem: String) = MessageDigest.getInstance("SHA-256")
        .digest(Base64.getMimeDecoder().decode(pem.substringAfter("-----\n").substringBefore("-----END")))
        .joinToString("") { "%02x".format(it) }

    /** Makes a client certificate whose subject names the VPN, with keytool, as the portal's CA would issue one. */
    private fun clientKey(id: Long): Pair<String, String> {
        val store = File(dir, "client-$id-${token(4)}.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "client", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=client-$id", "-validity", "365", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD)
            .redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
        store.delete()
        val cert = keys.getCertificate("client") as X509Certificate
        return pem("CERTIFICATE", cert.encoded) to pem("PRIVATE KEY", keys.getKey("client", STORE_PASSWORD.toCharArray()).encoded)
    }

    /** One exchange, with its parsed query, cookies and body. */
    class Request(val exchange: HttpExchange) : AutoCloseable {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path
        val query = decode(exchange.requestURI.rawQuery)
        val cookies = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim().split('=', limit = 2) }.filter { it.size == 2 }.associate { it[0].removePrefix("$") to it[1].trim('"') }
        val bytes: ByteArray = exchange.requestBody.readBytes()
        val body = String(bytes, Charsets.UTF_8)
        fun form() = decode(body)

        fun reply(status: Int, type: String, text: String) = reply(status, type, text.toByteArray())
        fun reply(status: Int, type: String, data: ByteArray) {
            exchange.responseHeaders.set("Content-Type", type)
            exchange.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
            exchange.responseBody.write(data)
        }
        fun json(status: Int, json: JSONObject) = reply(status, "application/json; charset=utf-8", json.toString())
        fun redirect(location: String) {
            exchange.responseHeaders.set("Location", location)
            reply(303, "text/html", "")
        }
        override fun close() = exchange.close()

        private companion object {
            fun decode(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
        }
    }
}
