/*
 * A value snapshot that the schedules card renders: the policy name with its rows, or a message
 * that takes their place; loading() carries only a loading message.
 */
package com.quarilia.protect.android

internal data class ScheduleCardContent(val policy: String = "", val rows: List<ScheduleRow> = emptyList(), val message: String? = null) {
    companion object { fun loading() = ScheduleCardContent(message = "Loading schedules…") }
}
