/*
 * Immutable pair of a notification type string and its message text.
 */
package com.quarilia.protect.android

data class HomeNotification(
    val type: String,
    val message: String,
)
