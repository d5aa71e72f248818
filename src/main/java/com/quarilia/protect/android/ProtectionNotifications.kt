/*
 * Posts, updates and cancels up to three notifications that reflect protection state. These are an
 * ongoing status notice, a reminder that opens VPN settings to turn on Always-on VPN, and a
 * warning when the phase is ERROR. sync builds a Display from a snapshot and compares it with the
 * previous one, then touches only the notifications whose part changed. Forgetting the previous
 * Display makes the next sync repost everything. That happens when notifications are disabled,
 * when a channel's importance changes, or when clear runs. Each instance creates the channels when
 * it is built and tracks its own previous state.
 */
package com.quarilia.protect.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings

class ProtectionNotifications(private val context: Context) {
	companion object {
		const val STATUS_CHANNEL = "protection-status"
		const val SETUP_CHANNEL = "protection-setup"
		const val ALERT_CHANNEL = "protection-warnings"
		const val STATUS_ID = 23
		const val SETUP_ID = 24
		const val ALERT_ID = 26
		/**
		 * A fresh instance has no previous Display, so this cancels the status notice and posts
		 * whichever warnings the current snapshot calls for, as though protection were requested.
		 */
		fun unavailable(context: Context) = ProtectionNotifications(context).sync(DnsVpnStatus.current, false, true)
	}

	private val manager = context.getSystemService(NotificationManager::class.java)
	private var previousChannelLevels: List<Int>? = null
	private var previous: Display? = null

	init {
		val status = NotificationChannel(STATUS_CHANNEL, "Protection status", NotificationManager.IMPORTANCE_LOW).apply {
			setSound(null, null); enableVibration(false); setShowBadge(false)
		}
		manager.createNotificationChannels(listOf(status, NotificationChannel(SETUP_CHANNEL, "Protection setup reminders", NotificationManager.IMPORTANCE_DEFAULT), NotificationChannel(ALERT_CHANNEL, "Protection warnings", NotificationManager.IMPORTANCE_DEFAULT)))
		// Removes the "dns-protection" channel, which this class never posts to.
		manager.deleteNotificationChannel("dns-protection")
	}

	fun foreground(phase: DnsVpnStatus.Phase): Notification {
		// When the phase matches the current snapshot, that snapshot's full text is used;
		// otherwise the text is built from the phase alone.
		val text = if (phase == DnsVpnStatus.current.phase) ProtectionPresentation.status(DnsVpnStatus.current) else ProtectionPresentation.status(phase)
		return base(STATUS_CHANNEL, text).setOngoing(true).build()
	}

	fun sync(status: DnsVpnStatus.Snapshot, active: Boolean, requested: Boolean = active) {
		// Clearing previous ensures that everything is reposted once notifications are turned back
		// on.
		if (!manager.areNotificationsEnabled()) { previous = null; return }
		// A change in any channel's importance forces every notification to be reposted.
		val levels = listOf(STATUS_CHANNEL, SETUP_CHANNEL, ALERT_CHANNEL).map { manager.getNotificationChannel(it).importance }
		if (levels != previousChannelLevels) { previous = null; previousChannelLevels = levels }
		val unavailable = status.phase == DnsVpnStatus.Phase.ERROR
		// The reminder and the warning appear only while protection is requested, and the status
		// text only while it is active.
		val display = Display(if (active) ProtectionPresentation.status(status) else null, requested && status.alwaysOn == false, requested && unavailable, ProtectionPresentation.message(status))
		if (display == previous) return
		if (display.text != previous?.text) if (active) manager.notify(STATUS_ID, foreground(status.phase)) else manager.cancel(STATUS_ID)
		if (display.alwaysOn != previous?.alwaysOn) if (display.alwaysOn) {
			// Request code 3 keeps this PendingIntent apart from the content intent, which uses
			// code 0.
			val intent = PendingIntent.getActivity(context, 3, Intent(Settings.ACTION_VPN_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
			manager.notify(SETUP_ID, base(SETUP_CHANNEL, "Enable Always-on VPN").setContentIntent(intent).setOngoing(true).addAction(Notification.Action.Builder(null, "Open Settings", intent).build()).build())
		} else manager.cancel(SETUP_ID)
		// The warning is also reposted when only its message changes, because the message is its
		// expanded text.
		if (display.unavailable != previous?.unavailable || display.message != previous?.message) if (display.unavailable) manager.notify(ALERT_ID, base(ALERT_CHANNEL, ProtectionPresentation.status(status)).setStyle(Notification.BigTextStyle().bigText(display.message)).setOngoing(true).build()) else manager.cancel(ALERT_ID)
		previous = display
	}

	/**
	 * Resetting previous makes the next sync repost whatever applies.
	 */
	fun clear() { listOf(STATUS_ID, SETUP_ID, ALERT_ID).forEach(manager::cancel); previous = null }

	/**
	 * Every notification opens MainActivity when tapped unless a caller replaces the content
	 * intent. setOnlyAlertOnce stops updates to an ID that is already posted from alerting again.
	 */
	private fun base(channel: String, text: String) = Notification.Builder(context, channel)
		.setSmallIcon(android.R.drawable.ic_dialog_info)
		.setContentTitle("23Protect")
		.setContentText(text)
		.setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
		.setOnlyAlertOnce(true)

	/**
	 * Equality of this data class is what lets sync skip calls whose state has not changed.
	 */
	private data class Display(val text: String?, val alwaysOn: Boolean, val unavailable: Boolean, val message: String)
}
