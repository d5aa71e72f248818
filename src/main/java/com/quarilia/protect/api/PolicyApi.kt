/*
 * Suspending call that fetches the Policy for a device id.
 */
package com.quarilia.protect.api

import com.quarilia.protect.models.Policy

interface PolicyApi {
    suspend fun fetchPolicy(deviceId: String): Policy
}
