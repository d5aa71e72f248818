/*
 * The rules that My 23Protect and the protection screen's cards rest on: the customer home
 * payload, the form fields of each change, the schedule and credit payloads and their error
 * statuses, and the schedule rows.
 */
package com.quarilia.protect

import com.quarilia.protect.android.CreditRedemptionCheck
import com.quarilia.protect.android.CustomerHome
import com.quarilia.protect.android.CustomerHomeAction
import com.quarilia.protect.android.MobileConnectionStore
import com.quarilia.protect.android.MobileIdentity
import com.quarilia.protect.android.PolicyCredits
import com.quarilia.protect.android.PolicySchedules
import com.quarilia.protect.android.ProtectionProfileStore
import com.quarilia.protect.android.SavedProtection
import com.quarilia.protect.android.ScheduleRow
import com.quarilia.protect.standin.PortalStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Checks the parsing and validation rules behind the customer home and the protection screen's
 * cards. It covers the home payload, the form fields each action posts, the schedule and
 * credit-check payloads, countdown text for schedule rows, and the order in which the schedule and
 * credit loaders report missing setup, enrollment and authorization. Each fixture is rebuilt per
 * use, and every refused variant changes exactly one field of an otherwise valid payload. Only the
 * last test touches stored state, through the Robolectric application context and the started
 * PortalStandIn.
 */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    /**
     * Each call returns a fresh object, so one lambda's changes never reach the next case.
     */
    private fun home() = JSONObject("""{"version":1,"family_name":"F","messages":["m"],
        "filtering":{"enabled":null,"can_toggle":false,"message":"","billing_required":true},
        "schedules":[{"policy":"Kids","name":"Nights","status":"Active"}],"schedules_unavailable":false,
        "on_demand":[{"preset":"hw","name":"Homework","policies":"","enabled":false}],
        "internet":{"policies":[{"id":1,"name":"Kids","blocked":true}],"message":"","can_change":true},
        "credits":{"visible":true,"unavailable":false,"members":[{"id":5,"name":"Anna"}],"selected_member_id":5,"types":[],"balances":[]},
        "notifications":[]}""")

    @Test
    fun customerHomeParsesOnlyAWholeVersionOnePayload() {
        val parsed = CustomerHome.parse(home())
        // A null "enabled" stays null rather than becoming false.
        assertNull(parsed.filteringEnabled)
        assertEquals(5L, parsed.selectedMemberId)
        // This schedule carries no preset, paused or days field; the parse gives null, false and
        // an empty string.
        assertNull(parsed.schedules.single().preset)
        assertEquals(false to "", parsed.schedules.single().paused to parsed.schedules.single().days)
        // A missing on_demand_policies key gives null, not an empty list, and a present one is
        // parsed.
        assertNull(parsed.onDemandPolicies)
        assertEquals(2L, CustomerHome.parse(home().put("on_demand_policies", JSONArray("[{\"id\":2,\"name\":\"T\"}]"))).onDemandPolicies!!.single().id)
        // Each change alone must make parse throw: an unknown version, a selected member not among
        // the members, a policy id of 0, a repeated on-demand policy id, a missing enabled flag,
        // or a missing notifications list.
        listOf<(JSONObject) -> Unit>(
            { it.put("version", 2) },
            { it.getJSONObject("credits").put("selected_member_id", 6) },
            { it.getJSONObject("internet").getJSONArray("policies").getJSONObject(0).put("id", 0) },
            { it.put("on_demand_policies", JSONArray("[{\"id\":2,\"name\":\"T\"},{\"id\":2,\"name\":\"U\"}]")) },
            { it.getJSONArray("on_demand").getJSONObject(0).remove("enabled") },
            { it.remove("notifications") },
        ).forEach { change -> assertThrows(Exception::class.java) { CustomerHome.parse(home().also(change)) } }
    }

    /**
     * Each action maps to the exact form fields posted to the portal, and invalid actions throw as
     * they are built.
     */
    @Test
    fun customerHomeActionsBecomeTheirFormFields() {
        // Booleans post as "0" and "1"-style strings.
        assertEquals(mapOf("action" to "set_filtering_status", "filtering_enabled" to "0"), CustomerHomeAction.Filtering(false).fields())
        // Internet(id, true) means blocking, so the action is turn_off_internet with the id under
        // profile_ids[].
        assertEquals(mapOf("action" to "turn_off_internet", "profile_ids[]" to "3"), CustomerHomeAction.Internet(3, true).fields())
        assertEquals(mapOf("action" to "schedule_window_on", "preset" to "p"), CustomerHomeAction.Window("p", true).fields())
        // On-demand profiles are posted with indexes, keeping the order given (4 before 2).
        assertEquals(mapOf("action" to "schedule_on_demand_on", "preset" to "p", "profile_ids[0]" to "4", "profile_ids[1]" to "2"),
            CustomerHomeAction.OnDemand("p", true, listOf(4, 2)).fields())
        assertEquals(mapOf("action" to "schedule_on_demand_off", "preset" to "p"), CustomerHomeAction.OnDemand("p", false).fields())
        assertEquals(mapOf("action" to "award_credit", "member_id" to "5", "type_id" to "3"), CustomerHomeAction.AwardCredit(5, 3).fields())
        // Refused at construction: a profile id of 0, a blank preset, switching on-demand on with
        // no policies or with a repeated one, switching it off with policies, and a credit type of
        // 0.
        listOf(
            { CustomerHomeAction.Internet(0, true) },
            { CustomerHomeAction.Window(" ", true) },
            { CustomerHomeAction.OnDemand("p", true) },
            { CustomerHomeAction.OnDemand("p", true, listOf(2, 2)) },
            { CustomerHomeAction.OnDemand("p", false, listOf(2)) },
            { CustomerHomeAction.AwardCredit(5, 0) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }

    /**
     * A valid schedules payload for the host a.dns.example, rebuilt on each call.
     */
    private fun schedules() = JSONObject("""{"ok":true,"version":1,"hostname":"a.dns.example","policy_name":"Kids",
        "checked_at":"2026-12-25T10:00:00Z","on_demand":[{"name":"Homework","status":"On"}],
        "active":[{"name":"Nights","status":"On until 07:00","timezone":"UTC"}],"upcoming":[{"name":"School","starts_at":1798196400}]}""")

    @Test
    fun schedulePayloadsBecomeRowsForTheirOwnHostOnly() {
        // format takes the payload and the hostname the caller expects it to describe.
        val card = PolicySchedules.format(schedules(), "a.dns.example")
        assertEquals("Kids", card.policy)
        // Rows come in the order on_demand, active, upcoming. An active row's timezone is added in
        // parentheses, and an upcoming row keeps its start in seconds.
        assertEquals(listOf(ScheduleRow("Homework", "On"), ScheduleRow("Nights", "On until 07:00 (UTC)"), ScheduleRow("School", startsAt = 1798196400)), card.rows)
        listOf<(JSONObject) -> Unit>(
            { it.put("hostname", "A.dns.example") },
            { it.put("version", 2) },
            { it.getJSONArray("upcoming").getJSONObject(0).put("starts_at", 1798192800) },
            { it.getJSONArray("upcoming").getJSONObject(0).put("starts_at", 1798192800 + 86_400) },
            { it.getJSONArray("active").getJSONObject(0).put("name", "Night\u0007") },
            { it.remove("on_demand") },
        ).forEach { change -> assertThrows(Exception::class.java) { PolicySchedules.format(schedules().also(change), "a.dns.example") } }
    }

    /**
     * description(now) takes the current time in the same seconds as startsAt.
     */
    @Test
    fun scheduleRowsCountDownToTheirStart() {
        assertEquals("Nights · On", ScheduleRow("Nights", "On").description(0))
        // 3,720 s ahead is 1 h and 120 s, shown as "1h 2m". Exactly 3,600 s drops the zero
        // minutes, and under 60 s shows "<1m".
        assertEquals("School · in 1h 2m", ScheduleRow("School", startsAt = 3_720).description(0))
        assertEquals("School · in 1h", ScheduleRow("School", startsAt = 3_600).description(0))
        assertEquals("School · in <1m", ScheduleRow("School", startsAt = 59).description(0))
        // When the start equals now, the row reads "starting".
        assertEquals("School · starting", ScheduleRow("School", startsAt = 10).description(10))
    }

    /**
     * The warning and confirmation fields must agree with already_allowed, and the reply must be
     * for the credit that was asked about.
     */
    @Test
    fun creditChecksNeedAWarningExactlyWhenSomethingIsAlreadyAllowed() {
        val check = JSONObject("""{"ok":true,"version":1,"credit_id":7,"policy_id":1,"policy_name":"Kids","already_allowed":["Homework"],"requires_confirmation":true,"warning":"Already allowed."}""")
        assertEquals(listOf("Homework"), CreditRedemptionCheck.parse(check, 7).alreadyAllowed)
        // With nothing already allowed and no confirmation required, a JSON null warning parses to
        // null.
        assertNull(CreditRedemptionCheck.parse(JSONObject(check.toString()).put("already_allowed", JSONArray()).put("requires_confirmation", false).put("warning", JSONObject.NULL), 7).warning)
        // Each change breaks one rule: no confirmation despite an allowed item, a blank warning, a
        // credit_id other than the 7 requested, or a policy id of 0.
        listOf<(JSONObject) -> Unit>(
            { it.put("requires_confirmation", false) },
            { it.put("warning", " ") },
            { it.put("credit_id", 8) },
            { it.put("policy_id", 0) },
        ).forEach { change -> assertThrows(IllegalArgumentException::class.java) { CreditRedemptionCheck.parse(JSONObject(check.toString()).also(change), 7) } }
    }

    /**
     * The loaders check in a fixed order and name what is missing in the exception message: saved
     * setup, then enrollment, then authorization.
     */
    @Test
    fun scheduleAndCreditRequestsNeedSetupEnrollmentAndAValidToken() {
        PortalStandIn.start()
        val context = RuntimeEnvironment.getApplication()
        // Nothing has been saved yet, so the first missing step is setup.
        assertEquals("setup", assertThrows(IllegalStateException::class.java) { PolicySchedules.load(context) }.message)
        SavedProtection.save(context, SavedProtection.State(ProtectionProfileStore.Request("anna.dns.example", null), enabled = true))
        assertEquals("enrollment", assertThrows(IllegalStateException::class.java) { PolicyCredits.load(context) }.message)
        // The mobile identity is for the same host as the saved protection and carries a
        // 64-hex-character token.
        MobileConnectionStore.save(context, MobileIdentity("anna.dns.example", "00000000-0000-4000-8000-000000000001", "ab".repeat(32)))
        // With setup and enrollment in place, the remaining failure is authorization.
        assertEquals("authorization", assertThrows(IllegalStateException::class.java) { PolicySchedules.load(context) }.message)
        // A request for a host other than the enrolled anna.dns.example is refused before the
        // callback is used.
        assertThrows(IllegalArgumentException::class.java) { PolicySchedules.requestForDevice(context, "family.dns.example") { } }
    }
}
