/*
 * Keeps the sign-in, passkey, customer home, device listing and protection setup state that a
 * screen reads, and runs every backend and storage call it starts on one background thread. Each
 * operation sets busy, clears messages, starts work on the worker, then posts the result back to
 * the main looper, where it updates state and calls listener. While busy is set, most public calls
 * return without doing anything, so a second tap is dropped rather than queued. Setup work ends in
 * a Request held in preparedProtection, which the caller collects once with
 * takePreparedProtection. When a configured device is stored, configurationLocked blocks further
 * setup, and after close the closed flag turns every pending post into a no-op.
 */
package com.quarilia.protect.android

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.quarilia.protect.android.ProtectionProfileStore.Request
import com.quarilia.protect.auth.PortalLoginProtocol
import com.quarilia.protect.devices.PortalDeviceProtocol.Device
import com.quarilia.protect.devices.PortalDeviceProtocol.Listing
import java.io.IOException
import java.util.concurrent.Executors

/**
 * The session defaults to a PortalSession built from the same context; passing another
 * PortalGateway changes where every backend call below goes.
 */
internal class AuthController(
    private val appContext: Context,
    private val session: PortalGateway = PortalSession(appContext),
) {
    /**
     * A single thread runs background tasks one at a time in the order they were submitted, so a
     * later task such as a session clear runs after earlier queued work.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Background results are posted here so state updates and listener calls happen on the main
     * looper.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Takes no arguments; the listener re-reads the public properties after each change.
     */
    var listener: (() -> Unit)? = null
    /**
     * Becomes true only when authenticate finishes with the CUSTOMER outcome; it is cleared on
     * session expiry and on sign-out.
     */
    var signedIn = false
        private set
    /**
     * Stays true from the start of an operation until its result is posted; passkey flows keep it
     * true until they finish or are cancelled.
     */
    var busy = false
        private set
    var customerHome: CustomerHome? = null
        private set
    /**
     * An empty string means the last customer-home request did not fail.
     */
    var customerHomeError = ""
        private set
    var configuredDevice: ConfiguredDeviceStore.Device? = null
        private set
    /**
     * This is the one-time prompt, cleared by dismissal or a new sign-in, while canSetupPasskey
     * stays true until a passkey is saved or authentication runs again.
     */
    var offerPasskeySetup = false
        private set
    var canSetupPasskey = false
        private set
    var passkeySetupNeedsPassword = false
        private set
    var setupNotice: SetupNotice? = null
        private set
    var username = ""
        private set
    /**
     * An empty string means there is nothing to show.
     */
    var message = ""
        private set
    var devices: Listing? = null
        private set
    /**
     * True when a configured device is stored, or when stored state could not be read.
     */
    var configurationLocked = false
        private set

    /**
     * Cached VPN profile text keyed by VPN id; it is cleared when devices reload, on expiry, on
     * sign-out and after a VPN replacement.
     */
    private val vpnConfigs = mutableMapOf<String, String>()
    /**
     * Keyed by Device equality, so a selection applies only while an equal Device object is in the
     * listing.
     */
    private val vpnSelections = mutableMapOf<Device, String>()
    private var passkeyPending = false
    /**
     * The attempt counters go up on every begin and cancel, so a late result is dropped: begin
     * makes it 1, cancel makes it 2, and the post for attempt 1 is ignored.
     */
    private var passkeyAttempt = 0
    private var passkeySetupPending = false
    private var passkeySetupAttempt = 0
    /**
     * A Request ready to hand to the caller; it is replaced on each successful setup and cleared
     * on reload, expiry and sign-out.
     */
    private var preparedProtection: Request? = null
    /**
     * The device whose assigned VPN may be replaced; it is set by the replacement notice paths and
     * used by replaceAssignedVpn.
     */
    private var replacementTarget: ConfiguredDeviceStore.Device? = null
    /**
     * Once set, posted results return without touching state.
     */
    private var closed = false

    /**
     * Reads stored state on the constructing thread; the sign-in record is refreshed in the
     * background only when a sign-in was already recorded.
     */
    init {
        refreshConfiguredDevice()
        if (SignInHistory.hasSignedIn(appContext)) worker.execute {
            runCatching { SignInHistory.record(appContext) }
        }
    }

    /**
     * Reads storage on every access.
     */
    val hasSignedInBefore get() = SignInHistory.hasSignedIn(appContext)
    fun dismissSetupNotice() { setupNotice = null }
    fun refreshConfiguredDevice() {
        try {
            // When no configured device is stored, one is built from the saved protection request,
            // using the request's device or a "This device" entry with an empty policy and the
            // request hostname, and is saved so the next load finds it directly.
            configuredDevice = ConfiguredDeviceStore.load(appContext)
                ?: SavedProtection.load(appContext)?.request?.let { request ->
                    (request.device ?: ConfiguredDeviceStore.Device("This device", "", request.hostname))
                        .also { ConfiguredDeviceStore.save(appContext, it) }
                }
            // Any known device locks configuration.
            configurationLocked = configuredDevice != null
            // The listing is dropped so no setup can be started from it.
            if (configurationLocked) devices = null
        } catch (e: Exception) {
            // Fail closed when persisted state cannot be verified.
            configurationLocked = true
            // The listener is not called here; the calling methods call it.
            message = "Saved device configuration is unavailable. Check system protection settings or clear app storage to reconfigure."
        }
    }

    /**
     * By default the currently selected member is reloaded, or null when no home has been loaded
     * yet.
     */
    fun loadCustomerHome(memberId: Long? = customerHome?.selectedMemberId) {
        if (closed || busy || !signedIn) return
        customerHomeWork(null, memberId)
    }

    fun changeCustomerHome(action: CustomerHomeAction) {
        if (closed || busy || !signedIn) return
        val home = customerHome ?: return
        // An action is sent only if it would change the loaded state. For example,
        // Filtering(enable=true) is dropped when filtering is already enabled, and a null
        // filteringEnabled blocks it. Enabling OnDemand needs every requested policy id in
        // onDemandPolicies, and an empty id list passes because all on an empty list is true.
        val allowed = when (action) {
            is CustomerHomeAction.Filtering -> home.canToggleFiltering && home.filteringEnabled != null && action.enable != home.filteringEnabled
            is CustomerHomeAction.Internet -> home.canChangeInternet && home.policies.any { it.id == action.policyId && it.blocked != action.block }
            is CustomerHomeAction.Window -> home.schedules.any { it.preset == action.preset && it.paused == action.enable }
            is CustomerHomeAction.OnDemand -> home.onDemand.any { it.preset == action.preset && it.enabled != action.enable } &&
                (!action.enable || action.policyIds.all { id -> home.onDemandPolicies?.any { it.id == id } == true })
            is CustomerHomeAction.AwardCredit -> home.creditsVisible && !home.creditsUnavailable &&
                action.memberId == home.selectedMemberId && home.creditTypes.any { it.id == action.typeId }
        }
        // An action that is not allowed is ignored with no message.
        if (allowed) customerHomeWork(action, home.selectedMemberId)
    }

    /**
     * This is the shared path for loading and changing the customer home; both calls return a
     * CustomerHome that replaces the current one.
     */
    private fun customerHomeWork(action: CustomerHomeAction?, memberId: Long?) {
        busy = true
        customerHomeError = ""
        listener?.invoke()
        worker.execute {
            val result = runCatching {
                if (action == null) session.customerHome(memberId)
                else session.customerHomeAction(action, memberId)
            }
            main.post {
                // After close, the result is discarded without touching state.
                if (closed) return@post
                busy = false
                result
                    .onSuccess { customerHome = it
                        // All notifications are joined into one notice, separated by blank lines.
                        if (it.notifications.isNotEmpty()) setupNotice = SetupNotice(
                            title = "My 23Protect",
                            message = it.notifications.joinToString("\n\n") { row -> row.message },
                            acknowledgeOnly = true,
                        )
                    }
                    .onFailure { error ->
                        when (error) {
                            is PortalSession.SessionExpired -> {
                                // An expired session signs out locally and clears only the home
                                // data here; the message tells the user to sign in.
                                signedIn = false
                                customerHome = null
                                message = "Your session expired. Sign in again."
                            }
                            else -> {
                                // The server's CustomerHomeUnavailable text is used when present;
                                // otherwise a generic text. The last loaded customerHome is kept
                                // either way.
                                customerHomeError = (error as? PortalSession.CustomerHomeUnavailable)?.message
                                    ?: "My 23Protect could not be refreshed. Your last loaded data is shown. Try again."
                                // Only a failed action gets a notice, because a failed load shows
                                // just customerHomeError.
                                if (action != null) setupNotice = SetupNotice(
                                    title = "Change not confirmed",
                                    message = customerHomeError,
                                    acknowledgeOnly = true,
                                )
                            }
                        }
                    }
                listener?.invoke()
            }
        }
    }

    /**
     * Returns the Request and clears it, so a second call returns null.
     */
    fun takePreparedProtection(): Request? = preparedProtection.also { preparedProtection = null }

    /**
     * A device with exactly one VPN selects it automatically. Otherwise the stored choice counts
     * only while the device still lists it: vpnIds [a] gives a, while [a, b] with choice c gives
     * null.
     */
    fun selectedVpn(device: Device): String? = device.vpnIds.singleOrNull() ?: vpnSelections[device]
        ?.takeIf { device.vpnIds.contains(it) }

    fun selectVpn(device: Device, id: String) {
        // A choice is ignored unless the device is in the current listing and owns that VPN id.
        if (configurationLocked || busy || !signedIn || devices?.devices?.contains(device) != true || !device.vpnIds.contains(id)) return
        vpnSelections[device] = id
    }

    /**
     * Reloads stored state first so the lock check reflects what is stored right now.
     */
    fun setupProtection(device: Device) {
        refreshConfiguredDevice()
        if (configurationLocked || busy || !signedIn || devices?.devices?.contains(device) != true) return
        // A pending replacement stored for this username takes priority and shows the resume
        // notice instead of starting a new setup.
        PendingVpnReplacement.load(appContext, username)?.let {
            replacementTarget = it
            setupNotice = replacementNotice(true)
            listener?.invoke()
            return
        }
        // Only the first hostname is used; a device with no hostnames is ignored without a
        // message.
        val hostname = device.hostnames.firstOrNull() ?: return
        val vpnId = selectedVpn(device)
        // A device that has VPNs needs one chosen; when VPN types are known, the user is asked to
        // pick a device type instead.
        if (device.vpnIds.isNotEmpty() && vpnId == null) {
            showMessage(
                if (device.vpnTypes.isNotEmpty()) "Choose Android Phone or Android Tablet before setting up protection."
                else "Select a VPN before setting up protection.",
            )
            return
        }
        // The VPN name and type are looked up by the chosen id and are null when no VPN is chosen.
        val configured = ConfiguredDeviceStore.Device(
            device.name,
            device.policy,
            hostname,
            vpnId,
            vpnId?.let { device.vpnNames[it] },
            vpnId?.let { device.vpnTypes[it] },
        )
        // The VPN path hands off to prepareProtection, which checks its own guards again;
        // otherwise the device is enrolled with no VPN id and no profile.
        if (vpnId != null) prepareProtection(vpnId, hostname, configured) else deviceWork(
            failureMessage = "Couldn’t set up protection. Please try again.",
        ) {
            // A failed policy fetch is swallowed and does not stop setup.
            runCatching { session.devicePolicy(hostname) }
            MobileConnectionReporter.enroll(appContext, session, hostname, null, null);
            {
                // The returned lambda runs on the main thread only after every step above has
                // succeeded.
                preparedProtection = Request(hostname, null, configured)
            }
        }
    }

    /**
     * With no device given, the resulting Request carries a null device and no replacement can be
     * offered.
     */
    fun prepareProtection(id: String, host: String, device: ConfiguredDeviceStore.Device? = null) {
        // Some listed device must own both the VPN id and the hostname.
        if (configurationLocked || busy || !signedIn || devices?.devices?.any { id in it.vpnIds && host in it.hostnames } != true) return
        // The cache is read on the main thread before the work starts, so the worker never reads
        // the map, and a cached profile skips the download.
        val cachedProfile = vpnConfigs[id]
        deviceWork(
            failureMessage = "Couldn’t set up protection. Please try again.",
            replacement = device,
        ) {
            runCatching { session.devicePolicy(host) }
            // Only a cache miss downloads the profile from the server.
            val profile = cachedProfile ?: session.vpnConfiguration(id)
            // A MobileEnrollmentFailure thrown here lets deviceWork offer to replace the VPN when
            // the failure allows it and a device was given.
            MobileConnectionReporter.enroll(appContext, session, host, id, profile);
            {
                // The cache is written on the main thread, inside the success lambda.
                vpnConfigs[id] = profile
                preparedProtection = Request(host, profile, device)
            }
        }
    }

    /**
     * resume=true changes the title and adds the retry sentence; replaceVpn is set in
     * both cases.
     */
    private fun replacementNotice(resume: Boolean) = SetupNotice(
        title = if (resume) "Resume VPN replacement" else "Replace assigned VPN?",
        message = "Replace this VPN and set it up on this phone? Any phone using the old " +
            "VPN configuration will lose access. The VPN name, policy, and activity history are kept." +
            if (resume) " The previous attempt could not finish. Retry to resume the same replacement." else "",
        replaceVpn = true,
    )

    /**
     * Needs a target set by a replacement notice, and that target must already have a VPN id.
     */
    fun replaceAssignedVpn() {
        val target = replacementTarget ?: return
        val oldId = target.vpnId ?: return
        if (busy || !signedIn || configurationLocked) return
        // replacing=true makes any failure show the resume notice again for the same target.
        deviceWork("VPN replacement could not finish. Please retry.", target, replacing = true) {
            // The pending replacement is stored before the server call, so if the process stops
            // partway, setup or listing finds it later and offers to resume.
            PendingVpnReplacement.save(appContext, username, target)
            val replacement = session.replaceVpn(target.hostname, oldId)
            // Keeps the hostname, name, policy and VPN type of the target, and swaps in the new
            // VPN id and name.
            val device = target.copy(vpnId = replacement.vpnId, vpnName = replacement.vpnName)
            // A null id from the server throws here, and deviceWork treats it as a failed
            // replacement.
            val id = checkNotNull(device.vpnId)
            val profile = session.vpnConfiguration(id)
            MobileConnectionReporter.enroll(appContext, session, target.hostname, id, profile)
            // Cleared only after enrollment succeeds; any earlier failure leaves it stored for a
            // retry.
            PendingVpnReplacement.clear(appContext);
            {
                // Every cached profile is dropped because the old VPN's profile no longer applies.
                vpnConfigs.clear()
                replacementTarget = null
                preparedProtection = Request(target.hostname, profile, device)
            }
        }
    }

    /**
     * The generic notice, a newline, then the specific enrollment reason.
     */
    private fun mappingUnavailable(error: Throwable) = MAPPING_UNAVAILABLE +
        "\n" + MobileEnrollmentFailure.describe(error)

    /**
     * Checks the same conditions as starting setup for a listed hostname.
     */
    fun canUseDns(host: String) = !configurationLocked && signedIn && !busy && devices?.devices?.any { host in it.hostnames } == true
    /**
     * True after loadVpn or prepareProtection has cached that id.
     */
    fun hasVpn(id: String) = vpnConfigs.containsKey(id)
    /**
     * Calls the listener at once, without going through the worker.
     */
    fun showMessage(value: String) { message = value; listener?.invoke() }

    /**
     * The listing, caches, selections and prepared request are all reset before fetching, so the
     * screen never mixes old and new devices.
     */
    fun loadDevices() {
        refreshConfiguredDevice()
        if (configurationLocked || busy || !signedIn) return
        devices = null
        vpnConfigs.clear()
        vpnSelections.clear()
        preparedProtection = null
        deviceWork("Couldn’t load User Devices. Check your connection and sign in again.") {
            val pending = PendingVpnReplacement.load(appContext, username)
            // While a replacement is pending, the listing is skipped and devices stays null; the
            // resume notice is shown instead.
            val listing = if (pending == null) session.userDevices() else null
            {
                devices = listing
                if (pending != null) {
                    replacementTarget = pending
                    setupNotice = replacementNotice(true)
                }
            }
        }
    }

    /**
     * Unlike setup, this does not check the configuration lock; it only needs the id in the
     * current listing.
     */
    fun loadVpn(id: String) {
        if (busy || !signedIn || devices?.devices?.any { id in it.vpnIds } != true) return
        deviceWork("Couldn’t retrieve the VPN configuration. Reload User Devices and try again, or check the download in the customer portal.") {
            val configuration = session.vpnConfiguration(id);
            { vpnConfigs[id] = configuration }
        }
    }

    /**
     * Needs the profile already cached; "wt" opens the destination for writing and truncates it.
     */
    fun saveVpn(id: String, resolver: ContentResolver, uri: Uri) {
        val configuration = vpnConfigs[id] ?: return
        if (busy || !signedIn) return
        deviceWork("Couldn’t save the VPN configuration. Try another location.") {
            // A null stream becomes an IOException, which deviceWork reports as failureMessage.
            resolver.openOutputStream(uri, "wt")?.use { it.write(configuration.toByteArray(Charsets.UTF_8)) }
                ?: throw IOException("No output stream");
            { message = "VPN configuration saved. Import the .ovpn file into OpenVPN Connect." }
        }
    }

    /**
     * Only busy is checked, so the certificate can be saved while signed out.
     */
    fun saveBlockPageCertificate(resolver: ContentResolver, uri: Uri) {
        if (busy) return

        deviceWork("Couldn’t download the block-page certificate. Check your internet connection and try again.") {
            BlockPageCertificate.save(appContext, resolver, uri);

            {
                // The message is cleared so only the install notice is shown.
                message = ""
                setupNotice = SetupNotice(
                    title = "Install block-page certificate",
                    message = "The certificate is saved. In Android Settings, open Security > " +
                        "Encryption & credentials > Install a certificate > CA certificate, then " +
                        "select 23security_blockpage.crt. Android may use different names for these settings.",
                    acknowledgeOnly = true,
                )
            }
        }
    }

    /**
     * action runs on the worker and returns a lambda that runs later on the main thread, which
     * keeps state writes for successful work off the worker. Failures are sorted in this order:
     * session expiry, then a replacement offer, then a failure popup, then a message text.
     */
    private fun deviceWork(
        failureMessage: String,
        replacement: ConfiguredDeviceStore.Device? = null,
        replacing: Boolean = false,
        action: () -> (() -> Unit),
    ) {
        busy = true
        message = ""
        setupNotice = null
        listener?.invoke()
        worker.execute {
            var expired = false
            var success: (() -> Unit)? = null
            var mapFailure: MobileEnrollmentFailure? = null
            try {
                // A null success after the try means the action threw.
                success = action()
            } catch (e: PortalSession.SessionExpired) {
                expired = true
            } catch (e: MobileEnrollmentFailure) {
                mapFailure = e
            } catch (e: Exception) {
                // Any other failure reports failureMessage.
            }
            main.post {
                if (closed) return@post
                // Expiry is checked first, so an expired session never shows a replacement notice
                // or runs the success lambda.
                when {
                    expired -> {
                        // Expiry clears everything that depends on the signed-in session.
                        signedIn = false; customerHome = null; devices = null
                        vpnConfigs.clear(); vpnSelections.clear(); preparedProtection = null
                        message = "Your session expired. Sign in again."
                    }
                    success == null -> when {
                        // Given a replacement device, any failure of a replacement, or an
                        // enrollment failure with canReplace, shows the replacement notice. For
                        // example, prepareProtection with a device hitting canReplace shows
                        // "Replace assigned VPN?"; loadVpn has no device and falls through.
                        replacement != null && (replacing || mapFailure?.canReplace == true) -> {
                            replacementTarget = replacement
                            message = ""
                            setupNotice = replacementNotice(replacing)
                        }
                        // An enrollment failure with a popup title shows its detail as a notice;
                        // any other failure falls back to the enrollment description or
                        // failureMessage.
                        mapFailure?.popupTitle != null -> {
                            message = ""
                            setupNotice = SetupNotice(
                                mapFailure.popupTitle!!,
                                mapFailure.detail,
                            )
                        }
                        else -> message = mapFailure?.let {
                            "Protection was not set up. " + MobileEnrollmentFailure.describe(it)
                        } ?: failureMessage
                    }
                    else -> success.invoke()
                }
                // busy is cleared after the success lambda, so the lambda still sees busy as true.
                busy = false
                listener?.invoke()
            }
        }
    }

    /**
     * The typed name is kept until a CUSTOMER outcome replaces it with the server's name.
     */
    fun signIn(name: String, password: String) {
        if (busy) return
        username = name
        offerPasskeySetup = false
        // Only password sign-in can lead to the passkey setup offer.
        authenticate(passwordLogin = true) { session.signIn(name, password) }
    }

    /**
     * busy stays true after the options are delivered; only finishPasskey or cancelPasskey moves
     * the flow on.
     */
    fun beginPasskey(onOptions: (String) -> Unit) {
        if (busy || signedIn || closed) return
        // Records which attempt this is so a cancelled request's late result is dropped.
        val attempt = ++passkeyAttempt
        passkeyPending = true
        busy = true
        message = ""
        listener?.invoke()
        worker.execute {
            val result = runCatching { session.passkeyOptions() }
            main.post {
                if (closed || attempt != passkeyAttempt) return@post
                // onOptions gets the options string on the main thread; any failure cancels with
                // the server's passkey text when present.
                result.onSuccess(onOptions).onFailure {
                    val reason = (it as? PortalSession.PasskeyFailure)?.message
                        ?: "Passkey sign-in is unavailable. Please sign in with email and password."
                    cancelPasskey(reason)
                }
            }
        }
    }

    /**
     * Bumps the attempt so in-flight options are dropped, and queues a session clear behind any
     * earlier worker task.
     */
    fun cancelPasskey(reason: String = "Passkey sign-in cancelled. You can try again or sign in with email.") {
        if (!passkeyPending) return
        passkeyAttempt++
        passkeyPending = false
        busy = false
        message = reason
        // close shuts the worker down, after which execute would be rejected.
        if (!closed) worker.execute { session.clear() }
        listener?.invoke()
    }

    /**
     * busy is still true from beginPasskey; authenticate then carries the flow on.
     */
    fun finishPasskey(assertion: String) {
        if (!passkeyPending || closed) return
        passkeyPending = false
        authenticate { session.signInPasskey(assertion) }
    }

    fun dismissPasskeySetupOffer() {
        offerPasskeySetup = false
    }

    fun dismissPasskeyPasswordRequest() { passkeySetupNeedsPassword = false }

    /**
     * With no password the server is asked for creation options; with a password the setup is
     * confirmed first, and both calls hand options to onOptions.
     */
    fun beginPasskeySetup(password: String? = null, onOptions: (String) -> Unit) {
        if (closed || busy || !signedIn) return
        offerPasskeySetup = false
        passkeySetupNeedsPassword = false
        val attempt = ++passkeySetupAttempt
        passkeySetupPending = true
        busy = true
        message = ""
        listener?.invoke()
        worker.execute {
            val result = runCatching {
                if (password == null) session.passkeyCreationOptions()
                else session.confirmPasskeySetup(password)
            }
            main.post {
                if (closed || attempt != passkeySetupAttempt) return@post
                result.onSuccess(onOptions).onFailure {
                    // Lets the UI ask for the password and call again with it.
                    passkeySetupNeedsPassword = it is PortalSession.PasskeySetupPasswordRequired
                    val reason = when (it) {
                        is PortalSession.PasskeySetupPasswordRequired,
                        is PortalSession.PasskeyFailure -> it.message ?: "Couldn’t start passkey setup."
                        else -> "Couldn’t reach passkey setup. Check your connection and try again."
                    }
                    cancelPasskeySetup(reason)
                }
            }
        }
    }

    /**
     * Bumps the attempt so late options from the cancelled request are ignored.
     */
    fun cancelPasskeySetup(reason: String = "Passkey setup skipped. You’re still signed in.") {
        if (!passkeySetupPending) return
        passkeySetupAttempt++
        passkeySetupPending = false
        busy = false
        message = reason
        listener?.invoke()
    }

    /**
     * busy stays true from beginPasskeySetup until the save result is posted.
     */
    fun finishPasskeySetup(registration: String) {
        if (!passkeySetupPending || closed || !signedIn) return
        passkeySetupPending = false
        worker.execute {
            // Any exception counts as not saved.
            val saved = runCatching { session.savePasskey(registration) }.isSuccess
            main.post {
                if (closed) return@post
                busy = false
                if (saved) {
                    message = ""
                    // Hides further setup offers once the passkey is stored.
                    canSetupPasskey = false
                    setupNotice = SetupNotice(
                        title = "Passkey saved",
                        message = "You can now use your passkey to sign in to 23Protect or 23Security Portal.",
                        acknowledgeOnly = true,
                    )
                } else {
                    message = "Couldn’t confirm passkey setup. You can check your passkeys in 23Security Portal."
                }
                listener?.invoke()
            }
        }
    }

    /**
     * Login runs on the worker, followed by reconcile steps that each run only while the outcome
     * is still CUSTOMER. An expired session during the policy or naming step downgrades the
     * outcome to EXPIRED, which leaves the user signed out.
     */
    private fun authenticate(passwordLogin: Boolean = false, login: () -> PortalLoginProtocol.Outcome) {
        customerHome = null
        customerHomeError = ""
        canSetupPasskey = false
        busy = true
        message = ""
        listener?.invoke()
        worker.execute {
            // A null result means login threw something other than PasskeyFailure, whose message
            // is kept in failure.
            var result: PortalLoginProtocol.Outcome? = null
            var failure: String? = null
            try {
                result = login()
            } catch (e: PortalSession.PasskeyFailure) {
                failure = e.message
            } catch (e: Exception) {
                // Any other failure leaves the outcome unknown.
            }
            // Uses the username the server reports when it has one.
            if (result == PortalLoginProtocol.Outcome.CUSTOMER) {
                val authenticated = session.authenticatedUsername
                if (authenticated != null) username = authenticated
            }
            // Reconcile the current state from backend truth after login.
            var policySyncFailure = false
            var mappingFailure: Throwable? = null
            if (result == PortalLoginProtocol.Outcome.CUSTOMER) {
                runCatching {
                    (
                        ConfiguredDeviceStore.load(appContext)
                            ?: SavedProtection.load(appContext)?.request?.device
                        )?.let { device ->
                            val policy = session.devicePolicy(device.hostname)
                            // A missing policy, or a stored update that is refused, is reported as
                            // a policy sync failure.
                            if (policy == null || !SavedProtection.updatePolicy(appContext, device.hostname, policy)) {
                                policySyncFailure = true
                            }
                        }
                }.onFailure {
                    // Expiry downgrades the outcome; any other error only flags the policy
                    // message.
                    if (it is PortalSession.SessionExpired) result = PortalLoginProtocol.Outcome.EXPIRED
                    else policySyncFailure = true
                }
            }
            // Enrollment is reported again for the saved protection, taking the VPN id from the
            // request's device or else from the configured store; a failure becomes the mapping
            // message.
            if (result == PortalLoginProtocol.Outcome.CUSTOMER) runCatching {
                SavedProtection.load(appContext)?.let {
                    MobileConnectionReporter.enroll(
                        appContext,
                        session,
                        it.request.hostname,
                        it.request.device?.vpnId ?: ConfiguredDeviceStore.load(appContext)?.vpnId,
                        it.request.profile,
                    )
                }
            }.onFailure { mappingFailure = it }
            // Refreshes the stored VPN profile name, and only then the device type; a blank
            // enrollment VPN id skips both, and only expiry matters on failure.
            if (result == PortalLoginProtocol.Outcome.CUSTOMER) runCatching {
                val saved = SavedProtection.load(appContext)
                val device = ConfiguredDeviceStore.load(appContext) ?: saved?.request?.device
                saved?.request?.profile?.let { profile ->
                    device?.let { target ->
                        val vpnId = MobileConnectionReporter.enrollmentVpnId(target.vpnId, profile)
                        if (vpnId.isNotBlank()) session.vpnProfileName(target.hostname, vpnId)?.let { name ->
                            SavedProtection.updateVpnProfileName(appContext, target.hostname, vpnId, name)
                            session.vpnDeviceType(target.hostname, vpnId)?.let { type ->
                                SavedProtection.updateDeviceType(appContext, target.hostname, vpnId, type)
                            }
                        }
                    }
                }
            }.onFailure { if (it is PortalSession.SessionExpired) result = PortalLoginProtocol.Outcome.EXPIRED }
            // History is recorded only for customers, and a failure is ignored.
            if (result == PortalLoginProtocol.Outcome.CUSTOMER) runCatching { SignInHistory.record(appContext) }
            // Offering setup needs password login, a customer outcome and the server saying setup
            // is available; an error counts as unavailable.
            val shouldOfferPasskey = passwordLogin && result == PortalLoginProtocol.Outcome.CUSTOMER &&
                runCatching { session.passkeySetupAvailable() }.getOrDefault(false)
            main.post {
                if (closed) return@post
                canSetupPasskey = shouldOfferPasskey
                offerPasskeySetup = shouldOfferPasskey
                signedIn = result == PortalLoginProtocol.Outcome.CUSTOMER
                // Reloads stored state so a device saved earlier locks configuration again.
                if (signedIn) refreshConfiguredDevice()
                // For a customer, the policy sync message takes priority over the mapping message.
                message = when (result) {
                    null -> failure ?: "Couldn’t connect to 23 Security. Check your connection and try again."
                    PortalLoginProtocol.Outcome.CUSTOMER -> when {
                        policySyncFailure -> POLICY_SYNC_UNAVAILABLE
                        mappingFailure != null -> mappingUnavailable(mappingFailure!!)
                        else -> ""
                    }
                    PortalLoginProtocol.Outcome.INVALID_CREDENTIALS -> "The email address or password is incorrect."
                    PortalLoginProtocol.Outcome.CUSTOMER_REQUIRED -> "Use a customer account to sign in to 23Protect."
                    PortalLoginProtocol.Outcome.THROTTLED -> "Too many failed attempts. Try again in 15 minutes."
                    PortalLoginProtocol.Outcome.EXPIRED -> "Your sign-in form expired. Please try again."
                    PortalLoginProtocol.Outcome.UNAVAILABLE -> "Customer sign-in is unavailable. Please try again later."
                }
                busy = false
                // Runs after busy is cleared because loadDevices returns early while busy; it also
                // returns early when configuration is locked.
                if (signedIn && result == PortalLoginProtocol.Outcome.CUSTOMER) loadDevices()
                listener?.invoke()
            }
        }
    }

    /**
     * Local data is cleared at once, while signedIn turns false only when the server call
     * finishes; this post does not check closed.
     */
    fun signOut() {
        if (busy) return
        customerHome = null
        customerHomeError = ""
        ProtectionDiagnostics.record(appContext, ProtectionDiagnostics.Event.LOGOUT)
        devices = null; vpnConfigs.clear(); vpnSelections.clear(); preparedProtection = null
        offerPasskeySetup = false
        canSetupPasskey = false
        passkeySetupNeedsPassword = false
        busy = true
        message = ""
        setupNotice = null
        listener?.invoke()
        worker.execute {
            // Any exception from the server sign-out counts as an unclean sign-out.
            val clean = try { session.signOut() } catch (e: Exception) { false }
            main.post {
                signedIn = false
                busy = false
                message = if (clean) "Signed out."
                else "Signed out on this device. The server session could not be closed and will expire automatically."
                listener?.invoke()
            }
        }
    }

    /**
     * closed is set first so queued posts are dropped. shutdown still runs tasks already queued,
     * including this sign-out, and any exception falls back to clearing the session.
     */
    fun close() {
        closed = true
        customerHome = null
        devices = null; vpnConfigs.clear(); vpnSelections.clear(); preparedProtection = null
        worker.execute { try { session.signOut() } catch (e: Exception) { session.clear() } }
        worker.shutdown()
    }

    /**
     * Shared texts for the partial-success messages after sign-in.
     */
    private companion object {
        const val MAPPING_UNAVAILABLE =
            "Activity identification could not be registered. Protection is unchanged. " +
                "Sign in again later to retry."
        const val POLICY_SYNC_UNAVAILABLE =
            "Signed in, but the latest policy could not be checked. Your saved protection is unchanged. Try signing in again later."
    }
}
