/*
 * Reports the device's current DNS-protection transport to a portal endpoint and keeps retrying
 * until the server acknowledges it. observe turns a status snapshot into a key made of the token,
 * the transport and the sorted tunnel addresses. It queues a new report in MobileConnectionStore
 * only when that key changes or when forced, then calls sendPending. sendPending uploads the
 * pending payload through the replaceable upload function, which by default calls post. A success
 * is acknowledged in the store, and a failure schedules another attempt 30 seconds later on the
 * same single-thread worker. The certificate helpers pull the first <cert> block from a profile to
 * derive a VPN id or a SHA-256 fingerprint, and enroll saves a new identity and then forces a
 * report.
 */
package com.quarilia.protect.android

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlin.text.Charsets
import kotlin.text.RegexOption
import org.json.JSONObject

internal object MobileConnectionReporter {
    private const val ENDPOINT = "https://portal.example/portal/api/mobile-connection.php"
    private const val RETRY_SECONDS = 30L
    /**
     * Observe work and scheduled retries both run on this one thread, so lastKey, retry,
     * blockedToken and requestDeviceClass are read and written in sequence on the paths shown.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private var retry: ScheduledFuture<*>? = null
    /**
     * Identical snapshots produce the same key, so no duplicate report is queued unless force is
     * set.
     */
    private var lastKey: String? = null
    // Token the server rejected with 401/403; no further uploads are attempted with it.
    private var blockedToken: String? = null
    /**
     * post reads this through checkNotNull, so post may only run after sendPending has set it.
     */
    private var requestDeviceClass: String? = null
    /**
     * The default throws if nothing is pending, and sendPending's runCatching turns that into a
     * failed send.
     */
    internal var upload: (MobileIdentity) -> Boolean = { identity ->
        val payload = checkNotNull(identity.pending)
        post(identity.token, payload, identity.sequence)
    }

    fun observe(context: Context, status: DnsVpnStatus.Snapshot, force: Boolean = false) {
        val app = context.applicationContext
        worker.execute {
            runCatching {
                val protection = SavedProtection.load(app) ?: return@execute
                val stored = MobileConnectionStore.load(app) ?: return@execute
                // Stops when there is no saved protection or identity, or when the identity
                // belongs to another hostname.
                if (stored.hostname != protection.request.hostname) return@execute
                val live = status.phase == DnsVpnStatus.Phase.READY || status.phase == DnsVpnStatus.Phase.ACTIVE
                // Only READY and ACTIVE count as live; a live status for a different hostname is
                // ignored rather than reported as off.
                if (live && status.hostname != protection.request.hostname) return@execute
                val transport = if (live) when (status.transport) {
                    DnsVpnStatus.Transport.AUTHENTICATED_VPN -> "vpn"
                    DnsVpnStatus.Transport.DIRECT_DOH -> "doh"
                    DnsVpnStatus.Transport.NONE -> "off"
                } else "off"
                // Sorting makes the key independent of order: token "t" with addresses ["b","a"]
                // gives "t:vpn:a,b".
                val addresses = if (transport == "vpn") status.tunnelAddresses.sorted() else emptyList()
                // A vpn transport without any tunnel address is not reported at all.
                if (transport == "vpn" && addresses.isEmpty()) return@execute
                val key = "${stored.token}:$transport:${addresses.joinToString(",")}"
                if (force || key != lastKey) {
                    MobileConnectionStore.enqueue(app, protection.request.hostname, transport, addresses)
                    lastKey = key
                }
                // sendPending tries at once below, so the queued retry is dropped; cancel(false)
                // lets a retry that is already running finish.
                retry?.cancel(false)
                retry = null
                sendPending(app)
            }
        }
    }

    private fun sendPending(context: Context) {
        val stored = runCatching { MobileConnectionStore.load(context) }.getOrNull() ?: return
        // Nothing is scheduled here, so a token rejected earlier stops all further attempts for
        // this process.
        if (stored.pending == null || stored.token == blockedToken) return
        requestDeviceClass = AndroidDeviceClass.get(context)
        // Any exception thrown by upload counts as an unsent report.
        val sent = runCatching { upload(stored) }.getOrDefault(false)
        if (sent) {
            MobileConnectionStore.acknowledge(context, stored)
        } else if (stored.token != blockedToken) {
            retry = worker.schedule(
                {
                    retry = null
                    runCatching { sendPending(context) }
                },
                RETRY_SECONDS,
                TimeUnit.SECONDS,
            )
        }
    }

