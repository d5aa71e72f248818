/*
 * Suspending call that reports a ProtectionStatus for a device id.
 */
package com.quarilia.protect.api

import com.quarilia.protect.models.ProtectionStatus

interface ReportingApi {
    suspend fun reportStatus(deviceId: String, status: ProtectionStatus)
}
