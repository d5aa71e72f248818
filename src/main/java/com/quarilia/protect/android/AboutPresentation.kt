/*
 * Builds the About screen text from the app version, a VPN status snapshot and an optional
 * enrolled device record. The result has five labelled fields separated by blank lines. When the
 * stored device data lacks a name or type, the device and profile fields fall back to prompts
 * asking the user to sign in.
 */
package com.quarilia.protect.android

object AboutPresentation {
    fun details(
        version: String,
        status: DnsVpnStatus.Snapshot,
        device: ConfiguredDeviceStore.Device? = null,
        hasVpnProfile: Boolean = device?.vpnId != null
    ): String {
        // The transport is only reported in READY or ACTIVE. STARTING shows "Connecting…", and any
        // other phase shows "None" whatever the transport is.
        val service = when {
            status.phase == DnsVpnStatus.Phase.READY || status.phase == DnsVpnStatus.Phase.ACTIVE ->
                when (status.transport) {
                    DnsVpnStatus.Transport.AUTHENTICATED_VPN -> "VPN"
                    DnsVpnStatus.Transport.DIRECT_DOH -> "DoH"
                    DnsVpnStatus.Transport.NONE -> "None"
                }
            status.phase == DnsVpnStatus.Phase.STARTING -> "Connecting…"
            else -> "None"
        }
        val tunnel = status.tunnelAddresses.joinToString(", ").ifEmpty { "Not assigned" }
        // hasVpnProfile defaults from device?.vpnId, so a null device gives "Not installed". If a
        // caller passes true with a null device, the result is the sign-in prompt. A blank vpnName
        // also falls back to that prompt.
        val profile = when {
            !hasVpnProfile -> "Not installed"
            device == null -> "Name unavailable (sign in to refresh)"
            else -> device.vpnName?.takeIf(String::isNotBlank) ?: "Name unavailable (sign in to refresh)"
        }
        // On an enrolled device, any deviceType other than "phone" or "tablet", including null,
        // shows "Not recorded".
        val deviceType = when {
            device?.deviceType == "phone" -> "Android Phone"
            device?.deviceType == "tablet" -> "Android Tablet"
            device == null -> "Not enrolled"
            else -> "Not recorded (sign in to refresh)"
        }
        return buildString {
            append("Assigned device type: ").append(deviceType).append("\n\n")
            append("23Protect app version: ").append(version).append("\n\n")
            append("VPN profile: ").append(profile).append("\n\n")
            append("Tunnel IP address: ").append(tunnel).append("\n\n")
            append("Active service: ").append(service)
        }
    }
}
