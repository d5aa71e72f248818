/*
 * Builds a dialog that asks which policies to enable for an on-demand rule, with one checkbox per
 * policy. Checked ids collect in selected, and the Enable button stays disabled while that set is
 * empty. Enable dismisses the dialog and then passes an OnDemand action, holding the rule's preset
 * and the chosen ids, to onEnable; Cancel just closes the dialog.
 */
package com.quarilia.protect.android

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object OnDemandPolicyDialog {
    fun create(context: Context, rule: HomeDemand, policies: List<HomeChoice>, onEnable: (CustomerHomeAction.OnDemand) -> Unit): AlertDialog {
        // Needs at least one policy and unique ids, since selection is tracked by id; otherwise it
        // throws IllegalArgumentException.
        require(policies.isNotEmpty() && policies.map { it.id }.distinct().size == policies.size)
        val navy = Color.rgb(12, 35, 64)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(24), context.dp(12), context.dp(24), context.dp(8))
            addView(TextView(context).apply { text = "What policy would you like to enable?"; textSize = 16f; setTextColor(navy); setPadding(0, 0, 0, context.dp(12)) })
        }
        val scroll = ScrollView(context).apply { addView(content) }
        // The linked set keeps ids in the order they were checked, but the action is built in the
        // order of policies instead.
        val selected = linkedSetOf<Long>()
        val dialog = AlertDialog.Builder(context)
            .setTitle("Enable ${rule.name}")
            .setView(scroll)
            .setPositiveButton("Enable", null)
            .setNegativeButton("Cancel", null)
            .create()
        policies.forEach { policy ->
            content.addView(CheckBox(context).apply {
                text = policy.name
                textSize = 16f
                setTextColor(navy)
                minHeight = context.dp(48)
                buttonTintList = ColorStateList.valueOf(Color.rgb(85, 37, 131))
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selected += policy.id else selected -= policy.id
                    // Uses a safe call because the button may not exist before the dialog is
                    // shown.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = selected.isNotEmpty()
                }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        dialog.setOnShowListener {
            // Starts disabled because no box is checked when the dialog opens.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (selected.isNotEmpty()) {
                    // Filtering policies by the selected ids keeps list order: checking 7 and then
                    // 3 from [3, 5, 7] yields [3, 7].
                    val action = CustomerHomeAction.OnDemand(rule.preset, true, policies.filter { it.id in selected }.map { it.id })
                    dialog.dismiss()
                    onEnable(action)
                }
            }
        }
        return dialog
    }

    private fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
