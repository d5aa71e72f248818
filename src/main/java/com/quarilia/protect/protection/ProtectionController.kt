/*
 * Declares suspending calls to enable protection with a Policy, disable it, and query the
 * resulting ProtectionState.
 */
package com.quarilia.protect.protection

import com.quarilia.protect.models.Policy

interface ProtectionController {
    suspend fun enable(policy: Policy)

    suspend fun disable()

    suspend fun state(): ProtectionState
}
