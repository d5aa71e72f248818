/*
 * Keeps one cookie-based HTTPS session with a single portal host and drives its login, passkey,
 * customer-home, device, VPN and policy endpoints. Every network call goes through request, which
 * rejects URLs outside the portal host and /portal/ path, never follows redirects itself, keeps
 * cookies in an in-memory CookieManager and stops reading a body past 2,000,000 bytes. A CSRF
 * token in csrf is captured at sign-in and replaced by customerHome and devicesFor; the POST
 * endpoints need it and throw SessionExpired when it is null. A 401 or a redirect to login.php
 * wipes cookies, token, cached listing and username before throwing SessionExpired. passkeyOptions
 * must run before signInPasskey, because it sets up the cookies and token that signInPasskey's
 * request sends.
 */
package com.quarilia.protect.android

import android.content.Context

import com.quarilia.protect.auth.PortalLoginProtocol
import com.quarilia.protect.devices.PortalDeviceProtocol

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URI
import java.net.URLEncoder

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

internal class PortalSession(context: Context) : PortalGateway {
    /**
     * Used for the default device-class header and for CreditParticipation.save; the application
     * context is held rather than whatever Context was passed in.
     */
    private val appContext = context.applicationContext
    private val base = URI("https://portal.example/portal/")
    /**
     * request reads and writes this manager itself on every call, and clear empties its store;
     * ACCEPT_ORIGINAL_SERVER only keeps cookies whose domain matches the server that sent them.
     */
    private val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    /**
     * Token scraped from portal HTML or JSON; null means there is no usable session, and any call
     * needing it throws SessionExpired before touching the network.
     */
    private var csrf: String? = null
    /**
     * Filled by userDevices and read only by vpnDeviceType; null until a listing has loaded or
     * after clear.
     */
    private var lastAssignments: PortalDeviceProtocol.Listing? = null
    /**
     * Only signInPasskey sets this; password sign-in leaves it null because signIn starts with
     * clear.
     */
    override var authenticatedUsername: String? = null
        private set

    override fun signIn(username: String, password: String): PortalLoginProtocol.Outcome {
        // Stays false on every path except a confirmed customer with a token, so the finally block
        // wipes the session on failures and exceptions too.
        var keepSession = false
        // Starts from an empty cookie store so no earlier session's cookies or token ride along
        // with the new login.
        clear()
        return try {
            // The login page supplies both the session cookie and the CSRF token that the
            // credential POST must echo.
            val page = request(base.resolve("login.php"))
            val token = PortalLoginProtocol.csrfToken(page.body)
            if (page.status != 200 || token == null) return PortalLoginProtocol.Outcome.UNAVAILABLE
            // Because redirects are not followed, result.location holds where the portal sends the
            // user, which outcome uses to classify the login.
            val result = request(base.resolve("login.php"), mapOf("username" to username, "password" to password, "csrf_token" to token))
            val outcome = PortalLoginProtocol.outcome(result.status, result.location?.path, result.body)
            when (outcome) {
                PortalLoginProtocol.Outcome.CUSTOMER -> {
                    // A CUSTOMER outcome is treated as always having a redirect; authenticatedPage
                    // follows it (up to five hops) to reach a page carrying a fresh token, and no
                    // token downgrades the result to UNAVAILABLE.
                    csrf = authenticatedPage(result.location!!)
                    keepSession = csrf != null
                    if (keepSession) PortalLoginProtocol.Outcome.CUSTOMER else PortalLoginProtocol.Outcome.UNAVAILABLE
                }
                // Non-customer accounts get a brief session only so signOut can post the logout
                // with a token; runCatching drops any failure there because the outcome is
                // returned either way and finally clears the state.
                PortalLoginProtocol.Outcome.CUSTOMER_REQUIRED -> {
                    result.location?.let {
                        runCatching {
                            csrf = authenticatedPage(it)
                            signOut()
                        }
                    }
                    outcome
                }
                else -> outcome
            }
        } finally {
            if (!keepSession) clear()
        }
    }

