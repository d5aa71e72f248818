/*
 * Shows a dialog asking whether to redeem a pending credit, and reports the choice through
 * onDecision exactly once.
 */
package com.quarilia.protect.android

import android.app.Activity
import android.app.AlertDialog

object CreditRedemptionDialog {
    fun show(activity: Activity, pending: CreditConfirmation, onDecision: (Boolean) -> Unit): AlertDialog {
        var decided = false
        fun decide(accepted: Boolean) { if (!decided) { decided = true; onDecision(accepted) } }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Redeem ${pending.credit.name}?")
            .setMessage(pending.check.warning)
            .setNegativeButton("Cancel") { _, _ -> decide(false) }
            .setPositiveButton("Redeem credit") { _, _ -> decide(true) }
            .create()
        // Dismissal also follows a button click, so the decided flag stops it from reporting a
        // second, false answer.
        dialog.setOnDismissListener { decide(false) }
        dialog.show()
        return dialog
    }
}
