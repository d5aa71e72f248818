/*
 * Turns a version-1 JSON payload into an immutable snapshot of a customer's home data: filtering
 * state, schedules, on-demand entries, internet policies, credits and notifications. parse reads
 * the top-level object plus its nested filtering, internet and credits objects, mapping each array
 * through rows or strings into small row types. A missing required key, a wrong type or a failed
 * require throws, so parse either returns a fully checked instance or fails.
 */
package com.quarilia.protect.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * onDemandPolicies keeps its null default when the payload has no on_demand_policies array.
 */
data class CustomerHome(
    val familyName: String, val messages: List<String>, val filteringEnabled: Boolean?,
    val canToggleFiltering: Boolean, val filteringMessage: String, val billingRequired: Boolean,
    val schedules: List<HomeSchedule>, val schedulesUnavailable: Boolean,
    val onDemand: List<HomeDemand>, val policies: List<HomePolicy>,
    val internetMessage: String, val canChangeInternet: Boolean, val creditsVisible: Boolean,
    val creditsUnavailable: Boolean, val members: List<HomeChoice>,
    val selectedMemberId: Long?, val creditTypes: List<HomeChoice>,
    val balances: List<String>, val notifications: List<HomeNotification>,
    val onDemandPolicies: List<HomeChoice>? = null,
) {
    companion object {
        // Arrays are capped at 2000 entries.
        private fun rows(array: JSONArray) =
            (0 until array.length().also { require(it <= 2000) }).map(array::getJSONObject)
        private fun strings(array: JSONArray) =
            (0 until array.length().also { require(it <= 2000) }).map(array::getString)
        /**
         * Ids must be positive, so an id of 0 or -3 throws.
         */
        private fun id(json: JSONObject) = json.getLong("id").also { require(it > 0) }
        fun parse(json: JSONObject): CustomerHome {
            // Any version other than 1 throws before any other field is read.
            require(json.getInt("version") == 1)
            val filtering = json.getJSONObject("filtering")
            val network = json.getJSONObject("internet")
            val credits = json.getJSONObject("credits")
            // Members are parsed before construction so the selected id can be checked against
            // them.
            val members = rows(credits.getJSONArray("members")).map { HomeChoice(id(it), it.getString("name")) }
            // isNull is true for an absent key as well as a JSON null, so both give no selection.
            val selected = if (credits.isNull("selected_member_id")) null else credits.getLong("selected_member_id")
            // A selected member must be one of the listed members.
            require(selected == null || members.any { it.id == selected })
            // Arguments are positional and must follow the constructor order. An
            // on_demand_policies array is optional, but when present its ids must be distinct: [5,
            // 5] throws.
            return CustomerHome(
                json.getString("family_name"), strings(json.getJSONArray("messages")),
                if (filtering.isNull("enabled")) null else filtering.getBoolean("enabled"),
                filtering.getBoolean("can_toggle"), filtering.getString("message"),
                filtering.getBoolean("billing_required"),
                rows(json.getJSONArray("schedules")).map {
                    // optString gives "" for missing keys, so a missing or blank preset becomes
                    // null, while missing times and days stay "". A missing paused reads as false.
                    HomeSchedule(it.getString("policy"), it.getString("name"), it.getString("status"),
                        it.optString("preset").ifBlank { null }, it.optBoolean("paused"),
                        it.optString("start_time"), it.optString("end_time"), it.optString("days"))
                },
                json.getBoolean("schedules_unavailable"),
                rows(json.getJSONArray("on_demand")).map {
                    // Unlike schedule rows, every on-demand field is required.
                    HomeDemand(it.getString("preset"), it.getString("name"),
                        it.getString("policies"), it.getBoolean("enabled"))
                },
                rows(network.getJSONArray("policies")).map { HomePolicy(id(it), it.getString("name"), it.getBoolean("blocked")) },
                network.getString("message"), network.getBoolean("can_change"),
                credits.getBoolean("visible"), credits.getBoolean("unavailable"), members, selected,
                rows(credits.getJSONArray("types")).map { HomeChoice(id(it), it.getString("name")) },
                strings(credits.getJSONArray("balances")),
                rows(json.getJSONArray("notifications")).map { HomeNotification(it.getString("type"), it.getString("message")) },
                json.optJSONArray("on_demand_policies")?.let { array ->
                    rows(array).map { HomeChoice(id(it), it.getString("name")) }
                        .also { require(it.map(HomeChoice::id).distinct().size == it.size) }
                },
            )
        }
    }
}
