/*
 * Keeps a short rolling log of protection lifecycle events as a JSON array of [epoch millis, event
 * name] pairs in private preferences, and renders that log as text. Both methods lock on the
 * object, so a record and a summary in one process do not interleave their reads and writes.
 */
package com.quarilia.protect.android

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import org.json.JSONArray

object ProtectionDiagnostics {
	enum class Event {
		LOGOUT,
		SERVICE_START,
		HANDOFF_EXPIRED,
		EXPLICIT_STOP,
		START_FAILED,
		PERMISSION_REVOKED,
		SERVICE_DESTROYED,
		NETWORK_CHANGED,
		DNS_UNAVAILABLE,
		WIFI_SIGN_IN_REQUIRED
	}

	private const val KEY = "events"

	private fun preferences(context: Context): SharedPreferences =
		context.getSharedPreferences("protection_lifecycle", Context.MODE_PRIVATE)

	@Synchronized
	fun record(context: Context, event: Event) {
		// Any failure silently drops the event, including stored text that is not a JSON array.
		runCatching {
			val preferences = preferences(context)
			val existing = JSONArray(preferences.getString(KEY, "[]"))
			val updated = JSONArray()
			// Keep only the most recent 23 entries before appending the new one.
			for (index in max(0, existing.length() - 23) until existing.length())
				updated.put(existing.getJSONArray(index))
			updated.put(JSONArray().put(System.currentTimeMillis()).put(event.name))
			preferences.edit().putString(KEY, updated.toString()).apply()
		}
	}

	@Synchronized
	fun summary(context: Context): String = runCatching {
		val events = JSONArray(preferences(context).getString(KEY, "[]"))
		// Times are formatted in the device's default time zone.
		val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
		(0 until events.length()).joinToString("\n") { index ->
			val event = events.getJSONArray(index)
			"${formatter.format(Date(event.getLong(0)))} ${event.getString(1)}"
		}.ifEmpty { "No lifecycle events recorded" }
	}.getOrDefault("Diagnostics unavailable")
}
