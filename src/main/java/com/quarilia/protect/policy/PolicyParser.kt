/*
 * Declares turning a string payload into a Policy, as a plain call that does not suspend.
 */
package com.quarilia.protect.policy

import com.quarilia.protect.models.Policy

interface PolicyParser {
    fun parse(payload: String): Policy
}