    /**
     * On success the cookies and token from this call are kept for the following signInPasskey;
     * the options JSON is released only after its rpId matches the portal host and user
     * verification is required.
     */
    override fun passkeyOptions(): String {
        clear()
        try {
            val page = request(base.resolve("login.php"))
            csrf = PortalLoginProtocol.csrfToken(page.body)
            if (page.status != 200 || csrf == null) throw IOException("Passkey sign-in unavailable")
            // passkeyRequest adds the csrf token just scraped into this payload.
            val options = passkeyRequest(JSONObject().put("action", "android_login_options")).getJSONObject("publicKey")
            require(options.getString("rpId") == base.host)
            require(options.getString("userVerification") == "required")
            return options.toString()
        } catch (error: Exception) {
            // Any failure, including a failed require, leaves no half-built session behind before
            // the error propagates.
            clear()
            throw error
        }
    }

    /**
     * Does not clear first: it depends on the session and token from passkeyOptions, and
     * passkeyRequest throws SessionExpired if that step was skipped.
     */
    override fun signInPasskey(assertion: String): PortalLoginProtocol.Outcome {
        var keepSession = false
        return try {
            // Caps the assertion at 100,000 characters before parsing so oversized input is
            // rejected cheaply.
            require(assertion.length <= 100_000)
            val credential = JSONObject(assertion)
            require(credential.getString("type") == "public-key")
            val response = credential.getJSONObject("response")
            val payload = JSONObject().put("action", "android_login_verify").put("id", credential.getString("id"))
            // Each of the four fields must be present in the credential's response object, or
            // getString throws and finally clears the session.
            listOf("clientDataJSON", "authenticatorData", "signature", "userHandle").forEach { payload.put(it, response.getString(it)) }
            val result = passkeyRequest(payload)
            // The server's redirect is resolved against the base, e.g. "customers/" becomes
            // /portal/customers/; any other path means the account is not a customer.
            val redirect = base.resolve(result.getString("redirect"))
            if (redirect.path != "/portal/customers/") {
                clear()
                return PortalLoginProtocol.Outcome.CUSTOMER_REQUIRED
            }
            csrf = authenticatedPage(redirect)
            // The username must be non-blank and at most 254 characters; otherwise
            // IllegalArgumentException ends sign-in and finally clears.
            authenticatedUsername = result.getString("username").takeIf { it.isNotBlank() && it.length <= 254 }
                ?: throw IllegalArgumentException()
            keepSession = csrf != null
            if (keepSession) PortalLoginProtocol.Outcome.CUSTOMER else PortalLoginProtocol.Outcome.UNAVAILABLE
        } finally {
            if (!keepSession) clear()
        }
    }

    override fun customerHome(memberId: Long?): CustomerHome {
        // memberId is optional but must be positive: 42 gives api/mobile-home.php?member_id=42,
        // null gives no query.
        require(memberId == null || memberId > 0)
        val path = if (memberId == null) "" else "?member_id=$memberId"
        val response = request(base.resolve("api/mobile-home.php$path"), accept = "application/json")
        // The lambda runs only when the check fails, so a lapsed session clears state and throws
        // SessionExpired instead of require's own IllegalArgumentException; the same pattern
        // recurs below.
        require(response.status != 401 && response.location?.path != "/portal/login.php") {
            clear()
            throw SessionExpired()
        }
        // A 302 or 303 into /portal/account/ means the portal wants account or payment setup
        // first.
        if (response.status in setOf(302, 303) && response.location?.path?.startsWith("/portal/account/") == true) {
            throw CustomerHomeUnavailable("Complete your account or payment setup in 23Security Portal to access My 23Protect.")
        }
        // Parameters are stripped before comparing, so "application/json; charset=utf-8" passes.
        if (response.status != 200 || response.contentType?.substringBefore(';')?.trim() != "application/json") {
            throw CustomerHomeUnavailable("My 23Protect could not load. Refresh to try again, or open 23Security Portal.")
        }
        val json = JSONObject(response.body)
        // Each home load rotates the token; a blank one or one over 256 characters is rejected
        // before it replaces the old value.
        val newToken = json.getString("csrf_token")
        require(newToken.isNotBlank() && newToken.length <= 256)
        csrf = newToken
        return CustomerHome.parse(json)
    }

