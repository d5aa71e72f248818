/*
 * Keeps the MobileIdentity, the installation id and the device key in private preferences.
 * enqueue replaces the pending report with a new one under the next sequence, and acknowledge
 * drops it only when the stored report is still the one that was sent.
 */
package com.quarilia.protect.android

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every public method is synchronized on this object, so the load, change and save steps inside
 * enqueue and acknowledge cannot interleave with each other.
 */
internal object MobileConnectionStore {
    private fun preferences(context: Context) =
        context.getSharedPreferences("mobile-connection", Context.MODE_PRIVATE)

    @Synchronized
    fun load(context: Context): MobileIdentity? {
        val preferences = preferences(context)
        // Only the token decides whether an identity exists. Without a token, load returns null
        // even if other keys are stored.
        val token = preferences.getString("token", null) ?: return null
        // If a token is stored but the hostname or installation id is missing, checkNotNull throws
        // IllegalStateException.
        return MobileIdentity(
            checkNotNull(preferences.getString("hostname", null)),
            checkNotNull(preferences.getString("installation_id", null)),
            token,
            preferences.getString("pending", null),
            preferences.getLong("sequence", 0),
        )
    }

    @Synchronized
    fun save(context: Context, identity: MobileIdentity) {
        // commit writes synchronously and returns false when the write fails; check turns that
        // failure into IllegalStateException.
        check(preferences(context).edit()
            .putString("hostname", identity.hostname)
            .putString("installation_id", identity.installationId)
            .putString("token", identity.token)
            .putString("pending", identity.pending)
            .putLong("sequence", identity.sequence)
            .commit())
    }

    @Synchronized
    fun enqueue(context: Context, hostname: String, transport: String, addresses: List<String>) {
        // With no identity, or with an identity for another hostname, the report is dropped rather
        // than queued.
        val identity = load(context)?.takeIf { it.hostname == hostname } ?: return
        // Each report replaces the pending one: from sequence 1, the new report carries 2, and the
        // older text is gone.
        val sequence = identity.sequence + 1
        val payload = JSONObject()
            .put("version", 1)
            .put("hostname", hostname)
            .put("installation_id", identity.installationId)
            .put("sequence", sequence)
            .put("transport", transport)
            .put("addresses", JSONArray(addresses))
        save(context, identity.copy(pending = payload.toString(), sequence = sequence))
    }

    @Synchronized
    fun acknowledge(context: Context, sent: MobileIdentity) {
        val current = load(context) ?: return
        // If a newer report was enqueued after sent was read, or the token changed, the values
        // differ and the pending report stays. For example, acknowledging sequence 1 while 2 is
        // stored does nothing.
        if (current.token == sent.token && current.sequence == sent.sequence) save(context, current.copy(pending = null))
    }

    @Synchronized
    fun installationId(context: Context): String = stored(context, "installation") { UUID.randomUUID().toString() }

    @Synchronized
    fun deviceKey(context: Context): String = stored(context, "device_key") {
        // Two UUIDs with their dashes removed give 64 lowercase hex characters.
        UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
    }

    private fun stored(context: Context, key: String, create: () -> String): String =
        preferences(context).getString(key, null) ?: create().also {
            check(preferences(context).edit().putString(key, it).commit())
        }
}
