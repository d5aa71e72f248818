/*
 * Keeps system-wide DNS protection running as a VPN service, with two ways to carry DNS. The first
 * is a local fallback tunnel, TunnelRuntime, which answers captured DNS packets by forwarding each
 * query over DoH. The second is an optional primary path, PrimaryAttempt, where a native OpenVPN
 * engine builds its own tunnel and a PrimaryDnsPump carries DNS. onStartCommand works out the
 * wanted state, ensureFallback covers DNS first, and beginPrimary then tries the VPN; once the VPN
 * tunnel is established it replaces the fallback, and primaryFailure restores the fallback and
 * schedules a retry using the delay from DnsFailoverPolicy. Worker threads post results back
 * through `main`, which owns the mutable state; tunnel swaps happen under tunnelLock; and
 * stopEverything bumps `generation` so that late results are dropped.
 */
package com.quarilia.protect.android

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.os.UserManager
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd

import com.quarilia.protect.android.DnsVpnStatus.Phase
import com.quarilia.protect.android.DnsVpnStatus.Recovery
import com.quarilia.protect.android.DnsVpnStatus.Transport
import com.quarilia.protect.android.ProtectionDiagnostics.Event.DNS_UNAVAILABLE
import com.quarilia.protect.android.ProtectionDiagnostics.Event.EXPLICIT_STOP
import com.quarilia.protect.android.ProtectionDiagnostics.Event.HANDOFF_EXPIRED
import com.quarilia.protect.android.ProtectionDiagnostics.Event.NETWORK_CHANGED
import com.quarilia.protect.android.ProtectionDiagnostics.Event.PERMISSION_REVOKED
import com.quarilia.protect.android.ProtectionDiagnostics.Event.SERVICE_DESTROYED
import com.quarilia.protect.android.ProtectionDiagnostics.Event.SERVICE_START
import com.quarilia.protect.android.ProtectionDiagnostics.Event.START_FAILED
import com.quarilia.protect.android.ProtectionDiagnostics.Event.WIFI_SIGN_IN_REQUIRED

