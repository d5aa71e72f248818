/*
 * The email sign-in form, built in code from its arguments: email and password fields, a sign-in
 * button, a passkey button, the caller's message, and a settings button. isRegistration only
 * changes the heading; onProtectionSetup, when given, adds a way back to the protection screen.
 * busy disables the controls.
 */
package com.quarilia.protect.android

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * Every value is fixed in init and nothing changes afterwards, so a different message or busy
 * state needs a new instance built from new arguments.
 */
class LoginScreen(
    context: Context,
    username: String,
    busy: Boolean,
    message: String,
    isRegistration: Boolean,
    onProtectionSetup: (() -> Unit)?,
    onMore: (View) -> Unit,
    onPasskey: () -> Unit,
    onSignIn: (String, String) -> Unit,
) : ScrollView(context) {
    private val navy = Color.rgb(12, 35, 64)

    init {
        // With fill viewport on, the column stretches to the visible height when its content is
        // shorter, instead of shrinking to fit its children.
        isFillViewport = true
        setBackgroundColor(Color.WHITE)
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(32), dp(24), dp(32))
        }
        // A ScrollView holds a single child, so every control goes into this column; its height
        // wraps its content so that it can scroll.
        addView(column, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        column.addView(Button(context).apply {
            text = "Settings"
            // The button passes itself to onMore, so the caller gets a view to anchor to; this
            // button stays enabled even while busy.
            setOnClickListener { onMore(this) }
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        column.addView(TextView(context).apply {
            text = if (isRegistration) "Sign in to set up 23Protect" else "Sign in to 23Protect"
            textSize = 24f
            setTextColor(navy)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(16), 0, dp(16))
        })
        // The email field starts with the caller's username, so a rebuilt screen keeps it; the
        // password field always starts empty.
        val email = EditText(context).apply {
            hint = "Email"
            setText(username)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            isEnabled = !busy
        }
        val password = EditText(context).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            isEnabled = !busy
        }
        column.addView(email, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        column.addView(password, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        column.addView(Button(context).apply {
            text = "Sign in"
            isEnabled = !busy
            // The fields are read when the button is tapped, not when the screen is built. Their
            // text is passed as typed: it is not trimmed, and empty values are not checked.
            setOnClickListener { onSignIn(email.text.toString(), password.text.toString()) }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        column.addView(Button(context).apply {
            text = "Sign in with a passkey"
            isEnabled = !busy
            setOnClickListener { onPasskey() }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // The back button exists only when a callback is given, and busy does not disable it.
        if (onProtectionSetup != null) {
            column.addView(Button(context).apply {
                text = "Back to protection"
                setOnClickListener { onProtectionSetup() }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // The spinner appears only while busy, below the buttons and above any message.
        if (busy) column.addView(ProgressBar(context))
        // A message that is empty or only whitespace adds no view at all.
        if (message.isNotBlank()) {
            column.addView(TextView(context).apply {
                text = message
                textSize = 15f
                setTextColor(Color.rgb(206, 17, 65))
                setPadding(0, dp(16), 0, 0)
            })
        }
    }

    /**
     * Converts density-independent pixels to pixels and truncates the result: at density 2.0,
     * dp(24) is 48 px; at density 1.5, dp(3) gives 4.5, which becomes 4.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
