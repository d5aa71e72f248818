/*
 * Holds one pending protection request behind a random token: prepare validates and stores it and
 * returns the token, and take redeems it within two minutes. A later prepare replaces both token
 * and request, so only the newest token works; all three methods lock the same object.
 */
package com.quarilia.protect.android

import android.os.SystemClock
import com.quarilia.protect.dns.VpnConfiguration
import java.util.UUID

internal object ProtectionProfileStore {
    data class Request(
        val hostname: String,
        val profile: String?,
        val device: ConfiguredDeviceStore.Device? = null,
    )

    private var token: String? = null
    private var request: Request? = null
    private var expires: Long = 0

    @Synchronized
    fun prepare(
        hostname: String,
        profile: String?,
        device: ConfiguredDeviceStore.Device? = null,
    ): String {
        // Built only to validate the hostname before storing the request.
        VpnConfiguration(hostname)
        val next = UUID.randomUUID().toString()
        token = next
        request = Request(hostname, profile, device)
        // Two minutes on the boot-relative clock, which wall-clock changes do not shift.
        expires = SystemClock.elapsedRealtime() + 120_000
        return next
    }

    @Synchronized
    fun take(value: String): Request? {
        val matching = token == value
        val expired = SystemClock.elapsedRealtime() >= expires
        val result = if (matching && !expired) request else null
        // A matching token is single-use; an expired one is discarded.
        if (matching || expired) clear()
        return result
    }

    @Synchronized
    fun clear() {
        token = null
        request = null
        expires = 0
    }
}
