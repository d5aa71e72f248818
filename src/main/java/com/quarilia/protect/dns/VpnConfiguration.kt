/*
 * Holds a validated DNS-over-HTTPS hostname, derives its query URL, and keeps fixed tunnel
 * addressing constants.
 */
package com.quarilia.protect.dns

data class VpnConfiguration(val hostname: String) {
    init {
        // Every dot-separated label must be 1 to 63 letters, digits or hyphens that neither start
        // nor end with a hyphen, and at least two labels are needed.
        require(hostname.length <= 253 && hostname.contains('.') &&
            hostname.split('.').all { Regex("[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?").matches(it) }) { "Invalid DoH hostname" }
    }
    val dohUrl: String get() = "https://$hostname/dns-query"

    companion object {
        const val INTERFACE = "192.0.2.1"
        const val RESOLVER = "192.0.2.53"
        const val RESOLVER_IP = -0x3FFFFDCB
        const val TUNNELED_WEB_NETWORK = "195.46.39.0"
        const val TUNNELED_WEB_PREFIX = 24
        const val MTU = 1500
    }
}
