/*
 * Answers whether the app has signed in before by checking several files. It records a one-byte
 * marker in no-backup storage, written through AtomicFile.
 */
package com.quarilia.protect.android

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException

internal object SignInHistory {
    fun hasSignedIn(context: Context): Boolean {
        val marker = file(context)
        val backup = File(marker.path + ".bak")
        // Any trace counts: the marker, its AtomicFile backup, a configured device, or the saved
        // protection file and its backup.
        return marker.exists() || backup.exists() || ConfiguredDeviceStore.exists(context) ||
            SavedProtection.file(context).exists() ||
            File(SavedProtection.file(context).path + ".bak").exists()
    }

    @Throws(IOException::class)
    fun record(context: Context) {
        val file = AtomicFile(file(context))
        val stream = file.startWrite()
        try {
            stream.write(1)
            file.finishWrite(stream)
        } catch (error: Exception) {
            // Discards the partial write, so no half-written marker remains, then rethrows so the
            // caller sees the failure.
            file.failWrite(stream)
            throw error
        }
    }

    private fun file(context: Context): File {
        return File(context.noBackupFilesDir, "signed-in-before")
    }
}
