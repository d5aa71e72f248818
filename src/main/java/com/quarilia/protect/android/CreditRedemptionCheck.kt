/*
 * Parses a credit redemption check response and throws IllegalArgumentException unless it is ok,
 * is version 1, names the expected credit and has positive ids.
 */
package com.quarilia.protect.android

import org.json.JSONObject

data class CreditRedemptionCheck(
  val creditId: Long,
  val policyId: Long,
  val policyName: String,
  val alreadyAllowed: List<String>,
  val requiresConfirmation: Boolean,
  val warning: String?,
) {
  companion object {
    fun parse(response: JSONObject, expectedCreditId: Long): CreditRedemptionCheck {
      require(response.getBoolean("ok") && response.getInt("version") == 1)
      val creditId = response.getLong("credit_id")
      val policyId = response.getLong("policy_id")
      val policyName = response.getString("policy_name")
      require(creditId == expectedCreditId && creditId > 0 && policyId > 0 && policyName.isNotBlank())
      val array = response.getJSONArray("already_allowed")
      require(array.length() <= 2_000)
      val alreadyAllowed = (0 until array.length()).map { index ->
        array.getString(index).also { require(it.isNotBlank()) }
      }
      val required = response.getBoolean("requires_confirmation")
      val warning = if (response.isNull("warning")) null else response.getString("warning")
      // Confirmation is required exactly when already_allowed is non-empty, and then a non-blank
      // warning is needed; one allowed entry with requires_confirmation false is rejected.
      require(required == alreadyAllowed.isNotEmpty() &&
        (!required || !warning.isNullOrBlank()))
      return CreditRedemptionCheck(creditId, policyId, policyName, alreadyAllowed, required, warning)
    }
  }
}
