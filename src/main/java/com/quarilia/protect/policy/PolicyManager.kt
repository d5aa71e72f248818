/*
 * Declares suspending calls that read the current Policy or refresh it for a given device id.
 */
package com.quarilia.protect.policy

import com.quarilia.protect.models.Policy

interface PolicyManager {
    suspend fun current(): Policy

    suspend fun refresh(deviceId: String): Policy
}
