/*
 * Keeps the protection the user last deployed (its request, whether it is on and whether the
 * primary VPN mode is on) as a JSON file in the no-backup directory, written through AtomicFile,
 * so that the service, the boot receiver and the screens can restore it. Updates change only a
 * record that belongs to the given hostname; the configured device record follows the same update.
 */
package com.quarilia.protect.android

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

internal object SavedProtection {
    data class State(
        val request: ProtectionProfileStore.Request,
        val enabled: Boolean,
        val primaryEnabled: Boolean = true,
    )

    fun file(context: Context) = File(context.noBackupFilesDir, "saved-protection.json")

    @Synchronized
    fun load(context: Context): State? {
        if (!file(context).exists() && !File(file(context).path + ".bak").exists()) return null
        val json = JSONObject(String(AtomicFile(file(context)).readFully(), Charsets.UTF_8))
        val request = ProtectionProfileStore.Request(
            json.getString("hostname"),
            json.takeUnless { it.isNull("profile") }?.getString("profile"),
            json.optJSONObject("device")?.let(ConfiguredDeviceStore::decode),
        )
        return State(request, json.getBoolean("enabled"), json.optBoolean("primary_enabled", true))
    }

    @Synchronized
    fun save(context: Context, state: State) {
        val json = JSONObject()
            .put("hostname", state.request.hostname)
            .put("profile", state.request.profile ?: JSONObject.NULL)
            .put("device", state.request.device?.json() ?: JSONObject.NULL)
            .put("enabled", state.enabled)
            .put("primary_enabled", state.primaryEnabled)
        val journal = AtomicFile(file(context))
        val output = journal.startWrite()
        try {
            output.write(json.toString().toByteArray(Charsets.UTF_8))
            journal.finishWrite(output)
        } catch (error: Exception) {
            journal.failWrite(output)
            throw error
        }
    }

    @Synchronized
    fun stop(context: Context) {
        load(context)?.let { save(context, it.copy(enabled = false)) }
    }

    @Synchronized
    fun clear(context: Context) {
        AtomicFile(file(context)).delete()
    }

    @Synchronized
    fun updatePrimaryMode(context: Context, hostname: String, primaryEnabled: Boolean) {
        val saved = load(context) ?: return
        if (saved.request.hostname == hostname) save(context, saved.copy(primaryEnabled = primaryEnabled))
    }

    /** Returns false when neither the saved protection nor the configured device has this hostname. */
    @Synchronized
    fun updatePolicy(context: Context, hostname: String, policy: String): Boolean {
        val configured = ConfiguredDeviceStore.load(context)?.hostname == hostname
        if (configured) ConfiguredDeviceStore.updatePolicy(context, hostname, policy)
        return updateDevice(context, hostname) { it.copy(policy = policy) } || configured
    }

    @Synchronized
    fun updateVpnProfileName(context: Context, hostname: String, vpnId: String, name: String) {
        ConfiguredDeviceStore.updateVpnProfile(context, hostname, vpnId, name)
        updateDevice(context, hostname) { if (it.vpnId == null || it.vpnId == vpnId) it.copy(vpnId = vpnId, vpnName = name) else it }
    }

    @Synchronized
    fun updateDeviceType(context: Context, hostname: String, vpnId: String, type: String) {
        ConfiguredDeviceStore.updateDeviceType(context, hostname, vpnId, type)
        updateDevice(context, hostname) { if (it.vpnId == vpnId && it.deviceType == null) it.copy(deviceType = type) else it }
    }

    /** Returns false when the saved protection has another hostname or none is saved. */
    private fun updateDevice(
        context: Context,
        hostname: String,
        change: (ConfiguredDeviceStore.Device) -> ConfiguredDeviceStore.Device,
    ): Boolean {
        val saved = load(context)?.takeIf { it.request.hostname == hostname } ?: return false
        val device = saved.request.device ?: return true
        save(context, saved.copy(request = saved.request.copy(device = change(device))))
        return true
    }
}
