/*
 * Saving a VPN's OpenVPN profile and the block-page certificate through the
 * document picker, redeploying saved protection after sign-out (and what the profile status check
 * says when the User Device is removed), and replacing a VPN that another phone holds.
 */
package com.quarilia.protect

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.quarilia.protect.android.ConfiguredDeviceStore
import com.quarilia.protect.android.DnsVpnStatus
import com.quarilia.protect.android.DnsVpnStatus.Phase
import com.quarilia.protect.android.PendingVpnReplacement
import com.quarilia.protect.android.SavedProtection
import com.quarilia.protect.dns.OpenVpnDnsProfile
import com.quarilia.protect.standin.OpenVpnStandIn
import com.quarilia.protect.standin.PortalStandIn
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SetupTest : AppTest() {
    /**
     * "Not now" dismisses the passkey offer that follows a password sign-in, leaving the device
     * list on screen.
     */
    private fun signedIn() = AppDriver().settle().tap("I already have access").signIn().tap("Not now")

    /** Saves what the open document picker is asked for into a file of the app's. */
    private fun pick(app: AppDriver, name: String): File =
        File(app.activity.cacheDir, name).also { app.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(it))) }

    /** Sets up the Family tablet with its VPN server out of reach, so that DNS runs on DoH. */
    private fun protectTablet(app: AppDriver): AppDriver {
        // serverUp is set before setup, so the engine reports a connection timeout instead of
        // connecting.
        OpenVpnStandIn.serverUp = false
        return app.tap("Setup 23Protect").answer().answer()
    }

    @Test
    fun vpnProfileAndBlockPageCertificateAreSavedThroughThePicker() {
        // Choosing Android Tablet selects VPN 18 of the configured device, so the suggested file
        // name is 23protect-18.ovpn.
        val app = signedIn().tap("Android Tablet").tap("Save VPN configuration")
        assertEquals("23protect-18.ovpn", shadowOf(app.activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        // pick returns the file URI to the activity, which writes the downloaded profile there;
        // the test then reads it back.
        val profile = pick(app, "vpn.ovpn").readText()
        assertTrue(app.screen, "VPN configuration saved. Import the .ovpn file into OpenVPN Connect." in app.screen)
        // The profile begins with "# " and the VPN's name, as the portal serves it. It must also
        // still pass validate.
        assertTrue(profile, profile.startsWith("# Anna tablet VPN\nclient\n") && OpenVpnDnsProfile.validate(profile).isNotEmpty())
        protectTablet(app)
        assertTrue(app.screen, "Set up block pages" in app.screen)
        app.tap("Download certificate")
        val certificate = pick(app, "blockpage.crt")
        assertTrue(app.screen, "Install block-page certificate" in app.screen)
        val parsed = CertificateFactory.getInstance("X.509").generateCertificate(certificate.inputStream()) as X509Certificate
        // X509Certificate.getBasicConstraints gives -1 for a certificate that is not a CA, so a
        // value of 0 or more proves a CA was saved.
        assertTrue(parsed.basicConstraints >= 0)
    }

    @Test
    fun blockPagePickerWithoutALocationSaysSo() {
        val app = protectTablet(signedIn())
        // RESULT_OK with an Intent that carries no data is a picker that returned no URI. Later
        // dismisses the next prompt.
        app.tap("Download certificate").answer(Activity.RESULT_OK, Intent()).tap("Later")
        assertTrue(app.screen, "No save location was returned for the block-page certificate. Please try again." in app.screen)
    }

    @Test
    fun savedProtectionIsRedeployedAfterSignOut() {
        // Protection is turned off and the user signs out, but the saved record must survive for
        // Redeploy.
        val app = protectTablet(signedIn()).tap("Skip for now").tap("Later").tap("Turn off protection").menu("Sign out")
        assertTrue(app.screen, "Protection is off" in app.screen && "[Redeploy 23Protect]" in app.screen && "[Sign in]" in app.screen)
        // Another VPN app has taken the consent meanwhile.
        ShadowVpnService.setPrepareResult(Intent())
        // Because prepare now returns an Intent, consent is asked again, and answer() grants it
        // before enabled is checked.
        app.tap("Redeploy 23Protect").answer().tap("Later")
        assertEquals(Phase.READY, DnsVpnStatus.current.phase)
        assertTrue(SavedProtection.load(app.activity)!!.enabled)
    }

    @Test
    fun aRemovedUserDeviceEndsProtectionAndRedeployOffersANewSetup() {
        // Android Phone selects VPN 17. Its profile's certificate names a VPN that the portal
        // holds, so the engine can connect.
        val app = signedIn().tap("Android Phone").tap("Setup 23Protect").answer().answer().tap("Skip for now").tap("Later")
        app.until { DnsVpnStatus.current.transport == DnsVpnStatus.Transport.AUTHENTICATED_VPN }
        // The parent deletes the User Device in the portal: the VPN server drops it, and the status check says removed.
        synchronized(PortalStandIn) { PortalStandIn.account.devices.removeIf { it.hostname == "anna.dns.example" } }
        // until keeps polling because the removal is noticed on other threads, not in this call.
        app.until { DnsVpnStatus.current.recovery == DnsVpnStatus.Recovery.REMOVED }
        assertTrue(app.screen, "Protection setup was removed" in app.screen)
        app.tap("Redeploy 23Protect")
        assertTrue(app.screen, "Set up protection again" in app.screen)
        app.tap("Continue")
        // Continue clears both the configured device and the saved protection record.
        assertNull(ConfiguredDeviceStore.load(app.activity))
        assertNull(SavedProtection.load(app.activity))
        assertTrue(app.screen, "User Devices" in app.screen && "Family tablet" in app.screen && "Anna’s phone" !in app.screen)
    }

    @Test
    fun aVpnHeldByAnotherPhoneIsReplacedAndEnrolled() {
        val app = signedIn().tap("Android Phone")
        // Marks VPN 17 as held by another installation id. Enrollment then answers 409 with
        // can_replace, which the app shows as the replace prompt.
        synchronized(PortalStandIn) { PortalStandIn.account.vpn("17")!!.installation = "00000000-0000-4000-8000-000000000001" }
        app.tap("Setup 23Protect")
        assertTrue(app.screen, "Replace assigned VPN?" in app.screen)
        app.tap("Replace VPN")
        // replace puts a new Vpn with the next id, 40, at VPN 17's index, so the first VPN is now
        // the replacement. A set installation shows it was enrolled right after.
        val replacement = synchronized(PortalStandIn) { PortalStandIn.account.devices.first().vpns.first() }
        assertEquals(40L, replacement.id)
        assertFalse(replacement.installation.isNullOrEmpty())
        // The pending replacement for this account is cleared once it is done.
        assertNull(PendingVpnReplacement.load(app.activity, PortalStandIn.EMAIL))
        // Grants the VPN consent that the enrollment leads to, after which VPN 40 is the one
        // stored.
        app.answer()
        assertEquals("40", ConfiguredDeviceStore.load(app.activity)?.vpnId)
        assertTrue(app.screen, "Anna’s phone\nPolicy: Kids\nProtection is on" in app.screen)
    }
}