    override fun customerHomeAction(action: CustomerHomeAction, memberId: Long?): CustomerHome {
        // Map plus a pair lets the session token replace any csrf_token key the action's own
        // fields might contain.
        val response = request(base.resolve("customers/"), action.fields() + ("csrf_token" to (csrf ?: throw SessionExpired())))
        require(response.status != 401 && response.location?.path != "/portal/login.php") {
            clear()
            throw SessionExpired()
        }
        // Only a 302 or 303 back to /portal/customers, with or without the trailing slash,
        // confirms the change; a 200 or any other reply falls through to the error.
        if (response.status in setOf(302, 303) && response.location?.path?.trimEnd('/') == "/portal/customers") {
            // An AwardCredit action's own memberId takes precedence over the caller's when
            // reloading the home view.
            return customerHome((action as? CustomerHomeAction.AwardCredit)?.memberId ?: memberId)
        }
        throw CustomerHomeUnavailable("The change could not be confirmed. Refresh to check the current state before trying again.")
    }

    /**
     * getBoolean throws if offer_setup is missing, so an incomplete reply surfaces as an error
     * rather than false.
     */
    override fun passkeySetupAvailable(): Boolean =
        passkeyRequest(JSONObject().put("action", "android_setup_status")).getBoolean("offer_setup")

    override fun passkeyCreationOptions(): String = creationOptions(null)

    override fun confirmPasskeySetup(password: String): String = creationOptions(password)

    /**
     * Both public creation paths end here; the password is sent only when the caller confirms
     * setup with one.
     */
    private fun creationOptions(password: String?): String {
        val payload = JSONObject().put("action", "android_register_options")
        if (password != null) payload.put("password", password)
        val options = passkeyRequest(payload).getJSONObject("publicKey")
        // The relying-party id must equal the portal host, and a discoverable credential with user
        // verification must be demanded, before the options go to the caller.
        require(options.getJSONObject("rp").getString("id") == base.host)
        val selection = options.getJSONObject("authenticatorSelection")
        require(selection.getString("residentKey") == "required" && selection.getString("userVerification") == "required")
        return options.toString()
    }

    /**
     * The same 100,000-character cap and public-key type check as passkey sign-in apply; the
     * server must answer ok true or require throws.
     */
    override fun savePasskey(registration: String) {
        require(registration.length <= 100_000)
        val credential = JSONObject(registration)
        require(credential.getString("type") == "public-key")
        val response = credential.getJSONObject("response")
        val result = passkeyRequest(JSONObject().put("action", "android_register_verify").put("id", credential.getString("id"))
            .put("clientDataJSON", response.getString("clientDataJSON")).put("attestationObject", response.getString("attestationObject")))
        require(result.getBoolean("ok"))
    }

    private fun passkeyRequest(payload: JSONObject): JSONObject {
        // Writes the token into the caller's payload object itself, so it is sent inside the JSON
        // body.
        payload.put("csrf_token", csrf ?: throw SessionExpired())
        val response = request(base.resolve("api/passkey.php"), accept = "application/json", json = payload.toString())
        // 429 is checked before content type and size, so a rate limit gives its own message even
        // when the body is not JSON.
        if (response.status == 429) throw PasskeyFailure("Too many failed attempts. Try again in 15 minutes.")
        // The 131,072 limit counts characters of the decoded body, not bytes.
        if (response.contentType?.substringBefore(';')?.trim() != "application/json" || response.body.length > 131_072) {
            throw IOException("Invalid passkey response")
        }
        if (response.status != 200) {
            // An unparsable error body yields an empty code and falls through to the status-based
            // branches.
            val code = runCatching { JSONObject(response.body).optString("code") }.getOrDefault("")
            // Server codes are matched before the status, so a 401 carrying password_required
            // still raises PasskeySetupPasswordRequired.
            when {
                code == "passkey_limit" -> throw PasskeyFailure("Remove an existing passkey in 23Security Portal before adding another.")
                code == "password_incorrect" -> throw PasskeySetupPasswordRequired("The password is incorrect. Please try again.")
                code == "account_restricted" -> throw PasskeyFailure("Passkey setup is not available for this account yet. Check your account in 23Security Portal.")
                code == "password_required" -> throw PasskeySetupPasswordRequired("Confirm your account password to set up a passkey.")
                response.status == 401 -> throw PasskeyFailure("Your session expired. Sign in again before setting up a passkey.")
                else -> throw PasskeyFailure("Couldn’t complete this passkey request. Please try again.")
            }
        }
        return JSONObject(response.body)
    }

