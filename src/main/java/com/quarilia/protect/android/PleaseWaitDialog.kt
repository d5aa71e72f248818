/*
 * Builds a modal progress dialog: a horizontal row holds a spinner and a bold "Please wait…"
 * label, both in one dark color, on a white rounded window that dims the screen behind it. Sizes
 * are given in dp and converted to pixels with the screen density. The Dialog is returned unshown,
 * and the caller must show it and dismiss it, because back presses and outside taps cannot close
 * it.
 */
package com.quarilia.protect.android

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

object PleaseWaitDialog {
    fun create(context: Context): Dialog {
        val displayMetrics = context.resources.displayMetrics
        // Converts dp to pixels by truncation. For example, at density 2.75, dp(18) is 49.5 and
        // becomes 49.
        fun dp(value: Int) = (value * displayMetrics.density).toInt()

        val brandColor = Color.rgb(12, 35, 64)
        return Dialog(context).apply {
            // Android requires the no-title feature to be requested before setContentView, or it
            // throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCancelable(false)
            val row = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(28), dp(24), dp(28), dp(24))
                addView(
                    ProgressBar(context).apply {
                        indeterminateTintList = ColorStateList.valueOf(brandColor)
                        contentDescription = "Loading"
                    },
                    LinearLayout.LayoutParams(dp(36), dp(36)),
                )
                addView(
                    TextView(context).apply {
                        text = "Please wait…"
                        textSize = 17f
                        setTextColor(brandColor)
                        setTypeface(typeface, Typeface.BOLD)
                        // Lets accessibility services announce the label when it appears without
                        // interrupting current speech.
                        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { leftMargin = dp(18) },
                )
            }
            setContentView(row)
            window?.apply {
                // Replaces the default window background so the rounded white shape frames the
                // row.
                setBackgroundDrawable(GradientDrawable().apply {
                    setColor(Color.WHITE)
                    cornerRadius = dp(18).toFloat()
                })
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0.4f)
            }
        }
    }
}
