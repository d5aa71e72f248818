/*
 * Protection turned on from a listed device through VPN consent and
 * AndroidVpnService, then off again, and DNS filtered on the DoH path and on the primary VPN path,
 * with the TUN stand-in as the device's tunnel and the DoH and OpenVPN stand-ins behind it.
 */
package com.quarilia.protect

import android.net.ConnectivityManager
import com.quarilia.protect.android.DnsVpnStatus
import com.quarilia.protect.android.DnsVpnStatus.Phase
import com.quarilia.protect.android.DnsVpnStatus.Transport
import com.quarilia.protect.android.SavedProtection
import com.quarilia.protect.dns.DnsPacket
import com.quarilia.protect.standin.OpenVpnStandIn
import com.quarilia.protect.standin.ServiceStandIn
import com.quarilia.protect.standin.TunStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ProtectionTest : AppTest() {
    /**
     * Signs in and sets up the Family tablet, whose Teens policy blocks games.example, while its
     * VPN server is out of reach, so that DNS stays on the DoH fallback.
     */
    private fun protectedTablet(): AppDriver {
        val app = AppDriver().settle().tap("I already have access").signIn().tap("Not now").tap("Setup 23Protect")
        OpenVpnStandIn.serverUp = false
        assertNotNull("VPN consent is asked", shadowOf(app.activity).peekNextStartedActivityForResult())
        return app.answer()
    }

    /** A DNS query for name, sent through the tunnel; returns the answer's RCODE and addresses. */
    private fun lookup(tun: TunStandIn.Device, name: String, from: Int = 0xC0000201.toInt(), to: Int = 0xC0000235.toInt()): Pair<Int, List<String>>? {
        val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + byteArrayOf(0, 0, 1, 0, 1)
        tun.write(DnsPacket(from, to, 40_000, 53, 17, query).encode())
        val reply = tun.read(if (to == 0xC0000235.toInt()) 15_000 else 3_000) ?: return null
        val dns = reply.copyOfRange(28, reply.size)
        assertEquals(0x1234, ((dns[0].toInt() and 255) shl 8) or (dns[1].toInt() and 255))
        val answers = (0 until dns[7].toInt()).map { index ->
            val at = dns.size - (index + 1) * 16 + 12
            dns.copyOfRange(at, at + 4).joinToString(".") { (it.toInt() and 255).toString() }
        }
        return (dns[3].toInt() and 0x0F) to answers.reversed()
    }

    @Test
    fun protectionTurnsOnThroughTheServiceAndOffFromTheScreen() {
        val phases = mutableListOf<Phase>()
        val record = { phases += DnsVpnStatus.current.phase }
        DnsVpnStatus.subscribe(record)
        val app = protectedTablet()
        DnsVpnStatus.unsubscribe(record)
        val service = shadowOf(app.service!!.get())
        assertEquals(23, service.lastForegroundNotificationId)
        assertNotNull(service.lastForegroundNotification)
        assertTrue(phases.toString(), phases.containsAll(listOf(Phase.STARTING, Phase.READY)))
        assertTrue(app.screen, "Family tablet\nPolicy: Teens\nProtection is on" in app.screen)
        assertEquals(listOf("192.0.2.1/32"), app.tunnel().config.addresses)
        app.tap("Turn off protection")
        assertTrue(app.screen, "Protection is off" in app.screen && "[Redeploy 23Protect]" in app.screen)
        assertFalse(SavedProtection.load(app.activity)!!.enabled)
        assertTrue(service.isStoppedBySelf)
    }

    @Test
    fun revokedPermissionEndsProtection() {
        val app = protectedTablet()
        app.service!!.get().onRevoke()
        app.settle()
        assertEquals(Phase.ERROR, DnsVpnStatus.current.phase)
        assertTrue(app.screen, "Protection permission is needed" in app.screen)
        assertTrue(shadowOf(app.service!!.get()).isStoppedBySelf)
        // Android then destroys the stopped service; the status still says what restores protection.
        app.service!!.destroy().also { app.service = null }
        app.settle()
        assertTrue(app.screen, "Protection permission is needed" in app.screen)
    }

    @Test
    fun tunnelQueriesAreAnsweredByTheResolverAsThePolicyFilters() {
        val app = protectedTablet()
        val tun = app.tunnel()
        assertEquals(0 to listOf("203.0.113.10"), lookup(tun, "example.com"))
        assertEquals(0 to listOf(ServiceStandIn.BLOCK_PAGE), lookup(tun, "games.example"))
        assertEquals(3 to emptyList<String>(), lookup(tun, "unknown.example"))
        app.settle()
        assertEquals(Phase.ACTIVE, DnsVpnStatus.current.phase)
        // The device goes offline: DoH can't be reached, so queries fail closed and the status says so.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        Thread.sleep(1_200)
        assertEquals(2 to emptyList<String>(), lookup(tun, "news.example"))
        app.settle()
        assertEquals(Phase.ERROR, DnsVpnStatus.current.phase)
        assertTrue(app.screen, "Waiting for an internet connection" in app.screen)
    }

    @Test
    fun primaryVpnCarriesFilteredDnsAndFallsBackToDohWhenItStops() {
        val app = AppDriver().settle().tap("I already have access").signIn().tap("Not now").tap("Android Phone").tap("Setup 23Protect").answer()
        app.until { DnsVpnStatus.current.transport == Transport.AUTHENTICATED_VPN }
        assertEquals("Authenticated DNS VPN active; DNS verified", DnsVpnStatus.current.detail)
        assertTrue(app.screen, "Anna’s phone\nPolicy: Kids\nProtection is on" in app.screen)
        app.tunnel()
        val vpn = app.tunnel()
        assertEquals(listOf("10.23.0.1/32", "195.46.39.0/24") to listOf("10.23.0.1"), vpn.config.routes to vpn.config.dns)
        val (client, resolver) = 0x0A170002 to 0x0A170001
        assertEquals(0 to listOf("203.0.113.10"), lookup(vpn, "example.com", client, resolver))
        assertEquals(0 to listOf(ServiceStandIn.BLOCK_PAGE), lookup(vpn, "video.example", client, resolver))
        assertNull("not a VPN resolver", lookup(vpn, "example.com", client, 0x0A170009))
        assertNull("not this phone's address", lookup(vpn, "example.com", 0x0A170003, resolver))
        // The VPN server goes away: the engine disconnects and DNS goes back to DoH.
        OpenVpnStandIn.serverUp = false
        val fallback = app.tunnel()
        app.settle()
        assertEquals(Transport.DIRECT_DOH, DnsVpnStatus.current.transport)
        assertEquals(0 to listOf("203.0.113.10"), lookup(fallback, "example.com"))
    }
}
