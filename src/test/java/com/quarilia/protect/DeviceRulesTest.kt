/*
 * The rules that reporting, About and the protection screen rest on: the connection report queue,
 * the About text and the protection status texts.
 */
package com.quarilia.protect

import com.quarilia.protect.android.AboutPresentation
import com.quarilia.protect.android.ConfiguredDeviceStore
import com.quarilia.protect.android.DnsVpnStatus.Phase
import com.quarilia.protect.android.DnsVpnStatus.Recovery
import com.quarilia.protect.android.DnsVpnStatus.Snapshot
import com.quarilia.protect.android.DnsVpnStatus.Transport
import com.quarilia.protect.android.MobileConnectionStore
import com.quarilia.protect.android.MobileIdentity
import com.quarilia.protect.android.ProtectionPresentation
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies an application Context, so the real SharedPreferences code runs in these
 * tests.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    @Test
    fun reportQueueKeepsOnlyTheNewestUntilThatOneIsAcknowledged() {
        val context = RuntimeEnvironment.getApplication()
        // No identity is saved yet, so enqueue returns early and nothing is stored.
        MobileConnectionStore.enqueue(context, "a.dns.example", "doh", emptyList())
        assertNull(MobileConnectionStore.load(context))
        MobileConnectionStore.save(context, MobileIdentity("a.dns.example", "i", "t"))
        // The hostname differs from the saved identity's, so no report is queued and the sequence
        // stays at 0.
        MobileConnectionStore.enqueue(context, "b.dns.example", "doh", emptyList())
        assertNull(MobileConnectionStore.load(context)!!.pending)
        // This first matching report takes sequence 1.
        MobileConnectionStore.enqueue(context, "a.dns.example", "doh", emptyList())
        val first = MobileConnectionStore.load(context)!!
        // This report replaces the first one and takes sequence 2.
        MobileConnectionStore.enqueue(context, "a.dns.example", "vpn", listOf("10.23.0.2"))
        val second = MobileConnectionStore.load(context)!!
        assertEquals(2L, second.sequence)
        val report = JSONObject(second.pending!!)
        // The report carries the version, the hostname, the installation id "i" from the identity,
        // the new sequence and the transport, in that order of checks.
        assertEquals(listOf(1, "a.dns.example", "i", 2L, "vpn"), listOf(report.getInt("version"), report.getString("hostname"), report.getString("installation_id"), report.getLong("sequence"), report.getString("transport")))
        assertEquals("10.23.0.2", report.getJSONArray("addresses").getString(0))
        // The first report's sequence, 1, differs from the stored 2, so the newer report must stay
        // pending.
        MobileConnectionStore.acknowledge(context, first)
        assertEquals(second.pending, MobileConnectionStore.load(context)!!.pending)
        MobileConnectionStore.acknowledge(context, second)
        assertNull(MobileConnectionStore.load(context)!!.pending)
        // deviceKey is stored on its first call, so a second call returns the same value.
        assertEquals(MobileConnectionStore.deviceKey(context), MobileConnectionStore.deviceKey(context))
        assertTrue(MobileConnectionStore.deviceKey(context).matches(Regex("[a-f0-9]{64}")))
    }

    /**
     * An active authenticated-VPN snapshot with two tunnel addresses. Each test below uses copies
     * of it that change only the phase or the recovery.
     */
    private val on = Snapshot(Phase.ACTIVE, "a.dns.example", "", Transport.AUTHENTICATED_VPN, tunnelAddresses = listOf("10.23.0.2", "fd00::2"))

    @Test
    fun aboutNamesTheDeviceProfileTunnelAndService() {
        val device = ConfiguredDeviceStore.Device("A", "", "a.dns.example", "17", "Phone VPN", "phone")
        // The device type "phone" shows as "Android Phone", both tunnel addresses are joined with
        // a comma, and the authenticated VPN transport shows as "VPN".
        assertEquals("Assigned device type: Android Phone\n\n23Protect app version: 1.0\n\nVPN profile: Phone VPN\n\n" +
            "Tunnel IP address: 10.23.0.2, fd00::2\n\nActive service: VPN", AboutPresentation.details("1.0", on, device))
        // With the VPN name and device type cleared and the phase STARTING, each line falls back
        // to its placeholder text.
        val unnamed = AboutPresentation.details("1.0", Snapshot(Phase.STARTING, null, ""), device.copy(vpnName = null, deviceType = null))
        assertTrue(unnamed, "Not recorded (sign in to refresh)" in unnamed && "Name unavailable (sign in to refresh)" in unnamed && "Connecting…" in unnamed && "Not assigned" in unnamed)
        // Without a device and with the phase ERROR, the details say the device is not enrolled,
        // no profile is installed and no service is active.
        val none = AboutPresentation.details("1.0", on.copy(phase = Phase.ERROR))
        assertTrue(none, "Not enrolled" in none && "VPN profile: Not installed" in none && "Active service: None" in none)
    }

    @Test
    fun protectionTextsPutRecoveryBeforePhase() {
        // With no recovery set, the ACTIVE phase alone decides the status and the message.
        assertEquals("Protection is on" to "This User Device is protected.", ProtectionPresentation.status(on) to ProtectionPresentation.message(on))
        assertEquals("Redeploy 23Protect", ProtectionPresentation.action(on.copy(phase = Phase.STOPPED)))
        // The NETWORK recovery on an ERROR phase chooses both the waiting status and the retry
        // action.
        val lost = on.copy(phase = Phase.ERROR, recovery = Recovery.NETWORK)
        assertEquals("Waiting for an internet connection" to "Retry now", ProtectionPresentation.status(lost) to ProtectionPresentation.action(lost))
        // A recovery decides the action even while the phase is ACTIVE, which shows that recovery
        // is checked before the phase.
        assertEquals("Sign in", ProtectionPresentation.action(on.copy(recovery = Recovery.AUTHORIZATION)))
        assertEquals("Protection permission is needed" to "Restore permission",
            ProtectionPresentation.status(on.copy(recovery = Recovery.PERMISSION)) to ProtectionPresentation.action(on.copy(recovery = Recovery.PERMISSION)))
        assertEquals("Protection setup was removed" to "Redeploy 23Protect",
            ProtectionPresentation.status(on.copy(recovery = Recovery.REMOVED)) to ProtectionPresentation.action(on.copy(recovery = Recovery.REMOVED)))
        // The SETUP recovery has no text of its own here, so the status falls back to the general
        // attention text.
        assertEquals("Protection needs attention", ProtectionPresentation.status(on.copy(phase = Phase.ERROR, recovery = Recovery.SETUP)))
    }
}
