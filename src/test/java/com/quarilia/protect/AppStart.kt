/*
 * The app's start on this machine: the portal stand-in (stubs/portal) comes up, then Robolectric
 * hosts MainActivity through its ActivityController, as Android would launch it, and the texts of
 * the first screen are printed. -Dstart.steps takes what a person does next, separated by ";":
 * "tap:TEXT" taps the button with that text, "type:HINT=VALUE" fills the field with that hint,
 * "allow" says yes to the system screen that the app opened (VPN consent).
 * The screen is printed after each step.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.quarilia.protect

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart : AppTest() {
    @Test
    fun start() {
        val app = AppDriver().settle()
        println("== ${app.activity.title} ==\n${app.screen}")
        System.getProperty("start.steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            when {
                step.startsWith("tap:") -> app.tap(step.removePrefix("tap:"))
                step == "allow" -> app.answer()
                step.startsWith("type:") -> step.removePrefix("type:").split('=', limit = 2).let { app.type(it[0], it.getOrElse(1) { "" }) }
                else -> error("Unknown step \"$step\"")
            }
            println("== $step ==\n${app.screen}")
        }
    }
}
