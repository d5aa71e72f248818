/*
 * Formats a schedule row as a one-line label. With no start time it shows name and status.
 * Otherwise it shows a countdown from now, in epoch seconds.
 */
package com.quarilia.protect.android

internal data class ScheduleRow(
    val name: String,
    val status: String = "",
    val startsAt: Long? = null
) {
    fun description(nowSeconds: Long = System.currentTimeMillis() / 1000): String {
        val start = startsAt ?: return "$name · $status"
        val seconds = start - nowSeconds
        if (seconds <= 0) return "$name · starting"
        val minutes = seconds / 60
        // Example: 3,720 seconds gives 62 minutes, shown as "1h 2m". 3,600 seconds shows "1h"
        // because zero parts are dropped. Under 60 seconds shows "<1m".
        val countdown = when {
            minutes == 0L -> "<1m"
            else -> listOfNotNull(
                (minutes / 60).takeIf { it > 0 }?.let { "${it}h" },
                (minutes % 60).takeIf { it > 0 }?.let { "${it}m" }
            ).joinToString(" ")
        }
        return "$name · in $countdown"
    }
}
