/*
 * The app's start on this machine: Robolectric hosts MainActivity through its ActivityController,
 * as Android would launch it, and the texts of the first screen are printed.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.quarilia.protect

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quarilia.protect.android.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        println("== ${activity.title} ==")
        texts(activity.window.decorView).forEach(::println)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf((if (view is android.widget.Button) "[%s]" else "%s").format(view.text))
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
