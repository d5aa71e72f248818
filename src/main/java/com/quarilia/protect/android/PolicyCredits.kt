/*
 * Lists, checks and redeems time credits for the enrolled device through one endpoint, and an
 * "action" field picks the operation. Every call runs inside PolicySchedules.requestForDevice,
 * which checks the saved setup and identity before and after the request. load keeps the hostname
 * that call returns, while check and redeem pass the expected host and then drop it. Each response
 * must report ok and version 1. Active credits become deadlines on the monotonic clock.
 */
package com.quarilia.protect.android

import android.content.Context
import android.os.SystemClock
import java.time.OffsetDateTime
import org.json.JSONObject

object PolicyCredits : PolicyCreditsApi {
    override fun load(context: Context): Pair<String, CreditsContent> =
        PolicySchedules.requestForDevice(context) { identity ->
            val payload = request(identity, action = "list")
            val available = payload.getJSONArray("available_credits").let { items ->
                (0 until items.length()).map { index ->
                    val item = items.getJSONObject(index)
                    AvailableCredit(
                        item.getLong("id"),
                        item.getString("name"),
                        item.getInt("minutes"),
                        item.getBoolean("matches_policy"),
                    )
                }
            }
            CreditsContent(
                available,
                payload.optJSONObject("active_credit")?.run {
                    activeCredit(getString("name"), this, payload)
                },
            )
        }

    override fun check(
        context: Context,
        host: String,
        credit: AvailableCredit,
    ): CreditRedemptionCheck = PolicySchedules.requestForDevice(context, host) {
        CreditRedemptionCheck.parse(
            request(it, action = "check", creditID = credit.id),
            credit.id,
        )
    }.second

    override fun redeem(context: Context, host: String, credit: AvailableCredit): ActiveCredit =
        PolicySchedules.requestForDevice(context, host) {
            val payload = request(it, action = "redeem", creditID = credit.id)
            // A response for a different credit is rejected with IllegalArgumentException.
            require(payload.getLong("credit_id") == credit.id)
            activeCredit(credit.name, payload, payload)
        }.second

    private fun request(
        identity: MobileIdentity,
        action: String,
        creditID: Long? = null,
    ): JSONObject {
        val body = JSONObject().put("action", action).apply {
            // credit_id is sent only when given, so list requests carry only the action.
            creditID?.let { put("credit_id", it) }
        }
        val payload = PolicySchedules.request(identity, "mobile-credits.php", body.toString())
        require(payload.getBoolean("ok") && payload.getInt("version") == 1)
        return payload
    }

    private fun activeCredit(name: String, credit: JSONObject, payload: JSONObject): ActiveCredit {
        // Remaining time is measured against the server's checked_at when present, so device clock
        // skew does not change it, and an expired credit clamps to zero. For example, expires_at
        // 10:30:00 with checked_at 10:00:00 gives 1,800,000 ms.
        val expiresAt = OffsetDateTime.parse(credit.getString("expires_at")).toEpochSecond()
        val nowSeconds = System.currentTimeMillis() / 1000L
        val serverNow = payload.optLong("checked_at", nowSeconds)
        val remainingMillis = (expiresAt - serverNow).coerceAtLeast(0L) * 1000L
        // The deadline is elapsedRealtime plus the remaining time, so later wall-clock changes do
        // not move it. The last flag is true only for status "pending".
        return ActiveCredit(
            name,
            SystemClock.elapsedRealtime() + remainingMillis,
            credit.getString("status") == "pending",
        )
    }
}
