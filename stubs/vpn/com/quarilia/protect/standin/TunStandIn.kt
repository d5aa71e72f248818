/*
 * Stand-in for the TUN device that VpnService.Builder.establish() gives on a phone. Under
 * Robolectric the builder reaches no system VPN, so ShadowTunBuilder records what the app asks
 * for (addresses, routes, DNS servers) and establish() hands the app one end of a packet socket
 * pair made by tun_standin.c; the other end, the "device" side that a phone's other apps would
 * write into, waits in devices for the start or a test. ShadowTunLinux gives the app's Os.poll a
 * real poll(2).
 */
package com.quarilia.protect.standin

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.StructPollfd
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

object TunStandIn {
    init { System.loadLibrary("tun_standin") }

    external fun socketPair(): IntArray?
    external fun poll(fds: IntArray, events: ShortArray, revents: ShortArray, timeout: Int): Int

    private val fdField = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
    fun fd(descriptor: FileDescriptor): Int = fdField.getInt(descriptor)
    fun descriptor(fd: Int): FileDescriptor = FileDescriptor().also { fdField.setInt(it, fd) }

    /** What the app built: its tunnel addresses, routes and DNS servers, as "address/prefix". */
    class Config(val addresses: MutableList<String> = mutableListOf(), val routes: MutableList<String> = mutableListOf(), val dns: MutableList<String> = mutableListOf())

    /** The device side of one established tunnel. */
    class Device(val config: Config, private val fd: Int) {
        private val input = FileInputStream(descriptor(fd))
        private val output = FileOutputStream(descriptor(fd))
        fun write(packet: ByteArray) = output.write(packet)
        /** The next packet the app writes into the tunnel, or null after timeoutMs. */
        fun read(timeoutMs: Int): ByteArray? {
            val revents = ShortArray(1)
            if (poll(intArrayOf(fd), shortArrayOf(1), revents, timeoutMs) <= 0 || revents[0].toInt() and 1 == 0) return null
            val buffer = ByteArray(65_535)
            val length = input.read(buffer)
            return if (length < 0) null else buffer.copyOf(length)
        }
    }

    val devices = LinkedBlockingQueue<Device>()
}

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    private val config = TunStandIn.Config()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = record(config.addresses, "$address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = record(config.routes, "$address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = record(config.dns, address)

    /** No other app is installed here. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = throw PackageManager.NameNotFoundException(packageName)

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val pair = TunStandIn.socketPair() ?: return null
        TunStandIn.devices += TunStandIn.Device(config, pair[1])
        return ParcelFileDescriptor.adoptFd(pair[0])
    }

    @org.robolectric.annotation.RealObject
    private lateinit var builder: VpnService.Builder

    private fun record(list: MutableList<String>, value: String): VpnService.Builder {
        require(java.net.InetAddress.getByName(value.substringBefore('/')).hostAddress != null)
        list += value
        return builder
    }
}

@Implements(className = "libcore.io.Linux")
class ShadowTunLinux : ShadowLinux() {
    @Implementation
    fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
        val revents = ShortArray(fds.size)
        val ready = TunStandIn.poll(IntArray(fds.size) { TunStandIn.fd(fds[it].fd) }, ShortArray(fds.size) { fds[it].events }, revents, timeoutMs)
        fds.forEachIndexed { index, poll -> poll.revents = revents[index] }
        return ready
    }
}