import com.quarilia.protect.dns.DnsFailoverPolicy
import com.quarilia.protect.dns.DnsMessage
import com.quarilia.protect.dns.DnsTunnel
import com.quarilia.protect.dns.OpenVpnDnsProfile
import com.quarilia.protect.dns.VpnConfiguration

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AndroidVpnService : VpnService() {
    /**
     * A finished DoH exchange, handed from pool threads to the loop thread. A null id marks the
     * health probe, and null bytes mark a failed or expired exchange.
     */
    private data class Completion(val id: Long?, val bytes: ByteArray?)

    /**
     * Read from worker threads, which compare it by identity to learn whether their runtime is
     * still the active one. ensureFallback, stopEverything and establishTunnel swap it under
     * tunnelLock.
     */
    @Volatile private var fallback: TunnelRuntime? = null
    /**
     * The current primary attempt. Callbacks check `primary === this`, so once this field is
     * replaced or cleared, events from the old engine are ignored.
     */
    @Volatile private var primary: PrimaryAttempt? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * The single pending retry posted on `main`, kept so cancelRetry can remove it. Null means
     * none is pending, and PrimaryAttempt.start relies on that when it decides whether to schedule
     * its own retry.
     */
    private var retry: Runnable? = null
    private val policy = DnsFailoverPolicy()
    private var request: ProtectionProfileStore.Request? = null
    /**
     * Text inserted into the DoH status prefix to explain why the fallback is in use. Empty means
     * no reason is shown.
     */
    private var primaryReason = ""
    /**
     * Incremented by stopEverything. A profile check captures it at launch and drops its result if
     * the value differs when the result arrives.
     */
    private var generation = 0L
    /**
     * Profile-check state: pending means a check is wanted, running means one is in flight, delay
     * is the current backoff, and `profileCheckAt` is the earliest elapsedRealtime at which the
     * next check may start.
     */
    private var profileCheckPending = false
    private var profileCheckRunning = false
    private var profileCheckDelay = 5_000L
    private var profileCheckAt = 0L
    /**
     * True from the first failure after healthy DNS until DNS is healthy again. It limits how
     * often a failure re-arms the profile check within one outage.
     */
    private var disconnectEpisode = false
    /**
     * The last DoH phase and detail, cached so reportDoh can be re-issued with a new prefix when
     * the primary state changes.
     */
    private var lastDohPhase = Phase.STARTING
    private var lastDohDetail = "Checking direct DoH"
    /**
     * The last seen "network:validated" key. Empty means nothing has been seen since the last
     * stop, so the next observation is recorded but not treated as a change.
     */
    private var networkKey = ""
    /**
     * Long.MAX_VALUE means no network-change reconnect is pending.
     */
    private var networkRetryAt = Long.MAX_VALUE
    /**
     * Set when the profile check answers AUTHORIZATION. reportDoh then turns a SERVICE recovery
     * into AUTHORIZATION.
     */
    private var authorizationRequired = false
    /**
     * Whether the last DoH report was ACTIVE or READY. An ERROR that follows a healthy report
     * starts a disconnect episode.
     */
    private var lastReportedHealthy = true
    private val notices by lazy { ProtectionNotifications(this) }
    /**
     * Runs on the main thread once a second for the life of the service. It detects network
     * changes, triggers reconnects and starts due profile checks.
     */
    private val recoveryCheck = object : Runnable {
        override fun run() {
            if (policy.enabled) {
                val network = request?.hostname?.let { hostname ->
                    DohClient(
                        getSystemService(ConnectivityManager::class.java),
                        VpnConfiguration(hostname),
                    ).network()
                }
                // The key joins the network with its validated flag, so a network that becomes
                // validated also counts as a change; with no network both parts are null.
                val key = "$network:${
                    network?.let {
                        getSystemService(ConnectivityManager::class.java)
                            .getNetworkCapabilities(it)
                            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    }
                }"
                val now = SystemClock.elapsedRealtime()
                if (key != networkKey) {
                    // The first key after a reset only primes networkKey and is not counted as a
                    // change.
                    val changed = networkKey.isNotEmpty()
                    networkKey = key
                    if (changed) {
                        ProtectionDiagnostics.record(
                            this@AndroidVpnService,
                            NETWORK_CHANGED,
                        )
                    }
                    // A change to a usable network schedules a reconnect one second later and
                    // makes a pending profile check due at once.
                    if (changed && network != null) {
                        networkRetryAt = now + 1_000L
                        profileCheckAt = 0L
                    }
                }
                // Once the delay has passed, the fallback is asked to probe again at once. If
                // primary is allowed, the current attempt is failed and a fresh one is scheduled,
                // while ensureFallback keeps DNS covered in the meantime.
                if (now >= networkRetryAt) {
                    networkRetryAt = Long.MAX_VALUE
                    fallback?.recheck()
                    if (policy.allowPrimary()) {
                        cancelRetry()
                        primary?.let { primaryFailure(it, "Network changed; reconnecting VPN") }
                        ensureFallback()
                        scheduleRetry(0L)
                    }
                }
                // A check starts only when one is wanted, none is in flight, a network exists and
                // the backoff time has passed.
                if (
                    profileCheckPending &&
                    !profileCheckRunning &&
                    network != null &&
                    now >= profileCheckAt
                ) {
                    checkProfile()
                }
            }
            // Reposts itself even while the policy is disabled. Only onDestroy removes it.
            main.postDelayed(this, 1_000L)
        }
    }
    /**
     * Refreshes the always-on flag and the notification every five seconds.
     */
    private val alwaysOnCheck = object : Runnable {
        override fun run() {
            if (policy.enabled) refreshAlwaysOn()
            main.postDelayed(this, 5_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        main.post(recoveryCheck)
        // Reading the lazy property builds the notification helper at creation, before any command
        // arrives.
        notices
        main.postDelayed(alwaysOnCheck, 5_000L)
    }

    /**
     * Decides what to protect from the intent extras, the action and saved state, then starts or
     * adjusts the tunnels. Any exception ends in the catch block, which shows an error and stops
     * the service without restart.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ProtectionDiagnostics.record(this, SERVICE_START)
        if (intent?.action == ACTION_STOP) {
            ProtectionDiagnostics.record(this, EXPLICIT_STOP)
            // Wrapped so that a failure to update saved state does not stop the shutdown.
            runCatching { SavedProtection.stop(this) }
            notices.clear()
            stopEverything()
            stopSelf()
            return START_NOT_STICKY
        }
        // Stops without restart while the user is still locked.
        if (!getSystemService(UserManager::class.java).isUserUnlocked) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            DnsVpnStatus.updateAlwaysOn(isAlwaysOn)
            // A non-null result from prepare means VPN permission is not granted. Throwing here
            // routes to the error path in the catch block.
            if (prepare(this) != null) throw IllegalStateException("VPN permission required")
            val foreground = notices.foreground(DnsVpnStatus.current.phase)
            // On API 34 and later the foreground start passes the system-exempted service type;
            // older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    ProtectionNotifications.STATUS_ID,
                    foreground,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
                )
            } else {
                startForeground(ProtectionNotifications.STATUS_ID, foreground)
            }
            val explicit = intent?.getStringExtra(EXTRA_PROFILE_TOKEN)
            // A profile marked removed leaves the service in an error state but still running and
            // sticky. Only an explicit token bypasses this.
            if (ProfileStatusCheck.removed(this) && explicit == null) {
                DnsVpnStatus.update(
                    Phase.ERROR,
                    null,
                    "Profile removed",
                    recovery = Recovery.REMOVED,
                )
                notices.sync(DnsVpnStatus.current, true, true)
                return START_STICKY
            }
            val action = intent?.action
            val explicitHost = intent?.getStringExtra(EXTRA_HOST)
            // take consumes the handoff token. If it has expired while protection is already
            // running, the command is ignored and the current protection kept.
            val explicitRequest = explicit?.let(ProtectionProfileStore::take)
            if (explicit != null && explicitRequest == null && policy.enabled) {
                ProtectionDiagnostics.record(this, HANDOFF_EXPIRED)
                return START_STICKY
            }
            // The wanted state is recomputed only for a token, an explicit host, a service that is
            // not yet running, or ACTION_ENABLE. Any other command keeps the running state and
            // only handles the primary toggles below.
            if (
                explicit != null ||
                explicitHost != null ||
                !policy.enabled ||
                action == ACTION_ENABLE
            ) {
                // Precedence is token first, then a bare host with primary disabled and no
                // profile, then the saved state.
                var desired = if (explicit != null) {
                    explicitRequest?.let { SavedProtection.State(it, true) }
                        ?: throw IllegalStateException("Configuration expired")
                } else if (explicitHost != null) {
                    SavedProtection.State(ProtectionProfileStore.Request(explicitHost, null), false)
                } else {
                    SavedProtection.load(this)
                }
                // With nothing saved there is nothing to protect, so the service shuts down.
                if (desired == null) {
                    notices.clear()
                    stopEverything()
                    stopSelf()
                    return START_NOT_STICKY
                }
                // Saved state that is switched off is revived only by ACTION_ENABLE, which also
                // persists enabled = true.
                if (!desired.enabled) {
                    if (action != ACTION_ENABLE) {
                        notices.clear()
                        stopEverything()
                        stopSelf()
                        return START_NOT_STICKY
                    }
                    desired = desired.copy(enabled = true)
                    SavedProtection.save(this, desired)
                }
                // A different configured hostname is fatal when nothing is running yet. While
                // protection is running it is ignored and the current protection kept.
                val configured = ConfiguredDeviceStore.load(this)
                if (
                    configured != null &&
                    configured.hostname != desired.request.hostname &&
                    !policy.enabled
                ) {
                    throw IllegalStateException("This installation already has a configured User Device")
                }
                if (
                    configured != null &&
                    configured.hostname != desired.request.hostname &&
                    policy.enabled
                ) {
                    return START_STICKY
                }
                // The instance is discarded; if the constructor throws for this hostname, the
                // catch block treats the start as failed.
                VpnConfiguration(desired.request.hostname)
                // Tunnels are rebuilt only when the request differs, the policy is not yet
                // running, or the command is ACTION_ENABLE. The same request arriving again keeps
                // the existing tunnels.
                val changed = request != desired.request || !policy.enabled ||
                    action == ACTION_ENABLE
                if (changed) {
                    if (explicit != null || explicitHost != null) SavedProtection.save(this, desired)
                    desired.request.device?.let { ConfiguredDeviceStore.save(this, it) }
                    // stopEverything clears `request`, so it must run before the new request is
                    // stored.
                    stopEverything()
                    request = desired.request
                    // The policy is told whether an OpenVPN profile exists, and the saved primary
                    // mode then turns primary off if needed.
                    policy.enable(desired.request.profile != null)
                    if (!desired.primaryEnabled) policy.primaryOff()
                    primaryReason = if (policy.hasProfile && !policy.primaryEnabled) {
                        "VPN turned off"
                    } else {
                        ""
                    }
                    // The fallback is established first so DNS is covered before any primary
                    // attempt begins.
                    ensureFallback()
                    if (policy.allowPrimary()) beginPrimary()
                }
            }
            // The attempt is marked canceled before ensureFallback, so a fallback report does not
            // claim the VPN is connecting. The closing reportDoh refreshes the prefix even when
            // the fallback already existed and ensureFallback returned early.
            if (action == ACTION_PRIMARY_OFF) {
                saveMode(false)
                policy.primaryOff()
                cancelRetry()
                primaryReason = "VPN turned off"
                primary?.canceled = true
                ensureFallback()
                primary?.cancel()
                reportDoh(lastDohPhase, lastDohDetail)
            } else if (action == ACTION_PRIMARY_ON) {
                // Starts a new attempt only when policy.primaryOn() returns true.
                if (policy.hasProfile) saveMode(true)
                if (policy.primaryOn()) {
                    cancelRetry()
                    primaryReason = ""
                    ensureFallback()
                    beginPrimary()
                }
            }
            notices.sync(DnsVpnStatus.current, policy.enabled)
        } catch (error: Exception) {
            ProtectionDiagnostics.record(this, START_FAILED)
            stopEverything()
            DnsVpnStatus.update(
                Phase.ERROR,
                null,
                "Couldn’t restore protection. Check VPN permission and enable it again with a current configuration.",
            )
            notices.sync(DnsVpnStatus.current, false, true)
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    /**
     * Persists the primary on/off choice for the current hostname. It does nothing when no request
     * is active.
     */
    private fun saveMode(primaryEnabled: Boolean) {
        request?.let { SavedProtection.updatePrimaryMode(this, it.hostname, primaryEnabled) }
    }

    /**
     * Runs ProfileStatusCheck on a separate thread and applies the result on the main thread. The
     * result is dropped if protection restarted since the launch, the check is no longer wanted,
     * or the stored token changed. On UNKNOWN the backoff doubles up to five minutes, so retries
     * come after 5, 10, 20, 40, 80, 160, 300, 300 seconds.
     */
    private fun checkProfile() {
        val identity = runCatching { MobileConnectionStore.load(this) }.getOrNull()
        // Without a stored identity there is nothing to check, so the pending flag is cleared.
        if (identity == null) {
            profileCheckPending = false
            return
        }
        val ownerGeneration = generation
        profileCheckRunning = true
        Thread({
            val result = runCatching { ProfileStatusCheck.check(this, identity) }
                .getOrDefault(ProfileStatusCheck.Result.UNKNOWN)
            main.post {
                if (ownerGeneration != generation) return@post
                profileCheckRunning = false
                // Pending may have been cleared while the check ran, for example when DNS became
                // healthy; the result is then unused.
                if (!profileCheckPending) return@post
                if (
                    runCatching { MobileConnectionStore.load(this)?.token }.getOrNull() !=
                    identity.token
                ) {
                    return@post
                }
                when (result) {
                    ProfileStatusCheck.Result.UNKNOWN -> {
                        profileCheckAt = SystemClock.elapsedRealtime() + profileCheckDelay
                        profileCheckDelay = minOf(300_000L, profileCheckDelay * 2)
                    }
                    ProfileStatusCheck.Result.EXISTS -> profileCheckPending = false
                    // The visible status changes only if it is already an error. Otherwise the
                    // stored flag takes effect at the next reportDoh.
                    ProfileStatusCheck.Result.AUTHORIZATION -> {
                        authorizationRequired = true
                        profileCheckPending = false
                        if (DnsVpnStatus.current.phase == Phase.ERROR) {
                            report(
                                Phase.ERROR,
                                DnsVpnStatus.current.transport,
                                "Setup authorization required",
                                Recovery.AUTHORIZATION,
                            )
                        }
                    }
                    // Protection stops only if the removal was persisted. The service itself keeps
                    // running and shows the removed state.
                    ProfileStatusCheck.Result.REMOVED -> {
                        runCatching { ProfileStatusCheck.markRemoved(this, identity) }
                            .onSuccess {
                                stopEverything()
                                DnsVpnStatus.update(
                                    Phase.ERROR,
                                    identity.hostname,
                                    "Profile removed",
                                    recovery = Recovery.REMOVED,
                                )
                                notices.sync(DnsVpnStatus.current, true, true)
                            }
                    }
                }
            }
        }, "23Protect-profile-status").start()
    }

    /**
     * Removes the pending retry, if any, so at most one is ever queued.
     */
    private fun cancelRetry() {
        retry?.let(main::removeCallbacks)
        retry = null
    }

    /**
     * Returns every field to its freshly created value and publishes STOPPED. The attempt is
     * marked canceled and unlinked before its pump is closed, so its posted callbacks see
     * themselves as stale. Tunnels close under tunnelLock so establishTunnel cannot install a pump
     * at the same moment. The engine is canceled outside the lock.
     */
    private fun stopEverything() {
        authorizationRequired = false
        lastReportedHealthy = true
        networkKey = ""
        generation++
        profileCheckPending = false
        profileCheckRunning = false
        profileCheckDelay = 5_000L
        networkRetryAt = Long.MAX_VALUE
        disconnectEpisode = false
        policy.stop()
        cancelRetry()
        val attempt = primary
        attempt?.canceled = true
        primary = null
        synchronized(tunnelLock) {
            fallback?.close()
            fallback = null
            attempt?.pump?.close()
            attempt?.pump = null
        }
        attempt?.cancel()
        request = null
        ProtectionProfileStore.clear()
        lastDohPhase = Phase.STARTING
        lastDohDetail = "Checking direct DoH"
        DnsVpnStatus.update(Phase.STOPPED, null, "Protection is off")
        MobileConnectionReporter.observe(this, DnsVpnStatus.current)
    }

    /**
     * Publishes one status to DnsVpnStatus, the connection reporter and the notification. VPN
     * addresses are listed only once a pump exists, and the fallback address only while a fallback
     * is present.
     */
    private fun report(
        phase: Phase,
        transport: Transport,
        detail: String,
        recovery: Recovery = Recovery.NONE,
    ) {
        val addresses =
            when (transport) {
                Transport.AUTHENTICATED_VPN -> primary?.takeIf { it.pump != null }
                    ?.tunnelAddresses
                    ?: emptyList()
                Transport.DIRECT_DOH -> if (fallback != null) listOf(VpnConfiguration.INTERFACE) else emptyList()
                Transport.NONE -> emptyList()
            }
        DnsVpnStatus.update(
            phase,
            request?.hostname,
            detail,
            transport,
            policy.primaryEnabled,
            policy.hasProfile,
            addresses,
            recovery,
        )
        MobileConnectionReporter.observe(this, DnsVpnStatus.current)
        notices.sync(DnsVpnStatus.current, policy.enabled)
    }

    /**
     * Always caches the phase and detail, but reports only while the fallback is carrying DNS.
     * Once a primary pump exists, the primary reports for itself. For example, with a profile and
     * primary off, an error reads "DoH fallback; VPN off. DoH unavailable…".
     */
    private fun reportDoh(phase: Phase, detail: String) {
        lastDohPhase = phase
        lastDohDetail = detail
        if (!policy.enabled || fallback == null) return
        val attempt = primary
        if (attempt?.pump != null) return
        val prefix =
            when {
                !policy.hasProfile -> "Direct DoH: "
                attempt != null && !attempt.canceled -> "DoH fallback; connecting VPN. "
                !policy.primaryEnabled -> "DoH fallback; VPN off. "
                primaryReason.isNotEmpty() -> "DoH fallback; $primaryReason. "
                else -> "DoH fallback. "
            }
        // Chooses the recovery hint for an error: SERVICE when a network exists but DoH failed,
        // CAPTIVE_WIFI when Wi-Fi needs sign-in, and NETWORK otherwise.
        val recovery = if (phase == Phase.ERROR) {
            val client = request?.hostname?.let { hostname ->
                DohClient(
                    getSystemService(ConnectivityManager::class.java),
                    VpnConfiguration(hostname),
                )
            }
            when {
                client?.network() != null -> Recovery.SERVICE
                client?.hasCaptiveWifi() == true -> Recovery.CAPTIVE_WIFI
                else -> Recovery.NETWORK
            }
        } else {
            Recovery.NONE
        }
        // The first error after a healthy state opens a disconnect episode and makes a profile
        // check due at once with the backoff reset.
        if (
            phase == Phase.ERROR &&
            lastReportedHealthy &&
            !disconnectEpisode
        ) {
            disconnectEpisode = true
            profileCheckPending = true
            profileCheckAt = 0L
            profileCheckDelay = 5_000L
        }
        // A healthy fallback ends the episode only when primary is not allowed. Otherwise the
        // episode lasts until the VPN DNS is verified.
        if (!policy.allowPrimary() && phase in listOf(Phase.ACTIVE, Phase.READY)) {
            disconnectEpisode = false
            profileCheckPending = false
        }
        val previous = DnsVpnStatus.current
        if (phase == Phase.ERROR && previous.phase != phase) {
            ProtectionDiagnostics.record(this, DNS_UNAVAILABLE)
        }
        // Diagnostics record only the transition into an error or into captive Wi-Fi, not every
        // repeat.
        if (
            recovery == Recovery.CAPTIVE_WIFI &&
            previous.recovery != recovery
        ) {
            ProtectionDiagnostics.record(this, WIFI_SIGN_IN_REQUIRED)
        }
        lastReportedHealthy = phase == Phase.ACTIVE || phase == Phase.READY
        report(
            phase,
            Transport.DIRECT_DOH,
            prefix + detail,
            if (authorizationRequired && recovery == Recovery.SERVICE) {
                Recovery.AUTHORIZATION
            } else {
                recovery
            },
        )
    }

    /**
     * Does nothing when protection is off, permission is missing or a fallback already exists. The
     * tunnel routes only its DNS server address and one /24. allowFamily(AF_INET6) lets IPv6
     * traffic use the normal network, since the tunnel has no IPv6 address.
     */
    private fun ensureFallback() {
        if (!policy.enabled || prepare(this) != null) return
        synchronized(tunnelLock) {
            if (fallback != null) return
            try {
                val configuration = VpnConfiguration(request!!.hostname)
                val established = newTunnelBuilder()
                    .setMtu(VpnConfiguration.MTU)
                    .addAddress(VpnConfiguration.INTERFACE, 32)
                    .addRoute(VpnConfiguration.RESOLVER, 32)
                    .addRoute(VpnConfiguration.TUNNELED_WEB_NETWORK, VpnConfiguration.TUNNELED_WEB_PREFIX)
                    .addDnsServer(VpnConfiguration.RESOLVER)
                    .allowFamily(OsConstants.AF_INET6)
                    .setBlocking(false)
                    .setConfigureIntent(openApp())
                    .setMetered(false)
                    .establish()
                    ?: throw IOException("VPN consent unavailable")
                // Any primary pump is closed when the fallback takes over, so only one path
                // carries DNS.
                primary?.pump?.close()
                primary?.pump = null
                fallback = TunnelRuntime(configuration, established).also(TunnelRuntime::start)
                reportDoh(Phase.STARTING, "Checking direct DoH")
            } catch (error: Exception) {
                report(
                    Phase.ERROR,
                    Transport.NONE,
                    "DoH fallback unavailable. Restore VPN permission or enable protection again.",
                    if (prepare(this) != null) Recovery.PERMISSION else Recovery.SERVICE,
                )
                main.postDelayed(
                    {
                        if (policy.enabled && primary?.pump == null) ensureFallback()
                    },
                    5_000L,
                )
            }
        }
    }

    /**
     * Shared base for both tunnels. It excludes one fixed package, and if that package is not
     * installed the exception is swallowed.
     */
    private fun newTunnelBuilder() = Builder().setSession("23Protect").apply {
        try {
            addDisallowedApplication("com.google.android.projection.gearhead")
        } catch (_: PackageManager.NameNotFoundException) {
            // Android Auto is absent on this device.
        }
    }

    /**
     * Starts at most one attempt. A profile that fails validation, or an engine that cannot be
     * created, goes through primaryFailure with a null attempt, so the policy still decides on a
     * retry.
     */
    private fun beginPrimary() {
        if (!policy.allowPrimary() || primary != null) return
        val profile = request?.profile ?: return
        val validated = runCatching { OpenVpnDnsProfile.validate(profile) }.getOrElse {
            primaryFailure(null, "VPN profile unsupported")
            return
        }
        val attempt = runCatching { PrimaryAttempt(validated) }.getOrElse {
            primaryFailure(null, "VPN engine unavailable")
            return
        }
        // The attempt is published before start so its callbacks pass current(), and reportDoh
        // switches the prefix to "connecting VPN".
        primary = attempt
        reportDoh(lastDohPhase, lastDohDetail)
        attempt.start()
    }

    /**
     * Ignores stale attempts. A null attempt means the failure happened before an attempt existed.
     * DNS is moved back to the fallback before the engine is canceled, so there is no gap. A null
     * delay from the policy means no retry. If the failed attempt is still in `primary` when the
     * retry fires, the retry waits in one-second steps.
     */
    private fun primaryFailure(attempt: PrimaryAttempt?, reason: String) {
        if (!policy.enabled || attempt != null && primary !== attempt) return
        attempt?.canceled = true
        primaryReason = reason
        if (
            policy.path == DnsFailoverPolicy.Path.VPN ||
            policy.path == DnsFailoverPolicy.Path.VERIFYING_VPN ||
            !disconnectEpisode
        ) {
            disconnectEpisode = true
            profileCheckPending = true
            profileCheckAt = 0L
            profileCheckDelay = 5_000L
        }
        val delay = policy.primaryFailed()
        ensureFallback()
        attempt?.cancel()
        reportDoh(lastDohPhase, lastDohDetail)
        cancelRetry()
        if (delay != null) {
            val next = Runnable {
                retry = null
                if (primary?.canceled == true) scheduleRetry(1_000L) else beginPrimary()
            }
            main.postDelayed(next, delay)
            retry = next
        }
    }

    /**
     * Waits, in one-second polls, until the previous attempt's thread has cleared `primary`, then
     * begins a new attempt.
     */
    private fun scheduleRetry(delay: Long) {
        if (!policy.allowPrimary()) return
        cancelRetry()
        val next = Runnable {
            retry = null
            if (primary == null) beginPrimary() else scheduleRetry(1_000L)
        }
        main.postDelayed(next, delay)
        retry = next
    }

    /**
     * Immutable intent that opens MainActivity from the VPN system settings.
     */
    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun refreshAlwaysOn() {
        DnsVpnStatus.updateAlwaysOn(isAlwaysOn)
        notices.sync(DnsVpnStatus.current, policy.enabled)
    }

    /**
     * May be called off the main thread, so it reposts itself there. After the teardown it tells
     * the policy the permission was revoked and leaves a permanent error until permission is
     * restored.
     */
    override fun onRevoke() {
        if (Looper.myLooper() != main.looper) {
            main.post(::onRevoke)
            return
        }
        ProtectionDiagnostics.record(this, PERMISSION_REVOKED)
        DnsVpnStatus.updateAlwaysOn(isAlwaysOn)
        stopEverything()
        policy.permissionRevoked()
        DnsVpnStatus.update(
            Phase.ERROR,
            null,
            "Protection permission revoked. Restore permission to enable protection.",
            recovery = Recovery.PERMISSION,
        )
        notices.sync(DnsVpnStatus.current, false, true)
        stopSelf()
    }

    /**
     * An error status is captured before stopEverything overwrites it with STOPPED, then
     * re-applied so it stays visible after the service is gone.
     */
    override fun onDestroy() {
        main.removeCallbacks(recoveryCheck)
        main.removeCallbacks(alwaysOnCheck)
        ProtectionDiagnostics.record(this, SERVICE_DESTROYED)
        val terminal = DnsVpnStatus.current.takeIf { it.phase == Phase.ERROR }
        stopEverything()
        if (terminal != null) {
            DnsVpnStatus.update(terminal.phase, terminal.hostname, terminal.detail, recovery = terminal.recovery)
            notices.sync(DnsVpnStatus.current, false, true)
        } else {
            notices.clear()
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Guards swapping `fallback`, a pump, and the underlying-network setting between the main
     * thread, the fallback loop and the engine callbacks.
     */
    private val tunnelLock = Any()

    /**
     * One native OpenVPN connection. The engine describes the tunnel through reset, add and
     * establish callbacks, and each callback refuses once the attempt is canceled or replaced. The
     * collected addresses and resolvers are used only by establishTunnel.
     */
    private inner class PrimaryAttempt(private val profile: String) : NativeOpenVpn.Callback {
        @Volatile var canceled = false
        @Volatile var pump: PrimaryDnsPump? = null
        @Volatile var tunnelAddresses: List<String> = emptyList()
        private val addresses = mutableListOf<String>()
        private val resolvers = mutableListOf<String>()
        private var mtu = 1_500
        private val engine = NativeOpenVpn(this)

        // connect blocks on its own thread until the engine finishes; an exception is treated as
        // result 3, which takes the generic retry message. Afterwards the pump is closed and
        // `primary` cleared. A retry is scheduled only if primaryFailure did not already leave one
        // pending.
        fun start() {
            Thread({
                val result = runCatching { engine.connect(profile) }.getOrDefault(3)
                main.post {
                    if (primary !== this) return@post
                    if (!canceled) {
                        primaryFailure(
                            this,
                            if (result == 2) "VPN needs additional credentials" else
                                "VPN unavailable; retrying",
                        )
                    }
                    synchronized(tunnelLock) {
                        pump?.close()
                        pump = null
                    }
                    primary = null
                    if (policy.allowPrimary() && retry == null) scheduleRetry(0L)
                }
            }, "23Protect-OpenVPN").start()
        }

        fun cancel() {
            canceled = true
            engine.cancel()
        }

        private fun current(): Boolean = !canceled && primary === this

        // The engine starts a fresh tunnel description, so earlier values are dropped.
        override fun resetTunnel(): Boolean {
            if (!current()) return false
            addresses.clear()
            resolvers.clear()
            mtu = 1_500
            return true
        }

        // Keeps at most eight addresses. Parsing throws on anything that is not a numeric address,
        // so that value is not added.
        override fun addTunnelAddress(address: String): Boolean {
            if (!current() || addresses.size >= 8) return false
            InetAddresses.parseNumericAddress(address)
            addresses += address
            return true
        }

        // Keeps at most sixteen resolvers and ignores duplicates.
        override fun addTunnelDns(address: String): Boolean {
            if (!current() || resolvers.size >= 16) return false
            InetAddresses.parseNumericAddress(address)
            if (address !in resolvers) resolvers += address
            return true
        }

        // Stores the clamped value even for a stale attempt: 9000 becomes 1500 and 576 becomes
        // 1280.
        override fun setTunnelMtu(mtu: Int): Boolean {
            this.mtu = mtu.coerceIn(1_280, 1_500)
            return current()
        }

        // Returns the engine's end of a new packet channel, or -1 on any failure. A resolver is
        // kept only when a tunnel address has the same family; for example, an IPv6 resolver with
        // only IPv4 tunnel addresses is dropped. Routes cover only the resolvers plus one /24. On
        // any failure, every descriptor opened here is closed.
        override fun establishTunnel(): Int = synchronized(tunnelLock) {
            if (!current()) return@synchronized -1
            if (addresses.isEmpty() || resolvers.isEmpty()) return@synchronized -1
            var tunnel: ParcelFileDescriptor? = null
            var channel: ParcelFileDescriptor? = null
            var protectedChannel = -1
            try {
                val addressBytes = addresses.map { InetAddresses.parseNumericAddress(it).address }
                // Keep only resolvers whose address family matches a tunnel address.
                val matchingResolvers = resolvers.filter { candidate ->
                    val resolverBytes = InetAddresses.parseNumericAddress(candidate).address
                    addressBytes.any { it.size == resolverBytes.size }
                }
                val resolverBytes = matchingResolvers.map {
                    InetAddresses.parseNumericAddress(it).address
                }
                if (resolverBytes.isEmpty()) return@synchronized -1
                setUnderlyingNetworks(null)
                val builder = newTunnelBuilder()
                    .setMtu(mtu)
                    .setBlocking(false)
                    .setConfigureIntent(openApp())
                    .setMetered(false)
                    .allowFamily(OsConstants.AF_INET)
                    .allowFamily(OsConstants.AF_INET6)
                for (address in addresses) {
                    val bytes = InetAddresses.parseNumericAddress(address).address
                    builder.addAddress(address, if (bytes.size == 4) 32 else 128)
                }
                for (resolver in matchingResolvers) {
                    val bytes = InetAddresses.parseNumericAddress(resolver).address
                    builder.addDnsServer(resolver)
                    builder.addRoute(resolver, if (bytes.size == 4) 32 else 128)
                }
                builder.addRoute(VpnConfiguration.TUNNELED_WEB_NETWORK, VpnConfiguration.TUNNELED_WEB_PREFIX)
                // The engine returns two descriptors: the first stays with the pump, and the
                // second goes back to the engine.
                val descriptors = engine.newPacketChannel()
                channel = ParcelFileDescriptor.adoptFd(descriptors[0])
                protectedChannel = descriptors[1]
                tunnel = builder.establish() ?: throw IOException("VPN consent unavailable")
                pump = PrimaryDnsPump(
                    tunnel,
                    channel,
                    addressBytes,
                    resolverBytes,
                    {
                        main.post {
                            if (!current()) return@post
                            if (!policy.primaryVerified() && policy.path != DnsFailoverPolicy.Path.VPN) return@post
                            disconnectEpisode = false
                            profileCheckPending = false
                            report(Phase.ACTIVE, Transport.AUTHENTICATED_VPN, "Authenticated DNS VPN active; DNS verified")
                        }
                    },
                    {
                        main.post { if (current()) primaryFailure(this, "VPN DNS unavailable; retrying") }
                    },
                )
                tunnelAddresses = addresses.toList()
                // The new interface takes over, so the fallback is closed before the pump starts.
                fallback?.close()
                fallback = null
                pump!!.start()
                // The STARTING report appears only if the policy accepts that the tunnel is
                // established.
                main.post {
                    if (current() && policy.primaryEstablished()) {
                        report(Phase.STARTING, Transport.AUTHENTICATED_VPN, "VPN authenticated; checking DNS")
                    }
                }
            } catch (_: Exception) {
                tunnel?.close()
                channel?.close()
                if (protectedChannel >= 0) {
                    runCatching { ParcelFileDescriptor.adoptFd(protectedChannel).close() }
                }
                protectedChannel = -1
            }
            return@synchronized protectedChannel
        }

        // Treated as a failure only once a pump exists; a teardown before establishment is left to
        // the connect result.
        override fun teardownTunnel() {
            main.post {
                if (current() && pump != null) {
                    primaryFailure(this, "VPN disconnected; retrying")
                }
            }
        }

        // Lets the engine's own sockets bypass the VPN, but only while the attempt is current.
        override fun protectSocket(fd: Int): Boolean = current() && protect(fd)

        // CONNECTED asks the pump to verify DNS. An error flag or any listed name fails the
        // attempt, with a separate message for AUTH_FAILED. Other names are ignored.
        override fun onCoreEvent(name: String, error: Boolean) {
            main.post {
                if (!current()) return@post
                when {
                    name == "CONNECTED" -> pump?.checkDns()
                    error ||
                        name in setOf(
                            "DISCONNECTED",
                            "RECONNECTING",
                            "PAUSE",
                            "AUTH_FAILED",
                            "CONNECTION_TIMEOUT",
                        ) -> primaryFailure(
                        this,
                        if (name == "AUTH_FAILED") "VPN authentication failed" else "VPN unavailable; retrying",
                    )
                }
            }
        }
    }

    /**
     * The fallback tunnel. One loop thread reads packets, and DnsTunnel turns them into reply
     * writes and DoH queries. Queries run on the pool, and their results return through
     * `completed` to be fed back to DnsTunnel on the loop thread. Probes and answers both set the
     * health status.
     */
    private inner class TunnelRuntime(
        val config: VpnConfiguration,
        private val descriptor: ParcelFileDescriptor,
    ) {
        private val client = DohClient(getSystemService(ConnectivityManager::class.java), config, ::protect)
        /**
         * Four workers and a queue of 32, so a 37th query in flight is rejected and immediately
         * completed as a failure.
         */
        private val pool = ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS, ArrayBlockingQueue(32))
        private val completed = ConcurrentLinkedQueue<Completion>()
        private val engine = DnsTunnel()
        /**
         * Loop-thread state: next probe time, last network check, whether a probe is in flight,
         * and whether any real query has succeeded.
         */
        private var nextProbe = 0L
        private var lastNetworkCheck = -1_000L
        private var probePending = false
        private var forwarded = false
        @Volatile private var running = true
        @Volatile private var recheckRequested = false

        private val thread = Thread({ loop() }, "23Protect-DNS")

        fun recheck() { recheckRequested = true }

        fun start() { thread.start() }

        /**
         * Posted to the main thread and dropped if this runtime has been replaced or closed.
         */
        private fun status(phase: Phase, detail: String) = main.post {
            if (fallback === this && running) reportDoh(phase, detail)
        }

        /**
         * The network last passed to setUnderlyingNetworks; a change triggers a new probe.
         */
        private var underlying: Network? = null

        /**
         * A query still waiting in the queue ten seconds after submission gets a null answer
         * without a network call. Results that arrive after close are discarded.
         */
        private fun submit(id: Long?, query: ByteArray, now: Long) {
            try {
                pool.execute {
                    val responded = if (
                        !running ||
                        SystemClock.elapsedRealtime() - now >= 10_000L
                    ) {
                        null
                    } else {
                        runCatching { client.exchange(query) }.getOrNull()
                    }
                    if (running) completed.add(Completion(id, responded))
                }
            } catch (_: RejectedExecutionException) {
                completed.add(Completion(id, null))
            }
        }

        private fun dispatch(actions: List<DnsTunnel.Action>, output: FileOutputStream) {
            for (action in actions) when (action) {
                is DnsTunnel.Action.Write -> output.write(action.packet)
                is DnsTunnel.Action.Query -> submit(action.id, action.message, SystemClock.elapsedRealtime())
            }
        }

        /**
         * Each pass handles a requested recheck, checks the network once a second, starts a due
         * probe, drains completions, ticks the engine, then waits up to 100 ms for a packet.
         */
        private fun loop() {
            try {
                val input = FileInputStream(descriptor.fileDescriptor)
                val output = FileOutputStream(descriptor.fileDescriptor)
                val pollFd = StructPollfd().apply {
                    fd = descriptor.fileDescriptor
                    events = OsConstants.POLLIN.toShort()
                }
                val packet = ByteArray(65_535)
                while (running) {
                    val now = SystemClock.elapsedRealtime()
                    if (recheckRequested) {
                        recheckRequested = false
                        nextProbe = 0L
                    }
                    // lastNetworkCheck starts at -1000, so the first pass checks at once: at now =
                    // 0 the difference is exactly 1000.
                    if (now - lastNetworkCheck >= 1_000L) {
                        lastNetworkCheck = now
                        val current = client.network()
                        if (current != underlying) {
                            underlying = current
                            synchronized(tunnelLock) {
                                if (running && fallback === this) {
                                    // Set only while this runtime is still the active fallback; an
                                    // empty array is passed when there is no network.
                                    setUnderlyingNetworks(current?.let { arrayOf(it) } ?: emptyArray())
                                }
                            }
                            nextProbe = 0L
                            status(Phase.STARTING, "Network changed; checking DoH")
                        }
                        if (current == null) {
                            status(Phase.ERROR, "No connection. DNS requests are blocked until DoH returns.")
                        }
                    }
                    // Only one probe is in flight at a time, and the next one is scheduled 30
                    // seconds out.
                    if (!probePending && now >= nextProbe) {
                        probePending = true
                        nextProbe = now + 30_000L
                        submit(null, DnsMessage.probe(), now)
                    }
                    while (true) {
                        val completion = completed.poll() ?: break
                        if (completion.id == null) probePending = false
                        // Any completion, probe or real query, updates health. forwarded becomes
                        // true after the first good real answer and stays true, which selects
                        // ACTIVE over READY.
                        val ready = completion.bytes?.let(DnsMessage::resolverHealthy) == true
                        if (ready) {
                            if (completion.id != null) forwarded = true
                            status(
                                if (forwarded) Phase.ACTIVE else Phase.READY,
                                if (forwarded) "DNS protection active; DoH verified" else "DNS VPN ready; DoH verified",
                            )
                        } else {
                            // A failure pulls the next probe forward, for example from now + 30 s
                            // to now + 5 s; a sooner time is kept.
                            nextProbe = minOf(nextProbe, now + 5_000L)
                            status(Phase.ERROR, "DoH unavailable. DNS requests are blocked; retrying automatically.")
                        }
                        // Real answers, including failures, are handed to the engine, which
                        // produces the reply packets.
                        if (completion.id != null) dispatch(engine.onAnswer(completion.id, completion.bytes, now), output)
                    }
                    dispatch(engine.tick(now), output)
                    if (Os.poll(arrayOf(pollFd), 100) > 0 &&
                        pollFd.revents.toInt() and OsConstants.POLLIN != 0
                    ) {
                        try {
                            val length = input.read(packet)
                            if (length < 0) throw IOException("Tunnel closed")
                            // copyOf gives the engine its own array, because `packet` is reused on
                            // every read.
                            if (length > 0) dispatch(engine.onPacket(packet.copyOf(length), now), output)
                        } catch (error: IOException) {
                            // EAGAIN from the non-blocking descriptor is ignored; any other read
                            // error ends the loop.
                            if ((error.cause as? ErrnoException)?.errno != OsConstants.EAGAIN) throw error
                        }
                    }
                }
            } catch (_: Exception) {
                // If this runtime is still active when the loop dies, it is closed and reported,
                // and rebuilt after five seconds unless a primary pump is running. After close()
                // the running check makes this a no-op.
                main.post {
                    if (fallback === this && running) {
                        close()
                        fallback = null
                        report(Phase.ERROR, Transport.NONE, "DNS fallback stopped; retrying.")
                        main.postDelayed({
                            if (policy.enabled && primary?.pump == null) ensureFallback()
                        }, 5_000L)
                    }
                }
            }
        }

        /**
         * running is cleared first so workers and pending status posts drop their results. Closing
         * the descriptor ends any reads.
         */
        fun close() {
            running = false
            runCatching { descriptor.close() }
            thread.interrupt()
            pool.shutdownNow()
            client.close()
            completed.clear()
        }
    }

    /**
     * Intent action names and extra keys sent to this service.
     */
    companion object {
        const val ACTION_ENABLE = "com.quarilia.protect.ENABLE_PROTECTION"
        const val ACTION_PRIMARY_OFF = "com.quarilia.protect.PRIMARY_OFF"
        const val ACTION_PRIMARY_ON = "com.quarilia.protect.PRIMARY_ON"
        const val ACTION_REFRESH_STATUS = "com.quarilia.protect.REFRESH_STATUS"
        const val ACTION_RESTORE = "com.quarilia.protect.RESTORE_PROTECTION"
        const val ACTION_STOP = "com.quarilia.protect.STOP_DNS"
        const val EXTRA_HOST = "dohHost"
        const val EXTRA_PROFILE_TOKEN = "profileToken"
    }
}
