/*
 * Holds the DNS path state machine: enable starts on DOH, primaryEstablished moves to
 * VERIFYING_VPN, primaryVerified promotes that to VPN, and primaryFailed or primaryOff drop back
 * to DOH. Every primary step is gated by allowPrimary, which needs enable, a profile and
 * primaryEnabled. The failures counter drives the retry backoff and is reset by enable, primaryOn
 * and a successful verification.
 */
package com.quarilia.protect.dns

/**
 * Tracks which DNS path protection uses: DoH while enabled, with an optional local VPN primary path
 * that is only reported as active after it has been verified.
 */
class DnsFailoverPolicy {
    enum class Path { OFF, DOH, VERIFYING_VPN, VPN, PERMISSION_REQUIRED }

    var enabled = false
        private set

    /** Whether the VPN primary path may currently be used. */
    var primaryEnabled = false
        private set

    var hasProfile = false
        private set

    var path = Path.OFF
        private set

    private var failures = 0

    /** Starts on DoH; the primary path is enabled only when a profile exists. */
    fun enable(hasProfile: Boolean) {
        this.hasProfile = hasProfile
        this.enabled = true
        this.primaryEnabled = hasProfile
        failures = 0
        path = Path.DOH
    }

    fun allowPrimary() = enabled && primaryEnabled && hasProfile

    /**
     * The local VPN interface may be open, but the path stays in verification until
     * [primaryVerified] confirms it.
     */
    fun primaryEstablished(): Boolean {
        if (!allowPrimary()) return false
        path = Path.VERIFYING_VPN
        return true
    }

    fun primaryVerified(): Boolean {
        // Only promotes from VERIFYING_VPN, so a second call, or one after a failure has reset the
        // path to DOH, returns false.
        if (!allowPrimary() || path != Path.VERIFYING_VPN) return false
        path = Path.VPN
        failures = 0
        return true
    }

    /** Falls back to DoH and returns the retry delay in ms (doubling, capped at 60 s), or null when no retry applies. */
    fun primaryFailed(): Long? {
        if (!enabled) return null
        // The path falls back to DOH even when no retry delay is returned.
        path = Path.DOH
        if (!allowPrimary()) return null
        // Delays run 5000, 10000, 20000 and 40000 ms; the fifth failure gives 80000, which is
        // capped to 60000, and the shift stops at 4 so the growing counter cannot overflow it.
        return minOf(60_000L, 5_000L * (1 shl minOf(failures++, 4)))
    }

    fun primaryOff() {
        primaryEnabled = false
        if (enabled) path = Path.DOH
    }

    /** Re-enables the primary path; traffic stays on DoH until it is established again. */
    fun primaryOn(): Boolean {
        if (!enabled || !hasProfile) return false
        primaryEnabled = true
        failures = 0
        path = Path.DOH
        return true
    }

    fun stop() {
        enabled = false
        primaryEnabled = false
        hasProfile = false
        path = Path.OFF
    }

    fun permissionRevoked() {
        stop()
        // Replaces the OFF that stop sets, with every flag left cleared.
        path = Path.PERMISSION_REQUIRED
    }
}
