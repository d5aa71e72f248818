/*
 * Enumerates protection phases, and ProtectionState defaults to UNKNOWN when no status is given.
 */
package com.quarilia.protect.models

enum class ProtectionStatus {
    UNKNOWN,
    UNPROTECTED,
    STARTING,
    PROTECTED,
    STOPPING,
    ERROR,
}
