/*
 * Declares the operations the app needs from the customer portal: sign-in and sign-out, device
 * listing, the customer home page, passkey setup and sign-in, and VPN enrollment and
 * configuration. Only five members have no body. Every other member has a default that throws,
 * returns null or false, or reports UNAVAILABLE, so an implementation overrides only the features
 * it supports. Callers must handle those fallbacks as ordinary outcomes.
 */
package com.quarilia.protect.android

import com.quarilia.protect.auth.PortalLoginProtocol
import com.quarilia.protect.devices.PortalDeviceProtocol
import java.io.IOException
import org.json.JSONException

internal interface PortalGateway {
    fun signIn(username: String, password: String): PortalLoginProtocol.Outcome
    fun signOut(): Boolean
    fun clear()
    fun userDevices(): PortalDeviceProtocol.Listing
    /**
     * The default throws CustomerHomeUnavailable with a user-facing message, so an implementation
     * without this page fails the same way a real outage does.
     */
    @Throws(PortalSession.CustomerHomeUnavailable::class, PortalSession.SessionExpired::class, JSONException::class)
    fun customerHome(memberId: Long? = null): CustomerHome = throw PortalSession.CustomerHomeUnavailable("My 23Protect is temporarily unavailable.")
    /**
     * Unlike customerHome, memberId has no default here, so every caller passes it, even when it
     * is null. The default throws with a message saying the change was not confirmed.
     */
    @Throws(PortalSession.CustomerHomeUnavailable::class, PortalSession.SessionExpired::class, JSONException::class)
    fun customerHomeAction(action: CustomerHomeAction, memberId: Long?): CustomerHome = throw PortalSession.CustomerHomeUnavailable("The change could not be confirmed.")
    /** Reports whether passkey registration is available; unsupported by default. */
    @Throws(IOException::class, JSONException::class)
    fun passkeySetupAvailable(): Boolean = false
    /** Returns passkey creation options for the current session. */
    @Throws(IOException::class, JSONException::class)
    fun passkeyCreationOptions(): String = throw IOException("Passkey setup unavailable")
    /** Confirms the password before a passkey is set up. */
    @Throws(IOException::class, JSONException::class)
    fun confirmPasskeySetup(password: String): String = throw IOException("Passkey setup unavailable")
    /** Submits a passkey registration. */
    @Throws(IOException::class, JSONException::class)
    fun savePasskey(registration: String): Unit = throw IOException("Passkey setup unavailable")
    /** Returns passkey request options. */
    @Throws(IOException::class, JSONException::class)
    fun passkeyOptions(): String = throw IOException("Passkeys unavailable")
    /** Signs in with a passkey assertion; unavailable by default. */
    fun signInPasskey(assertion: String): PortalLoginProtocol.Outcome = PortalLoginProtocol.Outcome.UNAVAILABLE
    /**
     * Null by default, meaning no signed-in username is known to the caller.
     */
    val authenticatedUsername: String? get() = null

    /**
     * The default throws IOException, so an implementation without VPN replacement fails the call
     * instead of returning a device.
     */
    fun replaceVpn(hostname: String, vpnId: String): ConfiguredDeviceStore.Device = throw IOException("Replacement unavailable")

    @Throws(IOException::class, JSONException::class)
    fun devicePolicy(hostname: String): String? = null

    fun vpnDeviceType(hostname: String, vpnId: String): String? = null

    /**
     * The default returns null and throws nothing, so a null result is the only sign that
     * enrollment did not happen.
     */
    fun enrollConnection(
        hostname: String,
        installationId: String,
        vpnId: String,
        profile: String?,
        deviceKey: String = ""
    ): MobileIdentity? = null

    fun vpnProfileName(hostname: String, vpnId: String): String? = null
    /**
     * This is required. Unlike the VPN lookups above it has no fallback, so every implementation
     * must supply a configuration for the given id.
     */
    fun vpnConfiguration(id: String): String
}
