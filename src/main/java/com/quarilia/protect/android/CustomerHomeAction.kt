/*
 * Models customer home requests as sealed action variants that become flat maps of string form
 * fields, always including an action key. Each variant validates its arguments when it is
 * constructed. An invalid argument throws IllegalArgumentException before any field map can be
 * built.
 */
package com.quarilia.protect.android

sealed class CustomerHomeAction {
    abstract fun fields(): Map<String, String>

    data class Filtering(val enable: Boolean) : CustomerHomeAction() {
        override fun fields() = mapOf(
            "action" to "set_filtering_status",
            "filtering_enabled" to if (enable) "1" else "0"
        )
    }

    data class Internet(val policyId: Long, val block: Boolean) : CustomerHomeAction() {
        init { require(policyId > 0) }
        override fun fields() = mapOf(
            "action" to if (block) "turn_off_internet" else "turn_on_internet",
            "profile_ids[]" to policyId.toString()
        )
    }

    data class Window(val preset: String, val enable: Boolean) : CustomerHomeAction() {
        init { require(preset.isNotBlank() && preset.length <= 255) }
        override fun fields() = mapOf(
            "action" to if (enable) "schedule_window_on" else "schedule_window_off",
            "preset" to preset
        )
    }

    data class OnDemand(
        val preset: String,
        val enable: Boolean,
        val policyIds: List<Long> = emptyList()
    ) : CustomerHomeAction() {
        init {
            require(preset.isNotBlank() && preset.length <= 255)
            require(
                if (enable) {
                    // Enabling needs between 1 and 2000 distinct positive policy ids, and
                    // disabling must pass none, so the off request carries only action and preset.
                    policyIds.isNotEmpty() && policyIds.size <= 2000 &&
                        policyIds.all { it > 0 } && policyIds.distinct().size == policyIds.size
                } else {
                    policyIds.isEmpty()
                }
            )
        }
        override fun fields() = mapOf(
            "action" to if (enable) "schedule_on_demand_on" else "schedule_on_demand_off",
            "preset" to preset
        ) + policyIds.mapIndexed { index, id -> "profile_ids[$index]" to id.toString() }
    }

    data class AwardCredit(val memberId: Long, val typeId: Long) : CustomerHomeAction() {
        init { require(memberId > 0 && typeId > 0) }
        override fun fields() = mapOf(
            "action" to "award_credit",
            "member_id" to memberId.toString(),
            "type_id" to typeId.toString()
        )
    }
}
