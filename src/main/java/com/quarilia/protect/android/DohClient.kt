/*
 * Sends a DNS query as an HTTPS POST over a non-VPN network and returns the matching DNS response.
 * network() picks the network, and exchange resolves the endpoint host on it. exchange then tries
 * each resolved address through exchangeAt until one succeeds. exchangeAt opens a socket from that
 * network's factory and passes it to protectSocket. It then wraps the socket in TLS, writes the
 * request by hand and parses the reply with DohHttpResponse.read. Sockets in use are kept in
 * connections so that close() can abort them, and a shared scheduler closes any socket still open
 * after eight seconds.
 */
package com.quarilia.protect.android

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.quarilia.protect.dns.DnsMessage
import com.quarilia.protect.dns.VpnConfiguration
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import kotlin.text.Charsets

/**
 * protectSocket returning false abandons that attempt, and resolve defaults to a lookup bound to
 * the given network.
 */
internal class DohClient(
    private val connectivity: ConnectivityManager,
    config: VpnConfiguration,
    private val protectSocket: (Socket) -> Boolean = { true },
    private val resolve: (Network, String) -> Array<InetAddress> = { network, host ->
        network.getAllByName(host)
    },
) {
    // Only the host of this URL is used, because requests always go to port 443 at path
    // /dns-query.
    private val endpoint = URL(config.dohUrl)
    // Concurrent set, so exchangeAt can add and remove sockets while close() takes a snapshot
    // without a lock.
    private val connections = ConcurrentHashMap.newKeySet<Socket>()

    // Remembers the last address that answered; it counts only when the same network is chosen
    // again.
    @Volatile
    private var lastWorkingAddress: Pair<Network, String>? = null

    // Set once by close() and never reset, and checked before each attempt.
    @Volatile
    private var closed = false

    // Null capabilities, such as for a network that has gone away, make the network unusable.
    private fun networkUsable(network: Network): Boolean {
        val capabilities = connectivity.getNetworkCapabilities(network)
        return capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
    }

    // Uses the active network if usable; otherwise it sorts the rest, validated first, then
    // Ethernet, Wi-Fi, cellular, other, so a validated cellular network beats an unvalidated Wi-Fi
    // one. Returns null if none is usable.
    fun network() = connectivity.activeNetwork
        ?.takeIf(::networkUsable)
        ?: connectivity.allNetworks
            .filter(::networkUsable)
            .sortedWith(
                compareBy(
                    {
                        val capabilities = connectivity.getNetworkCapabilities(it)
                        if (capabilities != null &&
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        ) {
                            0
                        } else {
                            1
                        }
                    },
                    {
                        val capabilities = connectivity.getNetworkCapabilities(it)
                        when {
                            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> 0
                            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> 1
                            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> 2
                            else -> 3
                        }
                    },
                ),
            )
            .firstOrNull()

    // Captive Wi-Fi networks are excluded by networkUsable, so this reports them separately.
    fun hasCaptiveWifi() = connectivity.allNetworks.any {
        val capabilities = connectivity.getNetworkCapabilities(it)
        capabilities != null &&
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
    }

    @Throws(IOException::class)
    fun exchange(query: ByteArray): ByteArray {
        // Rejects work after close() and rejects non-query messages before touching any network.
        if (closed || !DnsMessage.isQuery(query)) throw IOException("DNS request unavailable")
        val network = network() ?: throw IOException("No underlying network")
        // Duplicates are dropped by address text. For [IPv6 A, IPv4 B, IPv4 C], with C last
        // working on this network, the order is C, B, A.
        val candidates = resolve(network, endpoint.host)
            .distinctBy { it.hostAddress }
            .sortedWith(
                compareBy(
                    { if (lastWorkingAddress == network to it.hostAddress) 0 else 1 },
                    { if (it is Inet4Address) 0 else 1 },
                ),
            )
        // If resolve returns nothing, the final IOException has no cause.
        var lastFailure: Exception? = null
        for (address in candidates) {
            if (closed) throw IOException("DNS request canceled")
            try {
                return exchangeAt(network, address, query).also {
                    lastWorkingAddress = network to checkNotNull(address.hostAddress)
                }
            } catch (failure: Exception) {
                lastFailure = failure
            }
        }
        throw IOException("Configured resolver addresses unavailable", lastFailure)
    }

    @Throws(IOException::class)
    private fun exchangeAt(network: Network, address: InetAddress, query: ByteArray): ByteArray {
        val socket = network.socketFactory.createSocket()
        // A socket that fails protection is closed here and never registered.
        if (!protectSocket(socket)) {
            socket.close()
            throw IOException("DoH socket protection unavailable")
        }
        // Registered before the deadline is set, so close() can reach it.
        connections.add(socket)
        // Hard upper bound on the whole exchange: closing the socket aborts any blocked I/O.
        val deadline = deadlines.schedule({ runCatching { socket.close() } }, 8, TimeUnit.SECONDS)

        try {
            // Catches a close() that took its snapshot before this socket was added.
            if (closed) throw IOException("DNS request canceled")
            // 3 s connect timeout, then 4 s per blocking read, all inside the 8 s deadline.
            socket.connect(InetSocketAddress(address, 443), 3_000)
            socket.soTimeout = 4_000
            val tls = (HttpsURLConnection.getDefaultSSLSocketFactory()
                .createSocket(socket, endpoint.host, 443, true) as SSLSocket)
            tls.soTimeout = 4_000
            val parameters = tls.sslParameters
            // Makes the handshake check the certificate against endpoint.host, not the IP
            // connected to.
            parameters.endpointIdentificationAlgorithm = "HTTPS"
            // SNI only carries host names, not IP literals.
            if (endpoint.host.any(Char::isLetter)) {
                parameters.serverNames = listOf(SNIHostName(endpoint.host))
            }
            tls.sslParameters = parameters
            tls.startHandshake()
            val output = tls.outputStream
            // Connection: close lets DohHttpResponse read to end of stream when no length is sent.
            output.write(
                (
                    "POST /dns-query HTTP/1.1\r\nHost: ${endpoint.host}\r\n" +
                        "Content-Type: application/dns-message\r\n" +
                        "Accept: application/dns-message\r\n" +
                        "Content-Length: ${query.size}\r\nConnection: close\r\n\r\n"
                    ).toByteArray(Charsets.US_ASCII),
            )
            output.write(query)
            output.flush()
            val response = DohHttpResponse.read(tls.inputStream)
            if (!DnsMessage.matches(query, response)) throw IOException("Invalid DNS response")
            return response
        } finally {
            // Runs on success and failure alike: it stops the deadline without interrupting,
            // unregisters the socket and closes it.
            deadline.cancel(false)
            connections.remove(socket)
            socket.close()
        }
    }

    fun close() {
        // Set first, so attempts in progress see it once their sockets fail.
        closed = true
        val active = connections.toList()
        connections.clear()
        if (active.isNotEmpty()) {
            // Closing runs on its own thread, so close() does not wait for it; closing aborts
            // blocked I/O in exchangeAt.
            Thread({ active.forEach { runCatching { it.close() } } }, "23Protect-DoH-cleanup").start()
        }
    }

    companion object {
        /**
         * One daemon thread serves every client's deadlines and does not keep the process alive.
         */
        private val deadlines: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "23Protect-DoH-deadline").apply { isDaemon = true }
        }
    }
}
