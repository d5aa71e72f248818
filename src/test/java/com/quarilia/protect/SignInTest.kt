/*
 * The welcome screen, password sign-in and sign-out, passkeys without a provider, and
 * the device list, each run from MainActivity against the portal stand-in.
 */
package com.quarilia.protect

import android.content.Intent
import com.quarilia.protect.android.ConfiguredDeviceStore
import com.quarilia.protect.standin.PortalStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts a fresh AppDriver from the welcome screen and taps through sign-in. It checks
 * the screen text, started intents, the controller's busy, signedIn and device state, and, for
 * sign-out, the portal's session table.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    @Test
    fun welcomeOpensSignupInBrowserAndSignInForm() {
        val app = AppDriver().settle().tap("Sign up")
        // nextStartedActivity removes the browser intent from the activity's queue, so it is
        // checked once.
        val browser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://vendor.example/signup/", browser.dataString)
        app.tap("I already have access")
        assertTrue(app.screen, "Sign in to set up 23Protect" in app.screen && "<Password: >" in app.screen)
    }

    @Test
    fun passwordSignInListsDevicesAndSignOutReturnsToForm() {
        val app = AppDriver().settle().tap("I already have access").signIn()
        assertTrue(app.screen, "Set up a passkey?" in app.screen)
        app.tap("Not now")
        assertTrue(app.screen, "Anna’s phone" in app.screen && "Family tablet" in app.screen)
        app.menu("Sign out")
        assertFalse(app.activity.controller.signedIn)
        assertTrue(app.screen, "Sign in to 23Protect" in app.screen && "Signed out." in app.screen)
        // The portal's logout deletes the session, so no signed-in session may remain.
        assertTrue(PortalStandIn.account.sessions.values.none { it.customer })
    }

    @Test
    fun refusedSignInsShowTheirMessages() {
        val app = AppDriver().settle().tap("I already have access")
        app.signIn(password = "wrong")
        assertTrue(app.screen, "The email address or password is incorrect." in app.screen)
        // An empty email gets the same message as a wrong password.
        app.signIn(email = "")
        assertTrue(app.screen, "The email address or password is incorrect." in app.screen)
        // The repeat alone adds five failures, reaching the limit. The correct password afterwards
        // is refused with the lockout message.
        repeat(PortalStandIn.PASSWORD_ATTEMPTS) { app.signIn(password = "wrong") }
        app.signIn()
        assertTrue(app.screen, "Too many failed attempts. Try again in 15 minutes." in app.screen)
        assertFalse(app.activity.controller.signedIn)
    }

    @Test
    fun passkeysWithoutProviderFallBackToEmail() {
        // The credential shadow answers every passkey request with TYPE_NO_CREDENTIAL. The app
        // must show its message and end neither busy nor signed in.
        val app = AppDriver().settle().tap("I already have access").tap("Sign in with a passkey")
        assertTrue(app.screen, "No matching passkey was found." in app.screen)
        assertFalse(app.activity.controller.busy || app.activity.controller.signedIn)
        // Passkey creation fails with TYPE_NO_CREATE_OPTIONS. The app shows the provider hint and
        // keeps the device list.
        app.signIn().tap("Set up a passkey")
        val noProvider = "Enable a passkey provider in Android’s passwords and passkeys settings, then try again."
        assertTrue(app.screen, noProvider in app.screen && "Anna’s phone" in app.screen)
        // The menu path to passkey setup gives the same hint, and the session is kept.
        app.menu("Set up a passkey")
        assertTrue(app.screen, noProvider in app.screen)
        assertTrue(app.activity.controller.signedIn)
    }

    @Test
    fun deviceListChoosesVpnAndKeepsConfiguredDevice() {
        val app = AppDriver().settle().tap("I already have access").signIn().tap("Not now")
        // The configured device offers one button per VPN, phone then tablet, before the next
        // device.
        assertTrue(app.screen, "Which device are you setting up?\n[Android Phone]\n[Android Tablet]\nFamily tablet" in app.screen)
        assertTrue(app.screen, "Assigned device: Android Tablet\n[Setup 23Protect]" in app.screen)
        app.tap("Android Tablet")
        val anna = app.activity.controller.devices!!.devices.first()
        // The tap records VPN 18 as the selection for that device.
        assertEquals("18", app.activity.controller.selectedVpn(anna))
        app.tap("Setup 23Protect").answer()
        assertEquals("18", ConfiguredDeviceStore.load(app.activity)?.vpnId)
        // The activity is torn down fully. A new one shows the configured device from
        // ConfiguredDeviceStore without another sign-in.
        app.launch.pause().stop().destroy()
        val again = AppDriver(start = false).settle()
        assertTrue(again.screen, "CONFIGURED USER DEVICE\nAnna’s phone\nPolicy: Kids" in again.screen)
    }
}
