/*
 * Handles the Credential Manager result of a passkey sign-in and reports it to the activity's
 * controller. A public-key credential finishes sign-in with its authentication JSON, and anything
 * else cancels with a user-facing reason. It acts only while its signal is still the activity's
 * passkeyCancellation and the activity is not destroyed.
 */
package com.quarilia.protect.android

import android.os.CancellationSignal
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

internal class PasskeySignInCallback(
    private val mainActivity: MainActivity,
    private val signal: CancellationSignal,
) : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    override fun onResult(result: GetCredentialResponse) {
        // The identity comparison drops results from a request that was superseded or already
        // handled.
        if (mainActivity.passkeyCancellation !== signal || mainActivity.isDestroyed) return
        // Clearing the field ensures that each request is acted on at most once.
        mainActivity.passkeyCancellation = null
        val credential = result.credential as? PublicKeyCredential
        if (credential == null) {
            mainActivity.controller.cancelPasskey("Choose a passkey or sign in with email.")
        } else {
            mainActivity.controller.finishPasskey(credential.authenticationResponseJson)
        }
    }

    override fun onError(e: GetCredentialException) {
        if (mainActivity.passkeyCancellation !== signal || mainActivity.isDestroyed) return
        mainActivity.passkeyCancellation = null
        // A user cancellation and a missing passkey get their own messages, and every other
        // failure is reported as unavailable, pointing to email sign-in.
        val reason = when (e) {
            is GetCredentialCancellationException ->
                "Passkey sign-in cancelled. You can try again or sign in with email."
            is NoCredentialException ->
                "No matching passkey was found. Add a passkey in Examplesoft Console, or sign in with email."
            else -> "Passkey sign-in is unavailable on this device. Please sign in with email and password."
        }
        mainActivity.controller.cancelPasskey(reason)
    }
}
