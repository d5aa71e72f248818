/*
 * The first screen for a user who has never signed in: a short welcome with a signup button and an
 * "already have access" button, built in code once and handing both taps back to the caller.
 */
package com.quarilia.protect.android

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Holds no state; both buttons are always enabled and call back with no arguments.
 */
class SubscriptionWelcomeScreen(
    activity: Activity,
    onSignup: () -> Unit,
    onAlreadyHaveAccess: () -> Unit,
) : ScrollView(activity) {
    private val navy = Color.rgb(12, 35, 64)

    init {
        // Fill viewport stretches the column to the screen height when its content is shorter.
        isFillViewport = true
        setBackgroundColor(Color.WHITE)
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Centering affects only the texts, because both buttons take the full width anyway.
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(48), dp(24), dp(48))
        }
        addView(column, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        column.addView(TextView(context).apply {
            text = "Welcome to 23Protect"
            textSize = 26f
            setTextColor(navy)
            setTypeface(typeface, Typeface.BOLD)
        })
        column.addView(TextView(context).apply {
            text = "Filter this device’s traffic with the policies of your 23Protect subscription."
            textSize = 16f
            setTextColor(navy)
            setPadding(0, dp(16), 0, dp(24))
        })
        column.addView(Button(context).apply {
            text = "Sign up"
            setOnClickListener { onSignup() }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        column.addView(Button(context).apply {
            text = "I already have access"
            setOnClickListener { onAlreadyHaveAccess() }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Converts dp to pixels and truncates: at density 3.0, dp(48) is 144 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
