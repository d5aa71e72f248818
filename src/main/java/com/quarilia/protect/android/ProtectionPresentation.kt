/*
 * Turns a DnsVpnStatus snapshot into user-facing text: a short status line, a longer message and
 * an action label. Each function checks the snapshot's recovery value first. It falls back to the
 * phase only when recovery matches none of the listed cases, so a recovery condition hides the
 * phase entirely. All three functions are pure lookups with no state.
 */
package com.quarilia.protect.android

internal object ProtectionPresentation {
    fun status(snapshot: DnsVpnStatus.Snapshot): String = when (snapshot.recovery) {
        DnsVpnStatus.Recovery.CAPTIVE_WIFI -> "Wi-Fi sign-in required"
        DnsVpnStatus.Recovery.NETWORK -> "Waiting for an internet connection"
        DnsVpnStatus.Recovery.SERVICE -> "Reconnecting protection…"
        DnsVpnStatus.Recovery.REMOVED -> "Protection setup was removed"
        DnsVpnStatus.Recovery.AUTHORIZATION -> "Sign in to check protection setup"
        DnsVpnStatus.Recovery.PERMISSION -> "Protection permission is needed"
        else -> status(snapshot.phase)
    }

    /**
     * Phase-only overload, also used by the snapshot version; ACTIVE and READY read the same, and
     * with no else branch a new phase value will not compile until it gets a string here.
     */
    fun status(phase: DnsVpnStatus.Phase): String = when (phase) {
        DnsVpnStatus.Phase.ACTIVE, DnsVpnStatus.Phase.READY -> "Protection is on"
        DnsVpnStatus.Phase.STARTING -> "Starting protection…"
        DnsVpnStatus.Phase.STOPPED -> "Protection is off"
        DnsVpnStatus.Phase.ERROR -> "Protection needs attention"
    }

    fun message(snapshot: DnsVpnStatus.Snapshot): String = when (snapshot.recovery) {
        DnsVpnStatus.Recovery.CAPTIVE_WIFI ->
            "Use Android’s Wi-Fi sign-in notification or open Wi-Fi settings to sign in. 23Protect will reconnect automatically."
        DnsVpnStatus.Recovery.NETWORK ->
            "Waiting for an internet connection. 23Protect will reconnect automatically when cellular or Wi-Fi service returns."
        DnsVpnStatus.Recovery.SERVICE ->
            "Unable to reach the protection service. 23Protect is retrying automatically. Protected browsing is temporarily unavailable while we reconnect."
        DnsVpnStatus.Recovery.REMOVED ->
            "This phone’s protection setup was removed. Open 23Protect to set it up again."
        DnsVpnStatus.Recovery.AUTHORIZATION ->
            "Sign in to check this phone’s protection setup. Automatic connection retries will continue."
        DnsVpnStatus.Recovery.PERMISSION ->
            "Permission is needed to restore protection. Open 23Protect to continue."
        else -> when (snapshot.phase) {
            // Same phase fallback as status, but inlined with longer wording instead of
            // delegating.
            DnsVpnStatus.Phase.ACTIVE, DnsVpnStatus.Phase.READY -> "This User Device is protected."
            DnsVpnStatus.Phase.STARTING -> "Connecting protection automatically…"
            DnsVpnStatus.Phase.STOPPED -> "Resume your saved setup to restore protection."
            DnsVpnStatus.Phase.ERROR -> "Open 23Protect to restore your saved setup."
        }
    }

    fun action(snapshot: DnsVpnStatus.Snapshot): String = when (snapshot.recovery) {
        // The three connectivity recoveries share one retry label; REMOVED and any recovery not
        // listed, whatever the phase, get the redeploy label.
        DnsVpnStatus.Recovery.CAPTIVE_WIFI,
        DnsVpnStatus.Recovery.NETWORK,
        DnsVpnStatus.Recovery.SERVICE -> "Retry now"
        DnsVpnStatus.Recovery.AUTHORIZATION -> "Sign in"
        DnsVpnStatus.Recovery.PERMISSION -> "Restore permission"
        else -> "Redeploy 23Protect"
    }
}
