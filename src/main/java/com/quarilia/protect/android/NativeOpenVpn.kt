/*
 * Wraps one native VPN engine instance behind a handle created at construction. connect runs the
 * engine on the calling thread with a profile and then destroys the handle, while cancel may be
 * called from another thread to stop it; lock guards the handle between them. Native code reaches
 * the platform only through the private methods, and each of them forwards to Callback.
 */
package com.quarilia.protect.android

import java.io.IOException

class NativeOpenVpn(private val callback: Callback) {
    interface Callback {
        fun protectSocket(fd: Int): Boolean
        fun addTunnelAddress(address: String): Boolean
        fun addTunnelDns(address: String): Boolean
        fun setTunnelMtu(mtu: Int): Boolean
        @Throws(IOException::class)
        fun establishTunnel(): Int
        fun resetTunnel(): Boolean
        fun teardownTunnel()
        fun onCoreEvent(name: String, error: Boolean)
    }

    private val lock = Any()
    /**
     * Construction fails with IllegalStateException when the native create returns 0.
     */
    private var handle = create().also { check(it != 0L) { "VPN engine unavailable" } }

    fun connect(profile: String): Int {
        val pointer = synchronized(lock) { handle }
        // The finally block destroys and zeroes the handle even if run throws, so a later cancel
        // finds 0 and does nothing.
        return try { run(pointer, profile) } finally { synchronized(lock) { destroy(handle); handle = 0 } }
    }
    fun cancel() = synchronized(lock) { if (handle != 0L) stop(handle) }
    fun newPacketChannel(): IntArray = socketPair() ?: error("VPN packet channel unavailable")

    // Called from native code.
    private fun resetTunnel() = callback.resetTunnel()
    private fun addTunnelAddress(address: String) = callback.addTunnelAddress(address)
    private fun addTunnelDns(address: String) = callback.addTunnelDns(address)
    private fun setTunnelMtu(mtu: Int) = callback.setTunnelMtu(mtu)
    @Throws(IOException::class)
    private fun establishTunnel() = callback.establishTunnel()
    private fun teardownTunnel() = callback.teardownTunnel()
    private fun protectSocket(fd: Int) = callback.protectSocket(fd)
    private fun onCoreEvent(name: String, error: Boolean) = callback.onCoreEvent(name, error)

    private external fun create(): Long
    private external fun run(handle: Long, profile: String): Int
    private external fun stop(handle: Long)
    private external fun destroy(handle: Long)
    private external fun socketPair(): IntArray?

    companion object { init { System.loadLibrary("protect_openvpn") } }
}
