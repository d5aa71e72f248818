/*
 * Suspending storage contract for an auto-start flag and a selected profile id that may read back
 * as null.
 */
package com.quarilia.protect.storage

interface SettingsRepository {
    suspend fun setAutoStartEnabled(enabled: Boolean)
    suspend fun autoStartEnabled(): Boolean
    suspend fun selectProfile(profileId: String)
    suspend fun selectedProfileId(): String?
}
