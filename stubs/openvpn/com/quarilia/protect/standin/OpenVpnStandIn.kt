/*
 * Stand-in for the native OpenVPN engine and its server (vpn.example), which can't be had here;
 * protect_openvpn.c hands run and stop to it. It does what a connected engine does through
 * NativeOpenVpn's own callbacks: the tunnel address (ifconfig) and DNS server (dhcp-option DNS)
 * come from the profile, the client certificate names the VPN, and then the DNS queries that the
 * app sends into the packet channel are answered from the stand-in resolver's zone, for the User
 * Device that holds the VPN, until the app stops the engine, the server goes down or the VPN is
 * removed.
 */
package com.quarilia.protect.standin

import com.quarilia.protect.dns.DnsTrafficFilter
import com.quarilia.protect.dns.VpnDnsProbe
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap

object OpenVpnStandIn {
    /** Whether the VPN server answers; when it goes down, connected engines disconnect. */
    @Volatile var serverUp = true
    private val stopped = ConcurrentHashMap.newKeySet<Long>()

    @JvmStatic
    fun run(engine: Any, handle: Long, profile: String): Int {
        val callbacks = engine.javaClass.declaredMethods.associateBy { it.name }
        fun call(name: String, vararg args: Any): Any? = callbacks.getValue(name).apply { isAccessible = true }.invoke(engine, *args)
        val address = Regex("^ifconfig\\s+(\\S+)", RegexOption.MULTILINE).find(profile)?.groupValues?.get(1)
        val resolver = Regex("^dhcp-option\\s+DNS\\s+(\\S+)", RegexOption.MULTILINE).find(profile)?.groupValues?.get(1)
        val vpnId = runCatching {
            val pem = profile.substringAfter("<cert>").substringBefore("</cert>")
            val cert = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(pem.trim().toByteArray())) as X509Certificate
            cert.subjectX500Principal.name.removePrefix("CN=client-")
        }.getOrNull()
        val hostname = synchronized(PortalStandIn) { PortalStandIn.account.devices.firstOrNull { device -> device.vpns.any { it.id.toString() == vpnId } }?.hostname }
        if (!serverUp || address == null || resolver == null || hostname == null) {
            call("onCoreEvent", if (hostname == null) "AUTH_FAILED" else "CONNECTION_TIMEOUT", true)
            return 1
        }
        call("resetTunnel")
        call("addTunnelAddress", address)
        call("addTunnelDns", resolver)
        call("setTunnelMtu", 1_500)
        val fd = call("establishTunnel") as Int
        if (fd < 0) return 1
        call("onCoreEvent", "CONNECTED", false)
        val channel = TunStandIn.descriptor(fd)
        FileInputStream(channel).use { input ->
            FileOutputStream(channel).use { output ->
                val buffer = ByteArray(65_535)
                val revents = ShortArray(1)
                // The server drops the client once its VPN is gone from the account.
                while (handle !in stopped && serverUp && synchronized(PortalStandIn) { PortalStandIn.account.vpn(vpnId!!) } != null) {
                    if (TunStandIn.poll(intArrayOf(fd), shortArrayOf(1), revents, 100) <= 0 || revents[0].toInt() and 1 == 0) continue
                    val length = input.read(buffer)
                    if (length < 0) break
                    val packet = buffer.copyOf(length)
                    val query = DnsTrafficFilter.inspect(packet) ?: continue
                    if (query.protocol != 17 || query.destinationPort != 53 || InetAddress.getByAddress(query.destination).hostAddress != resolver) continue
                    val answer = synchronized(PortalStandIn) { ServiceStandIn.answer(hostname, packet.copyOfRange(query.payload, packet.size)) } ?: continue
                    output.write(VpnDnsProbe.udp(query.destination, query.source, 53, query.sourcePort, answer))
                }
            }
        }
        if (handle !in stopped) call("onCoreEvent", "DISCONNECTED", false)
        call("teardownTunnel")
        stopped.remove(handle)
        return 0
    }

    @JvmStatic
    fun stop(handle: Long) {
        stopped += handle
    }
}
