/*
 * Groups a host with an available credit and its redemption check.
 */
package com.quarilia.protect.android

data class CreditConfirmation(
  val host: String,
  val credit: AvailableCredit,
  val check: CreditRedemptionCheck,
)
