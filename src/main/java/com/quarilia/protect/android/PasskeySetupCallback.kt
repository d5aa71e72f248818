/*
 * Receives the Credential Manager result of a passkey creation and hands it to the activity's
 * controller. A public-key response finishes setup with its registration JSON, and any other
 * response or error cancels setup with a message. Each instance is tied to one CancellationSignal
 * and acts only while that signal is still the activity's passkeyCreationCancellation and the
 * activity is not destroyed.
 */
package com.quarilia.protect.android

import android.os.CancellationSignal
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.CreateCredentialException

internal class PasskeySetupCallback(
    private val mainActivity: MainActivity,
    private val signal: CancellationSignal,
) : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
    override fun onResult(result: CreateCredentialResponse) {
        // The identity check drops results from a request that was replaced or already handled.
        if (mainActivity.passkeyCreationCancellation !== signal || mainActivity.isDestroyed) return
        // Clearing the field marks this request done, so a later delivery for the same signal is
        // ignored.
        mainActivity.passkeyCreationCancellation = null
        val credential = result as? CreatePublicKeyCredentialResponse
        if (credential == null) {
            mainActivity.controller.cancelPasskeySetup(
                "Passkey setup could not finish. You’re still signed in.",
            )
        } else {
            mainActivity.controller.finishPasskeySetup(credential.registrationResponseJson)
        }
    }

    override fun onError(e: CreateCredentialException) {
        if (mainActivity.passkeyCreationCancellation !== signal || mainActivity.isDestroyed) return
        mainActivity.passkeyCreationCancellation = null
        PasskeyCreationFailure.record(mainActivity.applicationContext, e)
        mainActivity.controller.cancelPasskeySetup(PasskeyCreationFailure.message(e))
    }
}
