/*
 * Runs one background thread that forwards packets between the tunnel and the channel, passing
 * each one through DnsTrafficFilter, while injecting VpnDnsProbe queries toward the channel. A
 * probe round succeeds when a matching reply comes back from the channel. That calls verified once
 * and schedules a fresh round 15 s later. A round with no reply within 5 s calls failed and ends
 * the thread. start must be called once to begin, checkDns asks for a new round, and close stops
 * the loop and closes both descriptors.
 */
package com.quarilia.protect.android

import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import com.quarilia.protect.dns.DnsTrafficFilter
import com.quarilia.protect.dns.VpnDnsProbe
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/** Relays packets between the tunnel and the packet channel while probing that the DNS servers answer. */
class PrimaryDnsPump @Throws(IOException::class) constructor(
    private val tunnel: ParcelFileDescriptor,
    private val channel: ParcelFileDescriptor,
    private val clients: List<ByteArray>,
    private val servers: List<ByteArray>,
    private val verified: () -> Unit,
    private val failed: () -> Unit,
) {
    /**
     * True once the current round has received a reply. Only the loop thread reads or writes it,
     * unlike the two volatile flags below.
     */
    private var answered = false
    @Volatile
    private var running = true
    /**
     * Starts true so the first pass of the loop opens a probe round at once. checkDns sets it from
     * other threads.
     */
    @Volatile
    private var checkRequested = true
    /**
     * Long.MAX_VALUE means "not scheduled". probeAt is when the next probe burst is due, deadline
     * is when an unanswered round fails, and nextRound is when a verified round is renewed.
     */
    private var probeAt = Long.MAX_VALUE
    private var deadline = Long.MAX_VALUE
    private var nextRound = Long.MAX_VALUE
    private val filter = DnsTrafficFilter(clients, servers)
    private var probe = VpnDnsProbe()
    private val thread = Thread({ loop() }, "23Protect-VPN-DNS")

    fun start() = thread.start()

    fun checkDns() {
        checkRequested = true
    }

    private fun loop() {
        try {
            val input = FileInputStream(tunnel.fileDescriptor)
            val output = FileOutputStream(tunnel.fileDescriptor)
            val coreIn = FileInputStream(channel.fileDescriptor)
            val coreOut = FileOutputStream(channel.fileDescriptor)
            val tunnelPoll = StructPollfd().apply {
                fd = tunnel.fileDescriptor
                events = OsConstants.POLLIN.toShort()
            }
            val corePoll = StructPollfd().apply {
                fd = channel.fileDescriptor
                events = OsConstants.POLLIN.toShort()
            }
            val polls = arrayOf(tunnelPoll, corePoll)
            val packet = ByteArray(65_535)
            while (running) {
                val now = SystemClock.elapsedRealtime()
                // A round opens when a check is requested and none has started yet, or after a
                // reply once a check is requested or nextRound has passed. A request made during
                // an unanswered round is discarded by the clearing line below.
                if ((checkRequested && deadline == Long.MAX_VALUE) ||
                    (answered && (checkRequested || now >= nextRound))
                ) {
                    checkRequested = false
                    answered = false
                    probe = VpnDnsProbe()
                    // Setting probeAt to 0 makes the first probe burst go out on this same pass.
                    probeAt = 0
                    deadline = now + 5_000
                }
                if (!answered) checkRequested = false
                // Example: a round opened at t = 10 000 ms that gets no reply fails at t = 15 000
                // ms, after about five bursts sent roughly 1 000 ms apart.
                if (!answered && now >= deadline) {
                    failed()
                    return
                }
                if (!answered && now >= probeAt) {
                    probe.packets(clients, servers).forEach { write(coreOut, it) }
                    probeAt = now + 1_000
                }
                // Waits at most 100 ms, so the timers above are rechecked about ten times a second
                // even when there is no traffic.
                Os.poll(polls, 100)
                polls.forEachIndexed { index, entry ->
                    if (entry.revents.toInt() and (OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL) != 0) {
                        throw IOException("VPN packet channel closed")
                    }
                    if (entry.revents.toInt() and OsConstants.POLLIN == 0) return@forEachIndexed
                    // Index 0 is the tunnel and index 1 the channel, matching the order in polls.
                    val source = if (index == 0) input else coreIn
                    val length = try {
                        source.read(packet)
                    } catch (error: IOException) {
                        // EAGAIN means no data was ready, so it is treated as an empty read rather
                        // than an error.
                        if ((error.cause as? ErrnoException)?.errno == OsConstants.EAGAIN) 0 else throw error
                    }
                    if (length < 0) throw IOException("VPN packet channel closed")
                    if (length == 0) return@forEachIndexed
                    // The copy is needed because packet is reused by the next read.
                    val stable = packet.copyOf(length)
                    val direction = if (index == 0) DnsTrafficFilter.Direction.TO_SERVER
                    else DnsTrafficFilter.Direction.FROM_SERVER
                    // Packets the filter rejects are dropped in both directions.
                    if (!filter.allow(stable, direction, now)) return@forEachIndexed
                    // Probe replies are consumed here and never reach the tunnel. Further replies
                    // in an already answered round are also dropped.
                    if (index == 1 && probe.isReply(stable)) {
                        if (!answered) {
                            answered = true
                            nextRound = now + 15_000
                            verified()
                        }
                    } else {
                        // Tunnel packets go to the channel, and channel packets go back to the
                        // tunnel.
                        write(if (index == 0) coreOut else output, stable)
                    }
                }
            }
        } catch (_: Exception) {
            // After close, exceptions caused by the closed descriptors are not reported as
            // failures.
            if (running) failed()
        }
    }

    private fun write(output: FileOutputStream, packet: ByteArray) {
        try {
            output.write(packet)
        } catch (error: IOException) {
            // A write that would block drops that packet instead of retrying it.
            if ((error.cause as? ErrnoException)?.errno != OsConstants.EAGAIN) {
                throw error
            }
        }
    }

    /**
     * running is cleared first, so any exception that closing the descriptors causes inside the
     * loop is not reported through failed.
     */
    fun close() {
        running = false
        runCatching { tunnel.close() }
        runCatching { channel.close() }
        thread.interrupt()
    }
}
