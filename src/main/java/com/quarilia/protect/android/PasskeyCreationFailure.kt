/*
 * Turns a failure from Credential Manager passkey creation into a short code, a user message and a
 * stored diagnostic. code picks the code by exception type, and for DOM exceptions by the wrapped
 * DOM error. message maps that code to text, and record saves the code with a timestamp in private
 * shared preferences. Both message and record go through code, so a new code falls back to the
 * generic text unless message gets a branch for it.
 */
package com.quarilia.protect.android

import android.content.Context
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.domerrors.ConstraintError
import androidx.credentials.exceptions.domerrors.DataError
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.domerrors.NetworkError
import androidx.credentials.exceptions.domerrors.NotAllowedError
import androidx.credentials.exceptions.domerrors.NotSupportedError
import androidx.credentials.exceptions.domerrors.SecurityError
import androidx.credentials.exceptions.domerrors.TimeoutError
import androidx.credentials.exceptions.domerrors.UnknownError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException

object PasskeyCreationFailure {
    /**
     * Branches are tried in order and the first type match wins; any other Throwable becomes
     * "unexpected".
     */
    fun code(error: Throwable) =
        when (error) {
            is CreateCredentialCancellationException -> "cancelled"
            is CreateCredentialInterruptedException -> "interrupted"
            is CreateCredentialNoCreateOptionException -> "no_provider_option"
            is CreateCredentialProviderConfigurationException -> "provider_configuration"
            is CreatePublicKeyCredentialDomException ->
                when (error.domError) {
                    is SecurityError -> "security"
                    is NotAllowedError -> "not_allowed"
                    is ConstraintError -> "constraint"
                    is NotSupportedError -> "not_supported"
                    is InvalidStateError -> "already_exists"
                    is NetworkError -> "network"
                    is TimeoutError -> "timeout"
                    is DataError -> "invalid_request"
                    is UnknownError -> "provider_unknown"
                    else -> "provider_dom_other"
                }
            is CreateCredentialUnsupportedException -> "unsupported"
            else -> "unexpected"
        }

    fun message(error: Throwable) =
        when (code(error)) {
            "cancelled", "not_allowed" ->
                "Passkey setup wasn’t completed. You’re still signed in and can try again."
            "interrupted", "timeout" ->
                "Passkey setup was interrupted. Please try again. You’re still signed in."
            "already_exists" ->
                "A passkey for this account already exists in your password manager. You can use it the next time you sign in."
            "no_provider_option", "provider_configuration" ->
                "Enable a passkey provider in Android’s passwords and passkeys settings, then try again."
            "not_supported", "constraint", "unsupported" ->
                "Your password manager couldn’t create a passkey with this device’s current security settings. You’re still signed in."
            "network" ->
                "Your password manager couldn’t connect. Check your internet connection and try again."
            "security" ->
                "Android couldn’t verify the app’s connection to vendor.example. Passkey setup could not finish."
            else ->
                "Your password manager couldn’t create the passkey. You’re still signed in. Please try again."
        }

    /**
     * Only the latest failure is kept, because each call overwrites both keys. apply updates
     * memory at once and writes to disk in the background without reporting errors.
     */
    fun record(context: Context, error: Throwable) {
        context.getSharedPreferences("passkey_diagnostics", Context.MODE_PRIVATE)
            .edit()
            .putString("last_creation_failure", code(error))
            .putLong("last_creation_failure_at", System.currentTimeMillis())
            .apply()
    }
}
