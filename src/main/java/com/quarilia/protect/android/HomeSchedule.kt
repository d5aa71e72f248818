/*
 * Immutable schedule record whose preset may be null and whose start, end and days default to
 * empty strings.
 */
package com.quarilia.protect.android

data class HomeSchedule(
    val policy: String,
    val name: String,
    val status: String,
    val preset: String?,
    val paused: Boolean,
    val startTime: String = "",
    val endTime: String = "",
    val days: String = "",
)
