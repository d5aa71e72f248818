/*
 * Keeps "phone" or "tablet" in a no-backup AtomicFile, but a type in the ConfiguredDeviceStore
 * record wins on both read and write. get guesses from screen width on first use and stores that
 * guess. set does nothing once the store has a type. Both methods are synchronized, so the
 * first-use check and write cannot interleave.
 */
package com.quarilia.protect.android

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import org.json.JSONException

object AndroidDeviceClass {
    private fun file(context: Context): AtomicFile {
        return AtomicFile(File(context.noBackupFilesDir, "android-device-class"))
    }

    @Synchronized
    fun get(
        context: Context,
        smallestWidthDp: Int = context.resources.configuration.smallestScreenWidthDp
    ): String {
        ConfiguredDeviceStore.load(context)?.deviceType?.let { return it }
        val file = file(context)
        // A leftover ".bak" file counts as existing data, because AtomicFile restores from it on
        // read.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
            // For example, a smallest width of 600 dp gives "tablet" and 599 dp gives "phone".
            val value = if (smallestWidthDp >= 600) "tablet" else "phone"
            this.set(context, value)
            return value
        }
        val raw = file.openRead().use { input ->
            val buffer = ByteArray(17)
            val read = input.read(buffer)
            // The buffer is one byte larger than the limit, so empty or over-16-byte contents fail
            // require with IllegalArgumentException.
            require(read in 1..16 && input.read() == -1)
            String(buffer, 0, read, Charsets.UTF_8)
        }
        require(raw == "phone" || raw == "tablet")
        return raw
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun set(context: Context, value: String) {
        require(value == "phone" || value == "tablet")
        // This returns silently, and get then keeps returning the stored type.
        if (ConfiguredDeviceStore.load(context)?.deviceType != null) return
        val file = file(context)
        val output = file.startWrite()
        try {
            output.write(value.toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Exception) {
            // failWrite discards the partial output, so the previous file contents stay in place.
            file.failWrite(output)
            throw error
        }
    }
}
