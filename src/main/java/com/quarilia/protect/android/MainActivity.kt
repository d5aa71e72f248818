/*
 * Runs the app's single screen: it signs the user in, sets up and redeploys VPN-based DNS
 * protection, and shows a customer home view. Content is rebuilt by render() whenever
 * AuthController calls its listener or the VPN status changes. AuthController is handed to the
 * next instance on a configuration change, and the pending flags go into the saved-state bundle,
 * so a multi-step flow survives recreation. Turning protection on is a chain: VPN consent,
 * starting the foreground service, the notification permission, the certificate dialog, and then
 * the Always-on guide. Each maybeShow… method checks resumed and the other open dialogs, so only
 * one prompt appears at a time.
 */
package com.quarilia.protect.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.CancellationSignal
import android.provider.Settings
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.AtomicFile
import android.view.View
import android.view.WindowInsets
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView

import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption

import com.quarilia.protect.devices.PortalDeviceProtocol

/**
 * Only one of four screens is the content view at any time: customer home, welcome, login or
 * protection. Which one depends on the controller's sign-in state and on the showEmailSignIn and
 * showMy23Protect flags.
 */
internal class MainActivity : Activity() {
    /**
     * Set in onCreate before anything reads it. The same instance carries over a rotation, and the
     * recreated activity replaces its listener.
     */
    lateinit var controller: AuthController
    /**
     * Started in onStart, stopped in onStop and closed in onDestroy. Its callback refreshes the
     * schedule and credit cards of the protection screen.
     */
    private lateinit var scheduleMonitor: PolicySchedulesMonitor
    /**
     * Non-null only while the protection screen is the content view. maybeShowCreditConfirmation
     * relies on this to know whether a credit prompt may appear.
     */
    private var customerScreen: CustomerScreen? = null
    private var welcomeScreen: SubscriptionWelcomeScreen? = null
    private var creditConfirmationDialog: AlertDialog? = null
    /**
     * pendingExportId, pendingDnsHost and pendingProfileToken outlive the activity through the
     * bundle, so a consent or save result that comes back after recreation still finds its target.
     */
    private var pendingExportId: String? = null
    private var pendingVpnSave: String? = null
    private var pendingDnsHost: String? = null
    private var pendingProfileToken: String? = null
    /**
     * Set once protection starts. The guide is then deferred until every other prompt in the setup
     * chain has finished.
     */
    private var pendingAlwaysOnGuide = false
    private var pendingCertificateSetup = false
    /**
     * True while the system save picker for the certificate is open. It keeps the Always-on guide
     * from appearing over the picker.
     */
    private var certificatePickerPending = false
    private var notificationPermissionPending = false
    private var certificateSetupDialog: AlertDialog? = null
    private var setupDialog: AlertDialog? = null
    private var aboutDetails: TextView? = null
    /**
     * True only between onResume and onPause. Every dialog-showing method requires it.
     */
    private var resumed = false
    /**
     * Holds the username, busy flag and message the login screen was last built with. render()
     * skips rebuilding when they are unchanged, and setting this to null forces a rebuild.
     */
    private var loginRenderKey: Triple<String?, Boolean?, String?>? = null
    private var showEmailSignIn = false
    private var passkeyOfferDialog: AlertDialog? = null
    private var passkeyPasswordDialog: AlertDialog? = null
    /**
     * Non-null while a passkey sign-in prompt is in flight. onStop checks it so the email sign-in
     * view survives the system credential UI covering the activity. onDestroy cancels it.
     */
    var passkeyCancellation: CancellationSignal? = null
    var passkeyCreationCancellation: CancellationSignal? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 30 and newer the content is drawn edge to edge. The listener pads the root view
        // by the combined system bar, cutout and keyboard insets, so nothing sits under them. It
        // returns the insets unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            findViewById<View>(android.R.id.content).setOnApplyWindowInsetsListener { view, insets ->
                val safe = insets.getInsets(
                    WindowInsets.Type.systemBars() or
                        WindowInsets.Type.displayCutout() or
                        WindowInsets.Type.ime()
                )
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom)
                insets
            }
        }
        // The lambda reads controller only when it is invoked, so assigning controller a few lines
        // below is enough. Cards are refreshed only for the configured device's hostname, and with
        // no configured device only the credit confirmation is re-evaluated.
        scheduleMonitor = PolicySchedulesMonitor(applicationContext, {
            controller.configuredDevice?.hostname?.let {
                customerScreen?.updateSchedules(scheduleMonitor.contentFor(it))
                customerScreen?.updateCredits(scheduleMonitor.creditsFor(it))
            }
            maybeShowCreditConfirmation()
        })
        // Non-null only when the previous instance was destroyed for a configuration change (see
        // onRetainNonConfigurationInstance).
        val retained = lastNonConfigurationInstance as? AuthController
        controller = retained ?: AuthController(applicationContext)
        // Elvis binds tighter than &&, so the saved flag applies only if a controller was retained
        // or the user has signed in before. Example: the process is killed while a first-time user
        // has the email form open; there is no retained instance and hasSignedInBefore is false,
        // so the result is false and the welcome screen returns.
        showEmailSignIn = (lastNonConfigurationInstance != null || controller.hasSignedInBefore) &&
            savedInstanceState?.getBoolean("showEmailSignIn") ?: false
        showMy23Protect = savedInstanceState?.getBoolean("showMy23Protect") ?: false
        // The three scroll values are written together in onSaveInstanceState, so the presence of
        // homeScrollY is enough to rebuild the whole position.
        if (savedInstanceState?.containsKey("homeScrollY") == true) {
            customerHomePosition = CustomerHomeScreen.Position(
                savedInstanceState.getInt("homeScrollY"),
                savedInstanceState.getString("homeScrollCard"),
                savedInstanceState.getInt("homeScrollOffset")
            )
        }
        pendingExportId = savedInstanceState?.getString("pendingExportId")
        pendingDnsHost = savedInstanceState?.getString("pendingDnsHost")
        pendingProfileToken = savedInstanceState?.getString("pendingProfileToken")
        pendingAlwaysOnGuide = savedInstanceState?.getBoolean("pendingAlwaysOnGuide") ?: false
        pendingCertificateSetup = savedInstanceState?.getBoolean("pendingCertificateSetup") ?: false
        certificatePickerPending = savedInstanceState?.getBoolean("certificatePickerPending") ?: false
        notificationPermissionPending = savedInstanceState?.getBoolean("notificationPermissionPending") ?: false
        // Every controller change rebuilds the UI first. If the controller then hands over
        // prepared protection details, the VPN enable flow starts with them.
        controller.listener = {
            render()
            controller.takePreparedProtection()?.let {
                enableDns(it.hostname, it.profile, it.device)
            }
            // A configuration asked for with "Save VPN configuration" is saved once loaded.
            pendingVpnSave?.takeIf { !controller.busy }?.let { id ->
                pendingVpnSave = null
                if (controller.hasVpn(id)) exportVpn(id)
            }
        }
        // Invoked once here so the first screen is drawn without waiting for a controller change.
        controller.listener?.invoke()
        // Runs the restore on a separate named thread, so the main thread is not blocked during
        // creation.
        Thread({ BootReceiver.restore(applicationContext) }, "23Protect-resume").start()
    }

    override fun onSaveInstanceState(outState: android.os.Bundle) {
        outState.putBoolean("showEmailSignIn", showEmailSignIn)
        outState.putBoolean("showMy23Protect", showMy23Protect)
        // The live home screen's position is preferred. If the home view is not showing, the last
        // captured position is kept, so returning to it after recreation restores the scroll.
        customerHomeScreen?.capturePosition(customerHomeFocusCard)?.let { position ->
            outState.putInt("homeScrollY", position.scrollY)
            outState.putString("homeScrollCard", position.card)
            outState.putInt("homeScrollOffset", position.offset)
        } ?: customerHomePosition?.let { position ->
            outState.putInt("homeScrollY", position.scrollY)
            outState.putString("homeScrollCard", position.card)
            outState.putInt("homeScrollOffset", position.offset)
        }
        outState.putString("pendingExportId", pendingExportId)
        outState.putString("pendingDnsHost", pendingDnsHost)
        outState.putString("pendingProfileToken", pendingProfileToken)
        outState.putBoolean("pendingAlwaysOnGuide", pendingAlwaysOnGuide)
        // The certificate dialog itself is not recreated. Saving true while it is open makes
        // maybeShowCertificateSetup show it again after recreation.
        outState.putBoolean("pendingCertificateSetup", pendingCertificateSetup || certificateSetupDialog != null)
        outState.putBoolean("certificatePickerPending", certificatePickerPending)
        outState.putBoolean("notificationPermissionPending", notificationPermissionPending)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        scheduleMonitor.start()
        // The VPN status may have changed while the activity was stopped, so the UI is rendered
        // again right after subscribing.
        DnsVpnStatus.subscribe(vpnListener)
        render()
        refreshAbout()
    }

    override fun onStop() {
        // The email form is dropped only on a real stop, for a user who has never signed in, and
        // when no passkey prompt is open. Coming back from the background then shows the welcome
        // screen again.
        if (!isChangingConfigurations && passkeyCancellation == null &&
            !controller.signedIn && !controller.hasSignedInBefore
        ) {
            showEmailSignIn = false
        }
        scheduleMonitor.stop()
        // Dismissed without confirming. maybeShowCreditConfirmation shows it again on the next
        // resume if the monitor still holds the confirmation.
        creditConfirmationDialog?.dismiss()
        creditConfirmationDialog = null
        DnsVpnStatus.unsubscribe(vpnListener)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Order matters: each maybeShow… call returns early if an earlier one opened a dialog. The
        // rest are retried when that dialog is dismissed or the next render happens.
        updateHomeLoading()
        maybeShowCertificateSetup()
        maybeShowSetupNotice()
        maybeShowPasskeySetup()
        maybeShowPasskeyPassword()
        // While protection is in any phase other than STOPPED, the service is asked to publish its
        // current status, which reaches this activity through vpnListener.
        if (DnsVpnStatus.current.phase != DnsVpnStatus.Phase.STOPPED) {
            startService(
                Intent(this, AndroidVpnService::class.java)
                    .setAction(AndroidVpnService.ACTION_REFRESH_STATUS)
            )
        }
        maybeShowAlwaysOnGuide()
        maybeShowCreditConfirmation()
    }

    override fun onPause() {
        resumed = false
        homeLoadingDialog?.dismiss()
        homeLoadingDialog = null
        super.onPause()
    }

    /**
     * A pending confirmation is declined with false when it belongs to a different host than the
     * configured device, when the protection screen is not showing, or when the home view is
     * showing. Example: the confirmation is for host "a" but the configured device is "b", so the
     * confirmation is declined and no dialog appears. Otherwise it is shown once, and only while
     * resumed.
     */
    private fun maybeShowCreditConfirmation() {
        val pending = scheduleMonitor.confirmation
        if (pending == null || pending.host != controller.configuredDevice?.hostname ||
            customerScreen == null || showMy23Protect
        ) {
            creditConfirmationDialog?.dismiss()
            creditConfirmationDialog = null
            pending?.let { scheduleMonitor.confirmRedemption(it, false) }
            return
        }
        if (!resumed || isFinishing || isDestroyed || creditConfirmationDialog != null) return
        // The field is cleared before the monitor is told the answer, so a callback from the
        // monitor can show a fresh dialog.
        creditConfirmationDialog = CreditRedemptionDialog.show(this, pending) { confirmed ->
            creditConfirmationDialog = null
            scheduleMonitor.confirmRedemption(pending, confirmed)
        }
    }

    /**
     * Kept as a single property so onStart and onStop subscribe and unsubscribe the same lambda
     * instance.
     */
    private val vpnListener = {
        render()
        refreshAbout()
        maybeShowAlwaysOnGuide()
    }

    private fun maybeShowAlwaysOnGuide() {
        val snapshot = DnsVpnStatus.current
        // alwaysOn must be exactly false; null fails the check, so nothing is shown until the
        // status reports the setting. The guide also waits for the notification prompt, the
        // certificate flow, a busy controller and the setup notice.
        if (!pendingAlwaysOnGuide || !resumed ||
            notificationPermissionPending || snapshot.alwaysOn != false ||
            snapshot.phase == DnsVpnStatus.Phase.STOPPED ||
            pendingCertificateSetup || certificateSetupDialog != null ||
            certificatePickerPending || controller.busy || setupDialog != null) return
        // Cleared before showing, so the guide appears at most once per arming. startDns and
        // redeployProtection arm it.
        pendingAlwaysOnGuide = false
        showAlwaysOnGuide()
    }

    private fun showAlwaysOnGuide() {
        AlertDialog.Builder(this)
            .setTitle("Enable Always-on VPN")
            .setMessage("In Android Settings, tap the settings icon next to 23Protect, then enable Always-on VPN. Android uses this setting to keep protection running and restart it when needed.")
            .setPositiveButton("Open Settings") { _, _ -> openProtectionSettings() }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun openProtectionSettings() {
        try {
            startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
        } catch (_: ActivityNotFoundException) {
            // Shown when the device has no VPN settings screen to open.
            controller.showMessage("Open Android Settings and search for VPN. Enable Always-on VPN for 23Protect.")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_NOTIFICATIONS) return
        // The chain continues whether the permission was granted or denied. Only the wait is
        // lifted here.
        notificationPermissionPending = false
        maybeShowCertificateSetup()
        maybeShowAlwaysOnGuide()
    }

    private fun enableDns(
        host: String,
        profile: String? = null,
        device: ConfiguredDeviceStore.Device? = null
    ) {
        // Host and profile token are stored before asking for consent, because the answer arrives
        // later in onActivityResult as REQUEST_VPN.
        if (!controller.canUseDns(host)) return
        pendingDnsHost = host
        pendingProfileToken = ProtectionProfileStore.prepare(host, profile, device)
        try {
            // Returns null when the app already holds VPN consent. In that case the service starts
            // at once.
            val consent = VpnService.prepare(this)
            if (consent == null) {
                startDns()
            } else {
                @Suppress("DEPRECATION")
                startActivityForResult(consent, REQUEST_VPN)
            }
        } catch (_: Exception) {
            pendingDnsHost = null
            pendingProfileToken = null
            ProtectionProfileStore.clear()
            controller.showMessage("VPN setup is unavailable on this device.")
        }
    }

    private fun startDns() {
        // Both pending values are read and cleared first, so a repeated result cannot start the
        // service twice.
        val host = pendingDnsHost ?: return
        val profileToken = pendingProfileToken
        pendingProfileToken = null
        pendingDnsHost = null
        // Protection can't start without a signed-in account and a selected device.
        if (!controller.canUseDns(host)) {
            controller.showMessage("Sign in and select a User Device before setting up protection.")
            return
        }
        try {
            startForegroundService(
                Intent(this, AndroidVpnService::class.java)
                    .putExtra(AndroidVpnService.EXTRA_HOST, host)
                    .putExtra(AndroidVpnService.EXTRA_PROFILE_TOKEN, profileToken)
            )
            // Arms both later prompts. They are shown only after the notification question on API
            // 33+, or right away on older versions or when the permission is already granted.
            pendingAlwaysOnGuide = true
            pendingCertificateSetup = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionPending = true
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
            } else {
                maybeShowCertificateSetup()
                maybeShowAlwaysOnGuide()
            }
        } catch (_: Exception) {
            controller.showMessage("Couldn’t start protection. Try enabling it again.")
        }
    }

    private fun stopDns() {
        if (!controller.signedIn) return
        pendingDnsHost = null
        pendingProfileToken = null
        ProtectionProfileStore.clear()
        startService(
            Intent(this, AndroidVpnService::class.java)
                .setAction(AndroidVpnService.ACTION_STOP)
        )
        pendingAlwaysOnGuide = false
        DnsVpnStatus.update(DnsVpnStatus.Phase.STOPPED, null, "Protection is off")
    }

    private fun exportVpn(id: String) {
        pendingExportId = id
        try {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/x-openvpn-profile"
                putExtra(Intent.EXTRA_TITLE, "23protect-$id.ovpn")
            }
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQUEST_SAVE)
        } catch (_: ActivityNotFoundException) {
            pendingExportId = null
            controller.showMessage("No file picker is available to save the VPN configuration.")
        }
    }

    /**
     * Shown once per arming, only when resumed, not busy, not behind the notification prompt and
     * with no other setup dialog open.
     */
    private fun maybeShowCertificateSetup() {
        if (!pendingCertificateSetup || !resumed || notificationPermissionPending ||
            controller.busy ||
            certificateSetupDialog != null || setupDialog != null || isFinishing || isDestroyed) return
        pendingCertificateSetup = false
        certificateSetupDialog = AlertDialog.Builder(this)
            .setTitle("Set up block pages")
            .setMessage("Download the 23Protect block-page certificate so blocked HTTPS sites can show an explanation. Save the file, then install it as a CA certificate in Android Settings under Security > Encryption & credentials > Install a certificate. Android may use different names for these settings.")
            .setPositiveButton("Download certificate") { _, _ ->
                certificatePickerPending = true
                downloadBlockPageCertificate()
            }
            .setNegativeButton("Skip for now", null)
            .setOnDismissListener {
                // Runs for every way of closing the dialog, including Skip and back, so the
                // Always-on guide still follows.
                certificateSetupDialog = null
                maybeShowAlwaysOnGuide()
            }
            .show()
    }

    private fun downloadBlockPageCertificate() {
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(
                BlockPageCertificate.createDocumentIntent(),
                REQUEST_SAVE_BLOCK_PAGE_CERTIFICATE
            )
        } catch (_: ActivityNotFoundException) {
            // No picker exists, so the chain moves on to the Always-on guide at once.
            certificatePickerPending = false
            controller.showMessage("No file picker is available to save the block-page certificate.")
            maybeShowAlwaysOnGuide()
        }
    }

    @Deprecated("Uses Activity result API for the native Activity scaffold")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SAVE_BLOCK_PAGE_CERTIFICATE) {
            // Cleared for any result, including cancel. The certificate is saved only when the
            // picker returns OK with a URI.
            certificatePickerPending = false
            if (resultCode == RESULT_OK) {
                data?.data?.let { destination ->
                    controller.saveBlockPageCertificate(applicationContext.contentResolver, destination)
                } ?: controller.showMessage("No save location was returned for the block-page certificate. Please try again.")
            }
            maybeShowAlwaysOnGuide()
            return
        }
        if (requestCode == REQUEST_REDEPLOY_VPN) {
            // A consent granted here re-enters redeployProtection, where prepare now returns null
            // and the service starts.
            if (resultCode == RESULT_OK) {
                redeployProtection()
            } else {
                controller.showMessage("VPN permission is needed to redeploy protection. Your saved setup is retained.")
            }
            return
        }
        if (requestCode == REQUEST_VPN) {
            if (resultCode == RESULT_OK) {
                startDns()
            } else {
                // A declined consent drops the pending host, the token and the prepared profile,
                // so a later attempt starts clean.
                pendingDnsHost = null
                pendingProfileToken = null
                ProtectionProfileStore.clear()
                controller.showMessage("Protection permission was declined. Protection remains off.")
            }
            return
        }
        if (requestCode != REQUEST_SAVE) return
        // The id is cleared before the checks, so a cancelled save leaves nothing pending for the
        // next REQUEST_SAVE result.
        val id = pendingExportId
        pendingExportId = null
        val destination = data?.data
        if (resultCode == RESULT_OK && id != null && destination != null) {
            controller.saveVpn(id, applicationContext.contentResolver, destination)
        }
    }

    /**
     * Pairs with the lastNonConfigurationInstance read in onCreate.
     */
    override fun onRetainNonConfigurationInstance() = controller

    override fun onDestroy() {
        passkeyCancellation?.cancel()
        passkeyCancellation = null
        controller.listener = null
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            myProtectBackCallback?.let(onBackInvokedDispatcher::unregisterOnBackInvokedCallback)
        }
        myProtectBackCallback = null
        passkeyCreationCancellation?.cancel()
        passkeyCreationCancellation = null
        // Listeners are removed before dismissing. Otherwise, closing the passkey dialogs would
        // report the offer or the password request as dismissed to the controller during teardown.
        passkeyOfferDialog?.setOnDismissListener(null)
        passkeyOfferDialog?.dismiss()
        passkeyOfferDialog = null
        passkeyPasswordDialog?.setOnDismissListener(null)
        passkeyPasswordDialog?.dismiss()
        passkeyPasswordDialog = null
        controller.cancelPasskeySetup()
        controller.cancelPasskey()
        scheduleMonitor.close()
        setupDialog?.setOnDismissListener(null)
        setupDialog?.dismiss()
        setupDialog = null
        controller.listener = null
        homeLoadingDialog?.dismiss()
        homeLoadingDialog = null
        certificateSetupDialog?.dismiss()
        certificateSetupDialog = null
        // The controller is closed only when it is not being handed to the next instance.
        if (!isChangingConfigurations) controller.close()
        super.onDestroy()
    }

    private val appVersion: String
        get() = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    /**
     * Handles three cases in order: the portal reports the setup as removed, the status asks for
     * sign-in again, or the saved profile is restarted. The last case asks for VPN consent first
     * if needed and comes back through REQUEST_REDEPLOY_VPN.
     */
    private fun redeployProtection() {
        if (ProfileStatusCheck.removed(this)) {
            AlertDialog.Builder(this)
                .setTitle("Set up protection again")
                .setMessage("The portal confirmed that this setup was removed. Sign in and select an available User Device. If Android Phone was deleted, add it again in My 23Protect first.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Continue") { _, _ ->
                    stopService(Intent(this, AndroidVpnService::class.java))
                    SavedProtection.clear(this)
                    // AtomicFile.delete removes the file together with its backup copy.
                    AtomicFile(ConfiguredDeviceStore.file(this)).delete()
                    controller.refreshConfiguredDevice()
                    if (controller.signedIn) controller.loadDevices()
                    loginRenderKey = null
                    render()
                }
                .show()
            return
        }
        // An AUTHORIZATION recovery switches to the email sign-in form instead of touching the
        // VPN.
        if (DnsVpnStatus.current.recovery == DnsVpnStatus.Recovery.AUTHORIZATION) {
            showEmailSignIn = true
            loginRenderKey = null
            render()
            return
        }
        try {
            if (SavedProtection.load(this) == null) {
                controller.showMessage("The saved protection profile is unavailable. Contact support to restore this device’s setup.")
                return
            }
            val consent = VpnService.prepare(this)
            if (consent != null) {
                @Suppress("DEPRECATION")
                startActivityForResult(consent, REQUEST_REDEPLOY_VPN)
                return
            }
            // The service is started with only the action; no host or token extras are passed
            // here, unlike startDns.
            startForegroundService(
                Intent(this, AndroidVpnService::class.java)
                    .setAction(AndroidVpnService.ACTION_ENABLE)
            )
            pendingAlwaysOnGuide = true
        } catch (_: Exception) {
            controller.showMessage("Couldn’t redeploy the saved protection profile. Check system protection settings.")
        }
    }

    /**
     * Items depend on state: the home view, passkey setup and sign-out appear only when signed in,
     * and they are disabled while the controller is busy.
     */
    private fun showSettings(anchor: View) {
        val menu = PopupMenu(this, anchor)
        menu.menu.add("About").setOnMenuItemClickListener { showAbout(); true }
        if (controller.signedIn) menu.menu.add("My 23Protect").apply {
            isEnabled = !controller.busy
            setOnMenuItemClickListener {
                showMy23Protect = true
                controller.loadCustomerHome()
                render()
                true
            }
        }
        menu.menu.add("23Security Portal").setOnMenuItemClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/portal/")))
            } catch (_: ActivityNotFoundException) {
                controller.showMessage("No browser is available to open 23Security Portal.")
            }
            true
        }
        menu.menu.add("Notification settings").setOnMenuItemClickListener {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            )
            true
        }
        if (controller.signedIn && controller.canSetupPasskey) {
            menu.menu.add("Set up a passkey").apply {
                isEnabled = !controller.busy
                setOnMenuItemClickListener { startPasskeySetup(); true }
            }
        }
        if (controller.signedIn) {
            menu.menu.add("Sign out").apply {
                isEnabled = !controller.busy
                setOnMenuItemClickListener { controller.signOut(); true }
            }
        }
        menu.show()
    }

    private fun refreshAbout() {
        // Does nothing unless the About dialog is open. vpnListener and onStart call this, so the
        // dialog stays current.
        val view = aboutDetails ?: return
        // A profile that cannot be read shows as not configured instead of throwing. The device
        // falls back to the one stored in the profile.
        val profile = runCatching { SavedProtection.load(this) }.getOrNull()
        view.text = AboutPresentation.details(
            version = appVersion,
            status = DnsVpnStatus.current,
            device = controller.configuredDevice ?: profile?.request?.device,
            hasVpnProfile = profile?.request?.profile != null
        ) + "\n\nProtection events:\n" + ProtectionDiagnostics.summary(this)
    }

    private fun showAbout() {
        // 24 dp, converted to pixels. Vertical padding is half of it.
        val padding = (24 * resources.displayMetrics.density).toInt()
        val details = TextView(this).apply {
            textSize = 16f
            setTextIsSelectable(true)
            setPadding(padding, padding / 2, padding, padding / 2)
        }
        aboutDetails = details
        refreshAbout()
        AlertDialog.Builder(this)
            .setTitle("About 23Protect")
            .setView(ScrollView(this).apply { addView(details) })
            .setPositiveButton("Close", null)
            .setOnDismissListener { if (aboutDetails === details) aboutDetails = null }
            .show()
    }

    private fun openSecurityPortal(
        path: String = ""
    ) {
        // Only these four path suffixes are accepted. Any other value throws
        // IllegalArgumentException before a browser is opened.
        require(path in listOf("", "settings/", "credits/#create-credit-type", "account/?tab=subscription"))
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/portal/$path")))
        } catch (_: ActivityNotFoundException) {
            controller.showMessage("No browser is available to open 23Security Portal.")
        }
    }

    private fun maybeShowSetupNotice() {
        // At most one setup notice at a time. The controller's notice stays until
        // dismissSetupNotice, so render() and onResume retry it.
        if (!resumed || isFinishing || isDestroyed || setupDialog != null) return
        val notice = controller.setupNotice ?: return
        setupDialog = notice.show(
            this,
            {
                setupDialog = null
                controller.dismissSetupNotice()
                maybeShowAlwaysOnGuide()
            },
            {
                // The notice's action either replaces the assigned VPN or opens the portal root.
                if (notice.replaceVpn) controller.replaceAssignedVpn()
                else openSecurityPortal()
            }
        )
    }

    private fun maybeShowPasskeySetup() {
        // The offer waits behind any setup notice, whether shown or still pending, and behind a
        // busy controller.
        if (!resumed || isFinishing || isDestroyed || passkeyOfferDialog != null ||
            setupDialog != null || controller.setupNotice != null ||
            controller.busy || !controller.signedIn || !controller.offerPasskeySetup
        ) return
        passkeyOfferDialog = AlertDialog.Builder(this)
            .setTitle("Set up a passkey?")
            .setMessage("Next time, sign in to 23Protect or 23Security Portal with your fingerprint, face, or device PIN. Your email and password will still work.")
            .setPositiveButton("Set up a passkey") { _, _ -> startPasskeySetup() }
            .setNegativeButton("Not now", null)
            .create()
            .also { dialog ->
                dialog.setOnDismissListener {
                    // Any way of closing the offer, including after accepting it, tells the
                    // controller the offer was handled, so it is not offered again from here.
                    passkeyOfferDialog = null
                    controller.dismissPasskeySetupOffer()
                }
                dialog.show()
            }
    }

    private fun maybeShowPasskeyPassword() {
        if (!resumed || isFinishing || isDestroyed || passkeyPasswordDialog != null ||
            passkeyOfferDialog != null || setupDialog != null || controller.busy ||
            !controller.signedIn || !controller.passkeySetupNeedsPassword) return
        // The password is kept out of saved view state and out of autofill.
        val field = EditText(this).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            transformationMethod = PasswordTransformationMethod.getInstance()
            hint = "Account password"
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val spacing = (24 * resources.displayMetrics.density).toInt()
            setPadding(spacing, 0, spacing, 0)
            addView(field)
        }
        // The message comes from controller.message, so the controller decides the explanation
        // shown above the field.
        passkeyPasswordDialog = AlertDialog.Builder(this)
            .setTitle("Confirm your password")
            .setMessage(controller.message)
            .setView(content)
            .setPositiveButton("Continue") { _, _ ->
                val password = field.text.toString()
                // Cleared right after reading. An empty password just closes the request without
                // starting setup.
                field.text.clear()
                controller.dismissPasskeyPasswordRequest()
                if (password.isNotEmpty()) startPasskeySetup(password)
            }
            .setNegativeButton("Cancel", null)
            .create()
            .also { dialog ->
                dialog.setOnDismissListener {
                    field.text.clear()
                    passkeyPasswordDialog = null
                    controller.dismissPasskeyPasswordRequest()
                }
                dialog.show()
            }
    }

    /**
     * The controller fetches creation options and calls back. The callback cancels if the activity
     * is finishing, and otherwise starts system passkey creation with a signal that onDestroy can
     * cancel.
     */
    private fun startPasskeySetup(password: String? = null) {
        controller.beginPasskeySetup(password) { options ->
            if (isFinishing || isDestroyed) {
                controller.cancelPasskeySetup()
                return@beginPasskeySetup
            }
            val cancellation = CancellationSignal()
            passkeyCreationCancellation = cancellation
            try {
                CredentialManager.create(this).createCredentialAsync(
                    MutableContextWrapper(this),
                    CreatePublicKeyCredentialRequest(options),
                    cancellation,
                    mainExecutor,
                    PasskeySetupCallback(this, cancellation)
                )
            } catch (error: Exception) {
                passkeyCreationCancellation = null
                PasskeyCreationFailure.record(applicationContext, error)
                controller.cancelPasskeySetup(PasskeyCreationFailure.message(error))
            }
        }
    }

    /**
     * Follows the same pattern as startPasskeySetup, but for sign-in. Any failure falls back to
     * asking for email and password.
     */
    private fun startPasskeySignIn() = controller.beginPasskey { options ->
        if (isFinishing || isDestroyed) {
            controller.cancelPasskey()
            return@beginPasskey
        }
        val cancellation = CancellationSignal()
        passkeyCancellation = cancellation
        try {
            CredentialManager.create(this).getCredentialAsync(
                MutableContextWrapper(this),
                GetCredentialRequest(listOf(GetPublicKeyCredentialOption(options))),
                cancellation,
                mainExecutor,
                PasskeySignInCallback(this, cancellation)
            )
        } catch (_: Exception) {
            passkeyCancellation = null
            controller.cancelPasskey("Passkey sign-in is unavailable. Please sign in with email and password.")
        }
    }

    /**
     * On API 33 and newer, back is handled by a registered callback while the home view shows. It
     * is registered once and removed when the view closes. Older versions use onBackPressed.
     */
    private fun updateHomeBackHandler() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return
        if (showMy23Protect && myProtectBackCallback == null) {
            myProtectBackCallback = android.window.OnBackInvokedCallback {
                showMy23Protect = false
                render()
            }.also { callback ->
                onBackInvokedDispatcher.registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback
                )
            }
        } else if (!showMy23Protect) {
            myProtectBackCallback?.let(onBackInvokedDispatcher::unregisterOnBackInvokedCallback)
            myProtectBackCallback = null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (showMy23Protect) {
            showMy23Protect = false
            render()
        } else {
            super.onBackPressed()
        }
    }

    private fun updateHomeLoading() {
        // The waiting dialog shows only while the home view is open, the controller is busy and
        // the activity is resumed. Any other state removes it.
        if (showMy23Protect && controller.busy && resumed) {
            if (homeLoadingDialog == null) {
                homeLoadingDialog = PleaseWaitDialog.create(this).also(Dialog::show)
            }
        } else {
            homeLoadingDialog?.dismiss()
            homeLoadingDialog = null
        }
    }

    /**
     * Chooses the screen in priority order: home view, welcome, login, protection. Key checks skip
     * rebuilding the home and login screens when their inputs are unchanged. Each branch clears
     * the other screens' references.
     */
    private fun render() {
        controller.refreshConfiguredDevice()
        // Signing out closes the home view and forgets its scroll position and focus card.
        if (!controller.signedIn) {
            showMy23Protect = false
            customerHomePosition = null
            customerHomeFocusCard = null
        }
        updateHomeBackHandler()
        val participantHost = controller.configuredDevice?.hostname
        // Credits are enabled only when a device is configured and that host takes part in
        // credits.
        scheduleMonitor.creditsEnabled =
            participantHost != null && CreditParticipation.enabled(this, participantHost)
        updateHomeLoading()
        if (showMy23Protect) {
            val home = controller.customerHome
            val key = Pair(home, controller.customerHomeError)
            // The screen is rebuilt only when the home data or the error changes. Example: a
            // refresh returns a new CustomerHome, the key differs, so the old scroll position is
            // captured and then restored on the new screen.
            if (customerHomeRenderKey != key) {
                customerHomePosition = customerHomeScreen?.capturePosition(customerHomeFocusCard)
                    ?: customerHomePosition
                customerHomeRenderKey = key
                loginRenderKey = null
                customerScreen = null
                customerHomeScreen = CustomerHomeScreen(
                    context = this,
                    data = home,
                    busy = controller.busy,
                    message = controller.customerHomeError,
                    onBack = {
                        showMy23Protect = false
                        render()
                    },
                    onRefresh = { controller.loadCustomerHome() },
                    onMember = { dueCredits ->
                        customerHomeFocusCard = "Award Credits"
                        controller.loadCustomerHome(dueCredits)
                    },
                    onAction = controller::changeCustomerHome,
                    onPortal = ::openSecurityPortal
                ).also(::setContentView)
                customerHomeScreen!!.restorePosition(customerHomePosition)
                // A focus card set by onShowCredits lasts through the busy render and is dropped
                // after the first non-busy one.
                if (!controller.busy) customerHomeFocusCard = null
                maybeShowSetupNotice()
            } else {
                maybeShowSetupNotice()
            }
            return
        }
        if (controller.signedIn) {
            // Leaving the home view while signed in keeps its position for the next visit.
            customerHomePosition = customerHomeScreen?.capturePosition() ?: customerHomePosition
        }
        customerHomeScreen = null
        customerHomeRenderKey = null
        if (controller.signedIn) showEmailSignIn = false
        // The welcome screen is for users who have never signed in and have not asked for the
        // email form. It is built once and left in place.
        if (!controller.signedIn && !controller.hasSignedInBefore && !showEmailSignIn) {
            if (welcomeScreen == null) {
                loginRenderKey = null
                customerScreen = null
                welcomeScreen = SubscriptionWelcomeScreen(
                    activity = this,
                    onSignup = {
                        try {
                            startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/signup/"))
                            )
                        } catch (_: ActivityNotFoundException) {
                            android.widget.Toast.makeText(
                                this,
                                "No browser is available to open signup.",
                                android.widget.Toast.LENGTH_LONG
                            ).show()
                        }
                    },
                    onAlreadyHaveAccess = {
                        showEmailSignIn = true
                        render()
                    }
                ).also(::setContentView)
            }
            return
        }
        welcomeScreen = null
        // Login shows when signed out and either no device configuration is locked or the user
        // asked for the form. Example: locked configuration, signed out, form not requested, so
        // the flow falls through to the protection screen with a sign-in button.
        if (!controller.signedIn && (!controller.configurationLocked || showEmailSignIn)) {
            val key = Triple(controller.username, controller.busy, controller.message)
            if (loginRenderKey == key) return
            loginRenderKey = key
            customerScreen = null
            setContentView(
                LoginScreen(
                    this,
                    controller.username,
                    controller.busy,
                    controller.message,
                    isRegistration = !controller.hasSignedInBefore,
                    onProtectionSetup = if (controller.configurationLocked) ({
                        showEmailSignIn = false
                        loginRenderKey = null
                        render()
                    }) else null,
                    onMore = { showSettings(it) },
                    onPasskey = { startPasskeySignIn() }
                ) { username, password -> controller.signIn(username, password) }
            )
            return
        }
        loginRenderKey = null
        // The protection screen has no render key, so every render builds it again with the latest
        // status and data.
        customerScreen = CustomerScreen(
            context = this,
            configured = controller.configuredDevice,
            configurationLocked = controller.configurationLocked,
            devices = controller.devices,
            busy = controller.busy,
            message = controller.message,
            status = DnsVpnStatus.current,
            notificationsEnabled = getSystemService(NotificationManager::class.java).areNotificationsEnabled(),
            onSetup = { controller.setupProtection(it) },
            onSettings = { showSettings(it) },
            onSignIn = if (!controller.signedIn) ({
                showEmailSignIn = true
                loginRenderKey = null
                render()
            }) else null,
            selectedVpn = controller::selectedVpn,
            onSelectVpn = controller::selectVpn,
            onRedeploy = { redeployProtection() },
            schedules = controller.configuredDevice?.hostname
                ?.let { scheduleMonitor.contentFor(it) ?: ScheduleCardContent.loading() }
                ?: ScheduleCardContent.loading(),
            credits = controller.configuredDevice?.hostname
                ?.let { scheduleMonitor.creditsFor(it) ?: CreditsContent.loading() }
                ?: CreditsContent.loading(),
            onRedeem = { host, credit ->
                scheduleMonitor.redeem(host, credit)
            },
            showCredits = scheduleMonitor.creditsEnabled,
            onEnableAlwaysOn = { openProtectionSettings() },
            onTurnOff = if (controller.signedIn && DnsVpnStatus.current.phase != DnsVpnStatus.Phase.STOPPED) ::stopDns else null,
            onSaveVpn = { id -> if (controller.hasVpn(id)) exportVpn(id) else { pendingVpnSave = id; controller.loadVpn(id) } }
        ).also {
            setContentView(it)
            // After the content is swapped, pending prompts are tried in priority order.
            maybeShowSetupNotice()
            maybeShowPasskeySetup()
            maybeShowPasskeyPassword()
        }
    }

    /**
     * Distinct codes routed in onActivityResult and onRequestPermissionsResult.
     */
    private companion object {
        const val REQUEST_SAVE = 23
        const val REQUEST_VPN = 24
        const val REQUEST_NOTIFICATIONS = 25
        const val REQUEST_REDEPLOY_VPN = 26
        const val REQUEST_SAVE_BLOCK_PAGE_CERTIFICATE = 27
    }

    private var customerHomeScreen: CustomerHomeScreen? = null
    /**
     * The home data and error pair the home screen was last built with. render() clears it when
     * leaving the home view.
     */
    private var customerHomeRenderKey: Pair<CustomerHome?, String?>? = null
    private var customerHomePosition: CustomerHomeScreen.Position? = null
    /**
     * The card the home screen should keep in view while credits load.
     */
    private var customerHomeFocusCard: String? = null
    private var myProtectBackCallback: android.window.OnBackInvokedCallback? = null
    private var homeLoadingDialog: Dialog? = null
    /**
     * True while the customer home view replaces the other screens. It is saved in the bundle and
     * reset on sign-out.
     */
    private var showMy23Protect = false
}
