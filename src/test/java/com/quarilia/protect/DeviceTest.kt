/*
 * Protection restored after a reboot, connection reports sent to the portal and
 * kept until acknowledged, and the About dialog and settings menu.
 */
package com.quarilia.protect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import com.quarilia.protect.android.AndroidVpnService
import com.quarilia.protect.android.DnsVpnStatus
import com.quarilia.protect.android.DnsVpnStatus.Phase
import com.quarilia.protect.android.MobileConnectionReporter
import com.quarilia.protect.android.MobileConnectionStore
import com.quarilia.protect.standin.OpenVpnStandIn
import com.quarilia.protect.standin.PortalStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DeviceTest : AppTest() {
    /** Family tablet protected on DoH (its VPN server out of reach), every prompt answered. */
    private fun protectedTablet(): AppDriver {
        val app = AppDriver().settle().tap("I already have access").signIn().tap("Not now")
        OpenVpnStandIn.serverUp = false
        return app.tap("Setup 23Protect").answer().answer().tap("Skip for now").tap("Later")
    }

    /** Waits for a background thread's work to show. */
    private fun await(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    /** A reboot: the app and its service end, then the system announces the boot. */
    private fun reboot(app: AppDriver, action: String = Intent.ACTION_BOOT_COMPLETED): Intent? {
        app.close()
        val context = RuntimeEnvironment.getApplication()
        while (shadowOf(context).nextStartedService != null) Unit
        // Robolectric doesn't deliver to manifest receivers by itself: the ones that the package
        // manager lists for the action are registered as Android would have them.
        context.packageManager.queryBroadcastReceivers(Intent(action).setPackage(context.packageName), 0).forEach {
            context.registerReceiver(Class.forName(it.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver, IntentFilter(action), Context.RECEIVER_EXPORTED)
        }
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
        var started: Intent? = null
        await { shadowOf(context).nextStartedService?.also { started = it } != null }
        return started
    }

    @Test
    fun bootRestoresEnabledProtectionOnly() {
        val app = protectedTablet()
        val restart = reboot(app)!!
        assertEquals(AndroidVpnService.ACTION_RESTORE, restart.action)
        RuntimeEnvironment.getApplication().startForegroundService(restart)
        val restored = AppDriver(start = false).settle()
        assertEquals(Phase.READY, DnsVpnStatus.current.phase)
        assertTrue(restored.screen, "Family tablet\nPolicy: Teens\nProtection is on" in restored.screen)
        restored.tap("Sign in").signIn().tap("Not now").tap("Turn off protection")
        assertNull(reboot(restored, Intent.ACTION_MY_PACKAGE_REPLACED))
    }

    @Test
    fun connectionReportsStayQueuedUntilThePortalAcknowledgesThem() {
        val app = protectedTablet()
        val context = app.activity.applicationContext
        val enrollment = { synchronized(PortalStandIn) { PortalStandIn.account.enrollments.values.single { it.hostname == "family.dns.example" } } }
        await { enrollment().reports.any { it.getString("transport") == "doh" } && MobileConnectionStore.load(context)?.pending == null }
        // The portal is down: the report of protection turned off waits in the queue.
        PortalStandIn.up = false
        app.tap("Turn off protection")
        await { MobileConnectionStore.load(context)?.pending?.contains("\"off\"") == true }
        Thread.sleep(500)
        assertNotNull(MobileConnectionStore.load(context)!!.pending)
        // Back up: the next report goes out and is acknowledged.
        PortalStandIn.up = true
        MobileConnectionReporter.observe(context, DnsVpnStatus.current, force = true)
        await { MobileConnectionStore.load(context)?.pending == null }
        assertEquals("off", enrollment().reports.last().getString("transport"))
        // The User Device is deleted: the portal refuses the token, and reporting stops.
        synchronized(PortalStandIn) { PortalStandIn.account.devices.removeIf { it.hostname == "family.dns.example" } }
        MobileConnectionReporter.observe(context, DnsVpnStatus.current, force = true)
        await { false.also { Thread.sleep(300) } }
        val count = enrollment().reports.size
        synchronized(PortalStandIn) { PortalStandIn.account.devices += PortalStandIn.UserDevice("Family tablet", 2, "family.dns.example", 6, false, mutableListOf()) }
        MobileConnectionReporter.observe(context, DnsVpnStatus.current, force = true)
        Thread.sleep(500)
        assertEquals(count, enrollment().reports.size)
        assertNotNull(MobileConnectionStore.load(context)!!.pending)
    }

    @Test
    fun aboutAndTheSettingsMenuDoWhatTheySay() {
        val app = protectedTablet().menu("About")
        assertTrue(app.screen, "About 23Protect" in app.screen && "Assigned device type: Android Tablet" in app.screen)
        assertTrue(app.screen, "23Protect app version: 1.0" in app.screen && "Tunnel IP address: 192.0.2.1" in app.screen && "Active service: DoH" in app.screen)
        assertTrue(app.screen, "Protection events:" in app.screen && "SERVICE_START" in app.screen)
        app.tap("Close").menu("23Security Portal")
        assertEquals("https://vendor.example/portal/", shadowOf(app.activity).nextStartedActivity.dataString)
        app.menu("Notification settings")
        val settings = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to app.activity.packageName, settings.action to settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        app.menu("My 23Protect")
        assertTrue(app.screen, "Welcome, Stand-in Family." in app.screen)
    }
}
