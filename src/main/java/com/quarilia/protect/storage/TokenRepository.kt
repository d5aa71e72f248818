/*
 * Suspending storage contract for a single access token that may read back as null.
 */
package com.quarilia.protect.storage

interface TokenRepository {
    suspend fun saveAccessToken(token: String)
    suspend fun accessToken(): String?
    suspend fun clear()
}
