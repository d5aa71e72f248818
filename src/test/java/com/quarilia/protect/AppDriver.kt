/*
 * Drives MainActivity as a person would, through Robolectric: finds views by their text or hint,
 * taps and types, and waits for the controller's background work to post back to the main looper.
 */
package com.quarilia.protect

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.quarilia.protect.android.MainActivity
import com.quarilia.protect.standin.PortalStandIn
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

internal class AppDriver(start: Boolean = true) {
    init { if (start) PortalStandIn.start() }
    var launch: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = launch.get()

    /** Runs the main looper until the controller is idle, for background work to come back. */
    fun settle(): AppDriver {
        val until = System.currentTimeMillis() + 30_000
        do {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        } while ((activity.controller.busy) && System.currentTimeMillis() < until)
        ShadowLooper.idleMainLooper()
        return this
    }

    /** The root of what shows on top: the open dialog, else the activity's window. */
    private fun top(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    fun texts(view: View = top()): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is EditText -> listOf("<${view.hint}: ${view.text}>")
        view is TextView -> listOf((if (view is android.widget.Button) "[%s]" else "%s").format(view.text))
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(view: View, match: (View) -> Boolean): View? = when {
        view.visibility != View.VISIBLE -> null
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    fun tap(text: String): AppDriver {
        val view = find(top()) { it is TextView && it !is EditText && it.text.toString() == text || it.contentDescription == text }
            ?: error("No \"$text\" on screen: ${texts()}")
        check(view.isEnabled) { "\"$text\" is disabled" }
        view.performClick()
        return settle()
    }

    fun type(hint: String, value: String): AppDriver {
        val field = find(top()) { it is EditText && it.hint?.toString() == hint } as EditText? ?: error("No field \"$hint\": ${texts()}")
        field.setText(value)
        return this
    }

    fun signIn(email: String = PortalStandIn.EMAIL, password: String = PortalStandIn.PASSWORD): AppDriver =
        type("Email", email).type("Password", password).tap("Sign in")

    val screen: String get() = texts().joinToString("\n")
}
