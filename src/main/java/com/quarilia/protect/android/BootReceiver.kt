/*
 * After boot or an app update, restarts protection that was saved as enabled by starting the VPN
 * service in the foreground. onReceive keeps the broadcast open with goAsync and runs restore on a
 * worker thread. restore returns early while the user is locked or when protection was not
 * enabled. If VPN consent is missing or anything throws, it sets an error status and shows a
 * notification instead.
 */
package com.quarilia.protect.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.UserManager

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // goAsync lets the work outlive onReceive, and finish in the finally block
                // releases the broadcast even when restore throws.
                val pending = goAsync()
                Thread({
                    try {
                        restore(context)
                    } finally {
                        pending.finish()
                    }
                }, "23Protect-boot").start()
            }
        }
    }

    companion object {
    internal fun restore(context: Context) {
        // While the user is still locked, this returns without touching the status.
        if (!context.getSystemService(UserManager::class.java).isUserUnlocked) return
        try {
            val saved = SavedProtection.load(context)
            // A missing saved state and enabled = false are both treated as nothing to restore.
            if (saved?.enabled != true) return
            // A non-null consent Intent means VPN permission is missing, and it cannot be shown
            // from here, so the user is told to open the app.
            if (VpnService.prepare(context) != null) {
                DnsVpnStatus.update(
                    DnsVpnStatus.Phase.ERROR,
                    null,
                    "VPN permission required. Open 23Protect to restore protection."
                )
                ProtectionNotifications.unavailable(context)
                return
            }
            context.startForegroundService(Intent(context, AndroidVpnService::class.java).setAction(AndroidVpnService.ACTION_RESTORE))
        } catch (error: Exception) {
            DnsVpnStatus.update(
                DnsVpnStatus.Phase.ERROR,
                null,
                "Couldn’t resume saved protection. Open 23Protect and enable it again."
            )
            ProtectionNotifications.unavailable(context)
        }
    }
    }
}
