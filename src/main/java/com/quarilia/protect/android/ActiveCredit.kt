/*
 * Pairs a named credit with a deadline on the elapsed-realtime clock and reports the time left,
 * never below zero.
 */
package com.quarilia.protect.android

import android.os.SystemClock

data class ActiveCredit(
    val name: String,
    val deadline: Long,
    val pending: Boolean
) {
    fun remainingMs(): Long = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0)
}
