/*
 * Stand-in for the device's credential service (android.credentials.CredentialManager) under
 * Robolectric, as on a device with no passkey provider: a passkey request finds no credential, and a
 * passkey creation finds no provider that can make one. The provider itself is not rebuilt.
 */
package com.quarilia.protect.standin

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class ShadowNoPasskeyProvider {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellation: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) = executor.execute {
        callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey provider is available."))
    }

    @Implementation
    fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellation: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute {
        callback.onError(CreateCredentialException(CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "No passkey provider is available."))
    }
}