    /**
     * Makes two requests, one per device-class header, and each also replaces the csrf token; the
     * combined listing is cached for vpnDeviceType.
     */
    override fun userDevices(): PortalDeviceProtocol.Listing =
        PortalDeviceProtocol.androidAssignments(devicesFor("phone"), devicesFor("tablet")).also { lastAssignments = it }

    /**
     * Uses only the cached listing; singleOrNull gives null when no device or more than one device
     * holds both the hostname and VPN id.
     */
    override fun vpnDeviceType(hostname: String, vpnId: String): String? =
        lastAssignments?.devices?.singleOrNull { hostname in it.hostnames && vpnId in it.vpnIds }?.vpnTypes?.get(vpnId)

    private fun devicesFor(deviceClass: String): PortalDeviceProtocol.Listing {
        // Overrides the default device-class header so the settings page lists devices for that
        // class.
        val response = request(base.resolve("settings/"), deviceClass = deviceClass)
        require(response.status != 401 && response.location?.path != "/portal/login.php") {
            clear()
            throw SessionExpired()
        }
        if (response.status != 200) throw IOException("Device list unavailable")
        csrf = PortalLoginProtocol.csrfToken(response.body) ?: throw IOException("Invalid portal page")
        return PortalDeviceProtocol.listing(response.body)
    }

    /**
     * Reloads the listing over the network and refreshes the cache; a name that is blank, over 255
     * characters or containing a character below space or DEL yields null.
     */
    override fun vpnProfileName(hostname: String, vpnId: String): String? =
        userDevices().devices
            .singleOrNull { hostname in it.hostnames && vpnId in it.vpnIds }
            ?.vpnNames?.get(vpnId)
            ?.takeIf { it.isNotBlank() && it.length <= 255 && it.all { char -> char >= ' ' && char != '\u007f' } }

    override fun vpnConfiguration(id: String): String {
        // Only a positive decimal without leading zero passes, e.g. "17" but not "017" or "0", so
        // only digits reach the query string.
        require(id.matches(Regex("[1-9][0-9]*")))
        val response = request(base.resolve("download_vpn_profile.php?vpn=$id"))
        require(response.status != 401 && response.location?.path != "/portal/login.php") {
            clear()
            throw SessionExpired()
        }
        if (response.status != 200 || response.contentType?.substringBefore(';')?.trim() != "application/x-openvpn-profile") {
            throw IOException("VPN configuration unavailable")
        }
        return PortalDeviceProtocol.vpnConfiguration(response.body)
    }

    override fun devicePolicy(hostname: String): String {
        val response = request(
            base.resolve("api/mobile-policy.php"),
            mapOf("hostname" to hostname, "csrf_token" to (csrf ?: throw SessionExpired())),
            accept = "application/json",
        )
        require(response.status != 401 && response.location?.path != "/portal/login.php") {
            clear()
            throw SessionExpired()
        }
        // Replies over 16,384 characters are refused before parsing.
        if (response.status != 200 || response.contentType?.substringBefore(';')?.trim() != "application/json" || response.body.length > 16_384) {
            throw IOException("Policy sync unavailable")
        }
        val json = JSONObject(response.body)
        require(json.getBoolean("ok") && json.getInt("version") == 1)
        // The hostname echo is compared ignoring case, unlike the exact comparisons in
        // enrollConnection and replaceVpn.
        require(json.getString("hostname").equals(hostname, ignoreCase = true) && json.getLong("policy_id") > 0)
        // The opt-in is stored only when the server includes it; absence leaves any saved value
        // untouched.
        if (json.has("credits_opt_in")) CreditParticipation.save(appContext, hostname, json.getBoolean("credits_opt_in"))
        return json.getString("policy_name").takeIf {
            it.isNotBlank() && it.length <= 512 && it.all { char -> char >= ' ' && char != '\u007f' }
        } ?: throw IllegalArgumentException()
    }

