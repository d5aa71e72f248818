/*
 * My 23Protect (the customer home and its changes, each posted to the portal and
 * reloaded), and the schedules and credits cards of the protection screen, with a credit checked,
 * confirmed and redeemed.
 */
package com.quarilia.protect

import com.quarilia.protect.standin.OpenVpnStandIn
import com.quarilia.protect.standin.PortalStandIn
import com.quarilia.protect.standin.ServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    /**
     * Every change from the home screen must reach the portal and show up again after the reload.
     */
    @Test
    fun myProtectChangesArePostedAndReloaded() {
        // Sign in, decline the prompt, then open My 23Protect from the menu.
        val app = AppDriver().settle().tap("I already have access").signIn().tap("Not now").menu("My 23Protect")
        assertTrue(app.screen, "Welcome, Stand-in Family." in app.screen && "Filtering is on for every User Device." in app.screen)
        val account = PortalStandIn.account
        app.tap("Pause filtering")
        assertFalse(account.filtering)
        assertTrue(app.screen, "Filtering is off." in app.screen)
        app.tap("Resume filtering").tap("Internet blocking for Kids")
        assertTrue(account.filtering && account.policies.first().blocked)
        assertTrue(app.screen, "Internet off — Allowlist only is enabled" in app.screen)
        app.tap("Pause School nights")
        assertTrue(account.schedules.first().paused)
        assertTrue(app.screen, "School nights · Paused" in app.screen)
        // Choosing Teens sends only its policy id, 2.
        app.tap("Enable Homework").tap("Teens").tap("Enable")
        assertEquals(listOf(2L), account.onDemand.first().policyIds)
        assertTrue(app.screen, "Policies: Teens" in app.screen)
        app.tap("Anna").tap("Award Credit")
        assertTrue(app.screen, "Anna received a Screen time 30 min credit." in app.screen)
        app.tap("OK")
        // The awarded credit appears in the reloaded counts only after the dialog is dismissed.
        assertTrue(app.screen, "Anna: 1 credits awarded" in app.screen)
        // Another parent resumes the schedule meanwhile: pausing from the stale view is refused.
        synchronized(PortalStandIn) { account.schedules.first().paused = false }
        // The screen still shows the schedule as paused, so it offers Resume, and the portal does
        // not confirm that change.
        app.tap("Resume School nights")
        assertTrue(app.screen, "Change not confirmed" in app.screen)
        app.tap("OK").tap("Refresh")
        assertTrue(app.screen, "School nights · Active" in app.screen)
        // Back leads to the device chooser.
        app.tap("Back")
        assertTrue(app.screen, "Choose the User Device to configure on this phone." in app.screen)
    }

    /**
     * Sets up protection on the phone, reads the schedules card, and redeems a credit through its
     * confirmation.
     */
    @Test
    fun protectionScreenShowsSchedulesAndRedeemsACredit() {
        val app = AppDriver().settle().tap("I already have access").signIn().tap("Not now").tap("Android Phone")
        OpenVpnStandIn.serverUp = false
        app.tap("Setup 23Protect").answer().answer().tap("Skip for now").tap("Later")
        assertTrue(app.screen, "MY SCHEDULES\nKids\nSchool nights · " in app.screen)
        // Homework is on for Kids, so the check asks for a confirmation first.
        synchronized(PortalStandIn) { PortalStandIn.account.onDemand.first().apply { enabled = true; policyIds = listOf(1L) } }
        // With Homework already on for Kids, redeeming first shows a confirmation instead of
        // redeeming at once.
        app.tap("Redeem Screen time 30 min · 30 min")
        assertTrue(app.screen, "Redeem Screen time 30 min?" in app.screen)
        app.tap("Redeem credit")
        assertTrue(app.screen, "Screen time 30 min · " in app.screen && "left" in app.screen)
        // The redeemed credit leaves the host's available list and becomes its active one.
        assertTrue(ServiceStandIn.available.getValue("anna.dns.example").isEmpty())
        assertTrue(ServiceStandIn.active.containsKey("anna.dns.example"))
    }
}
