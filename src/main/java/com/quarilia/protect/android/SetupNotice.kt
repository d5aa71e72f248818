/*
 * Builds and shows an AlertDialog from the title and message, choosing its buttons by the two
 * flags. onDismiss is wired to every dismissal of the dialog.
 */
package com.quarilia.protect.android

import android.app.Activity
import android.app.AlertDialog

internal data class SetupNotice(
    val title: String,
    val message: String,
    val replaceVpn: Boolean = false,
    val acknowledgeOnly: Boolean = false
) {
    fun show(
        activity: Activity,
        onDismiss: () -> Unit,
        onOpenPortal: () -> Unit
    ): AlertDialog {
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
        // acknowledgeOnly takes precedence over replaceVpn. The dialog then has a single OK button
        // with no action beyond closing, so onOpenPortal can never run.
        if (acknowledgeOnly) {
            builder.setPositiveButton("OK", null)
        } else {
            val action = if (replaceVpn) "Replace VPN" else "Open 23Security Portal"
            builder.setPositiveButton(action) { _, _ -> onOpenPortal() }
            builder.setNegativeButton("Close", null)
        }
        return builder
            .setOnDismissListener { onDismiss() }
            .show()
    }
}