    /**
     * The VPN id and certificate fingerprint sent are both derived from vpnId and the optional
     * profile by MobileConnectionReporter.
     */
    override fun enrollConnection(hostname: String, installationId: String, vpnId: String, profile: String?, deviceKey: String): MobileIdentity {
        val response = request(
            base.resolve("api/mobile-enroll.php"),
            mapOf(
                "hostname" to hostname,
                "device_key" to deviceKey,
                "installation_id" to installationId,
                "vpn_id" to MobileConnectionReporter.enrollmentVpnId(vpnId, profile),
                "certificate_sha256" to MobileConnectionReporter.certificateFingerprint(profile),
                "csrf_token" to (csrf ?: throw SessionExpired()),
            ),
            accept = "application/json",
        )
        require(response.status != 401 && response.location?.path != "/portal/login.php") {
            clear()
            throw SessionExpired()
        }
        if (response.status != 200 || response.contentType?.substringBefore(';')?.trim() != "application/json" || response.body.length > 4_096) {
            // Status and body are handed to MobileEnrollmentFailure.response to build the error.
            throw MobileEnrollmentFailure.response(response.status, response.body)
        }
        val json = JSONObject(response.body)
        if (!json.getBoolean("ok") || json.getInt("version") != 1 || json.getString("hostname") != hostname || json.getString("installation_id") != installationId) {
            throw IllegalArgumentException()
        }
        // The returned token must be exactly 64 lowercase hex characters.
        return MobileIdentity(hostname, installationId, json.getString("token").also { require(it.matches(Regex("[a-f0-9]{64}"))) })
    }

    override fun replaceVpn(hostname: String, vpnId: String): ConfiguredDeviceStore.Device {
        val response = request(
            base.resolve("api/mobile-replace-vpn.php"),
            mapOf(
                "hostname" to hostname,
                "vpn_id" to vpnId,
                "confirm_replace" to "REPLACE",
                "csrf_token" to (csrf ?: throw SessionExpired()),
            ),
            accept = "application/json",
        )
        require(response.status != 401 && response.location?.path != "/portal/login.php") {
            clear()
            throw SessionExpired()
        }
        if (response.status != 200 || response.contentType?.substringBefore(';')?.trim() != "application/json" || response.body.length > 4_096) {
            throw IOException("Replacement incomplete")
        }
        val json = JSONObject(response.body)
        if (!json.getBoolean("ok") || json.getInt("version") != 1 || json.getString("hostname") != hostname || json.getString("old_vpn_id") != vpnId) {
            throw IllegalArgumentException()
        }
        val replacementId = json.getString("vpn_id")
        // At most 18 digits, so the largest id, 999999999999999999, stays below Long's 19-digit
        // maximum; the new id must also differ from the old one.
        require(replacementId.matches(Regex("[1-9][0-9]{0,17}")) && replacementId != vpnId)
        val profileName = json.getString("vpn_name")
        require(profileName.isNotBlank() && profileName.length <= 255 && profileName.all { it >= ' ' && it != '\u007f' })
        return ConfiguredDeviceStore.Device("", "", hostname, replacementId, profileName)
    }

    /**
     * Succeeds only if logout redirects back to /portal/login.php; the finally block clears local
     * state whether the server agreed, refused or threw.
     */
    override fun signOut(): Boolean = try {
        // Without a stored token, one is fetched by following login.php; a null result skips the
        // logout POST and returns false.
        val token = csrf ?: authenticatedPage(base.resolve("login.php"))
        token != null && request(base.resolve("logout.php"), mapOf("csrf_token" to token)).let {
            it.status in setOf(302, 303) && it.location?.path == "/portal/login.php"
        }
    } finally {
        clear()
    }

