/*
 * Declares the credits operations: load returns content with its hostname, while check and redeem
 * act for a given host.
 */
package com.quarilia.protect.android

import android.content.Context

interface PolicyCreditsApi {
    fun load(context: Context): Pair<String, CreditsContent>
    fun check(context: Context, host: String, credit: AvailableCredit): CreditRedemptionCheck
    fun redeem(context: Context, host: String, credit: AvailableCredit): ActiveCredit
}
