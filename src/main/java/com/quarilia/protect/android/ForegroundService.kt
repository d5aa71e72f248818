/*
 * Holds the notification channel id and notification id for the foreground service.
 */
package com.quarilia.protect.android

object ForegroundService {
    /** Notification channel identifier for the foreground service. */
    const val NOTIFICATION_CHANNEL_ID = "protection"

    /** Notification id for the foreground service notification. */
    const val NOTIFICATION_ID = 23
}