    /**
     * Wipes local state only; no request is sent, so the server-side session is not ended here.
     */
    override fun clear() {
        cookies.cookieStore.removeAll()
        csrf = null
        lastAssignments = null
        authenticatedUsername = null
    }

    // Follows up to five portal redirects and returns the CSRF token of the page reached.
    private fun authenticatedPage(start: URI): String? {
        var target = start
        // Each hop is one request; reaching login.php counts as not authenticated.
        repeat(5) {
            val response = request(target)
            if (response.status == 200) return PortalLoginProtocol.csrfToken(response.body)
            if (response.status !in setOf(302, 303)) return null
            target = response.location ?: return null
            if (target.path == "/portal/login.php") return null
        }
        return null
    }

    private fun request(
        target: URI,
        form: Map<String, String>? = null,
        accept: String = "text/html",
        deviceClass: String = AndroidDeviceClass.get(appContext),
        json: String? = null,
    ): Response {
        require(target.scheme == "https" && target.host == base.host && target.port == -1 && target.userInfo == null && target.path.startsWith("/portal/"))
        val connection = target.toURL().openConnection() as HttpsURLConnection
        return try {
            // Redirects are handled by callers so each Location is checked and its Set-Cookie
            // headers are stored.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.useCaches = false
            connection.setRequestProperty("X-23Protect-Platform", "android")
            connection.setRequestProperty("X-23Protect-Device-Class", deviceClass)
            connection.setRequestProperty("Accept", accept)
            // CookieManager returns a header map such as Cookie to a list of values, joined here
            // into one header.
            cookies.get(target, emptyMap()).forEach { (name, values) -> connection.setRequestProperty(name, values.joinToString("; ")) }
            if (form != null || json != null) {
                // JSON wins if both are given; form values are URL-encoded, e.g. "a b" becomes
                // "a+b".
                val body = (json ?: form!!.entries.joinToString("&") { (key, value) ->
                    "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
                }).toByteArray()
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", if (json != null) "application/json" else "application/x-www-form-urlencoded; charset=UTF-8")
                // The declared length is the byte count of the encoded body, not its character
                // count.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            // Reading the status is what sends the request and waits for the reply.
            val status = connection.responseCode
            // HttpURLConnection lists the status line under a null key, which is dropped before
            // storing cookies.
            cookies.put(target, connection.headerFields.filterKeys { it != null })
            // A relative Location is resolved against the request URL before the host check below.
            val location = connection.getHeaderField("Location")?.let(target::resolve)
            // Redirects may only point back into the portal on the same host.
            location?.let {
                require(it.scheme == "https" && it.host == base.host && it.port == -1 && it.userInfo == null && it.path.startsWith("/portal/")) {
                    throw IOException("Unexpected portal redirect")
                }
            }
            // Statuses of 400 and above are read from the error stream, which may be null and then
            // yields an empty body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val body = stream?.use { input ->
                ByteArrayOutputStream().also { output ->
                    val chunk = ByteArray(8_192)
                    while (true) {
                        val read = input.read(chunk)
                        if (read == -1) break
                        output.write(chunk, 0, read)
                        // The size check inside the loop stops reading once the body passes
                        // 2,000,000 bytes instead of buffering it all.
                        if (output.size() > 2_000_000) throw IOException("Portal response too large")
                    }
                }.toByteArray().also { if (it.size > 2_000_000) throw IOException("Portal response too large") }.toString(Charsets.UTF_8)
            }.orEmpty()
            Response(status, body, location, connection.contentType)
        } finally {
            connection.disconnect()
        }
    }

    private data class Response(val status: Int, val body: String, val location: URI?, val contentType: String?)
    /**
     * Carries no message; callers tell an expired session apart by its type.
     */
    class SessionExpired : IOException()
    class PasskeyFailure(message: String) : IOException(message)
    class PasskeySetupPasswordRequired(message: String) : IOException(message)
    class CustomerHomeUnavailable(message: String) : IOException(message)
}