    private fun post(token: String, payload: String, uploadedSequence: Long): Boolean {
        val connection = URL(ENDPOINT).openConnection() as HttpsURLConnection
        return try {
            // Redirects are not followed, so a 3xx response is not 200 and counts as a failure.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-23Protect-Platform", "android")
            connection.setRequestProperty("X-23Protect-Device-Class", checkNotNull(requestDeviceClass))
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            val bytes = payload.toByteArray(Charsets.UTF_8)
            // The length is the UTF-8 byte count, not the character count.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            if (connection.responseCode in listOf(401, 403)) {
                blockedToken = token
                return false
            }
            // Parameters are stripped before comparing, so "application/json; charset=utf-8"
            // passes.
            if (connection.responseCode != 200 ||
                connection.contentType?.substringBefore(';')?.trim() != "application/json"
            ) {
                return false
            }
            val response = connection.inputStream.use { boundedRead(it, 4096) }
            // An oversized body throws here, and sendPending reports that as a failure.
            require(response.size <= 4096)
            val json = JSONObject(response.toString(Charsets.UTF_8))
            // The server must echo the uploaded sequence, so an acknowledgement of another payload
            // does not count; a missing key throws from JSONObject.
            json.getBoolean("ok") && json.getInt("version") == 1 &&
                json.getLong("sequence") == uploadedSequence
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The whole subject must match, with 1 to 18 digits and no leading zero, so "CN=client-42"
     * gives "42" and any extra attribute gives null.
     */
    internal fun vpnIdFromCertificateSubject(subject: String): String? =
        Regex("""CN=client-([1-9][0-9]{0,17})""").matchEntire(subject)?.groupValues?.get(1)

    /**
     * A non-blank saved id wins; a missing profile, missing block, unparsable certificate or
     * unmatched subject all yield "".
     */
    internal fun enrollmentVpnId(savedId: String?, profile: String?): String {
        if (!savedId.isNullOrBlank()) return savedId
        val cert = runCatching {
            Regex(
                """<cert>\s*(.*?)\s*</cert>""",
                RegexOption.DOT_MATCHES_ALL,
            ).find(profile ?: return "")?.groupValues?.get(1)
        }.getOrNull() ?: return ""
        return runCatching {
            val parsed = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(cert.toByteArray(Charsets.UTF_8))) as X509Certificate
            vpnIdFromCertificateSubject(parsed.subjectX500Principal.name).orEmpty()
        }.getOrDefault("")
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun certificateFingerprint(profile: String?): String {
        if (profile == null) return ""
        // A null profile gives "", but a profile without a cert block throws
        // IllegalStateException.
        val cert = (Regex(
            """<cert>\s*(.*?)\s*</cert>""",
            RegexOption.DOT_MATCHES_ALL,
        ).find(profile) ?: error("Certificate unavailable"))
            .groupValues[1]
        val parsed = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(cert.toByteArray(Charsets.UTF_8)))
        // Hashes the certificate's encoded form into 64 lowercase hex characters.
        return MessageDigest.getInstance("SHA-256").digest(parsed.encoded)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun enroll(
        context: Context,
        session: PortalGateway,
        hostname: String,
        vpnId: String?,
        profile: String?,
    ) {
        // An identity stored for the same hostname keeps its installation id.
        val current = runCatching { MobileConnectionStore.load(context) }.getOrNull()
            ?.takeIf { it.hostname == hostname }
        val installationId = current?.installationId ?: MobileConnectionStore.installationId(context)
        val identity = session.enrollConnection(
            hostname,
            installationId,
            vpnId.orEmpty(),
            profile,
            MobileConnectionStore.deviceKey(context),
        ) ?: return
        MobileConnectionStore.save(context, identity)
        // force queues a report even when the key matches the last one.
        observe(context, DnsVpnStatus.current, force = true)
    }
}
