/*
 * Every field has a default, so ProtectionState() means UNKNOWN status, no policy revision and no
 * detail.
 */
package com.quarilia.protect.protection

import com.quarilia.protect.models.ProtectionStatus

data class ProtectionState(
    val status: ProtectionStatus = ProtectionStatus.UNKNOWN,
    val policyRevision: String? = null,
    val detail: String? = null,
)
