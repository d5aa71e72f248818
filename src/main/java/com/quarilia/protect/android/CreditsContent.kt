/*
 * A value snapshot that the credits card renders; loading() gives an idle state that carries only
 * a checking message.
 */
package com.quarilia.protect.android

data class CreditsContent(val available: List<AvailableCredit> = emptyList(), val active: ActiveCredit? = null, val message: String? = null, val redemptionState: CreditRedemptionState = CreditRedemptionState.IDLE) {
    companion object { fun loading() = CreditsContent(message = "Checking your credits…") }
}
