/*
 * Keeps at most one pending VPN device replacement in a JSON file under noBackupFilesDir, written
 * through AtomicFile. save overwrites the record, load returns its device only when the stored
 * username matches, and clear deletes it.
 */
package com.quarilia.protect.android

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

object PendingVpnReplacement {
    private fun file(context: Context) =
        AtomicFile(File(context.noBackupFilesDir, "pending-vpn-replacement.json"))

    fun save(context: Context, username: String, device: ConfiguredDeviceStore.Device) {
        val bytes = JSONObject().put("username", username).put("device", device.json()).toString().toByteArray(Charsets.UTF_8)
        val file = file(context)
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite discards the partial write, leaving the previous file in place, before the
            // error is rethrown.
            file.failWrite(stream)
            throw error
        }
    }

    fun load(context: Context, username: String): ConfiguredDeviceStore.Device? {
        val file = file(context)
        // After an interrupted write AtomicFile may have only its .bak backup, so both names are
        // checked before reading.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
        val text = file.openRead().use { stream ->
            ByteArrayOutputStream().also { buffer ->
                val chunk = ByteArray(1024)
                var total = 0
                while (true) {
                    val read = stream.read(chunk); if (read < 0) break
                    // Input over 16 KiB throws IllegalArgumentException instead of being read
                    // further.
                    require(total + read <= 16 * 1024)
                    buffer.write(chunk, 0, read); total += read
                }
            }.toByteArray().toString(Charsets.UTF_8)
        }
        val json = JSONObject(text)
        // A record for another user yields null but stays on disk; malformed JSON throws
        // JSONException.
        return if (json.getString("username") == username) ConfiguredDeviceStore.decode(json.getJSONObject("device")) else null
    }

    fun clear(context: Context) = file(context).delete()
}
