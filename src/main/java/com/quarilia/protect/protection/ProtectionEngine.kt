/*
 * Declares suspending start with a Policy, stop, and a ProtectionState query, matching
 * ProtectionController's shape under different names.
 */
package com.quarilia.protect.protection

import com.quarilia.protect.models.Policy

interface ProtectionEngine {
    suspend fun start(policy: Policy)

    suspend fun stop()

    suspend fun state(): ProtectionState
}
