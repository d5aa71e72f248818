/*
 * Suspending calls that read the current user, possibly null, and sign out.
 */
package com.quarilia.protect.api

import com.quarilia.protect.models.User

interface AuthApi {
    suspend fun currentUser(): User?
    suspend fun signOut()
}
