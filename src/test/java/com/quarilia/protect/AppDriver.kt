/*
 * Drives MainActivity as a person would, through Robolectric: finds views by their text or hint,
 * taps and types, and waits for the controller's background work to post back to the main looper.
 */
package com.quarilia.protect

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.quarilia.protect.android.AndroidVpnService
import com.quarilia.protect.android.DnsVpnStatus
import com.quarilia.protect.android.MainActivity
import com.quarilia.protect.standin.PortalStandIn
import com.quarilia.protect.standin.TunStandIn
import java.util.concurrent.TimeUnit
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowVpnService

internal class AppDriver(start: Boolean = true) {
    init {
        if (start) {
            DnsVpnStatus.update(DnsVpnStatus.Phase.STOPPED, null, "Protection is off")
            TunStandIn.devices.clear()
            PortalStandIn.start()
        }
        last = this
        // The device is online: its default network has validated internet outside any VPN.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach(shadowOf(capabilities)::addCapability)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }
    var launch: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = launch.get()

    var service: ServiceController<AndroidVpnService>? = null

    /**
     * Runs the main looper until the controller is idle, for background work to come back, and
     * starts the services that the app asked for, as Android would.
     */
    fun settle(): AppDriver {
        val until = System.currentTimeMillis() + 30_000
        var quiet = 0
        // Other workers (schedules, credits, the service) get a moment after the controller.
        while (quiet < 25 && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
            runServices()
            quiet = if (activity.controller.busy) 0 else quiet + 1
        }
        return this
    }

    private fun runServices() {
        val app = shadowOf(activity.application)
        while (true) {
            val intent = app.nextStartedService ?: return
            if (intent.component?.className != AndroidVpnService::class.java.name) continue
            service = (service ?: Robolectric.buildService(AndroidVpnService::class.java, intent).create())
                .withIntent(intent).startCommand(0, 1)
            ShadowLooper.idleMainLooper()
        }
    }

    private var answeredPermissions: Any? = null

    /**
     * Answers the system screen the app opened for a result (VPN consent, a file picker) with this
     * result, or else the permission request it made (granted with RESULT_OK).
     */
    fun answer(resultCode: Int = Activity.RESULT_OK, data: Intent? = null): AppDriver {
        val request = shadowOf(activity).nextStartedActivityForResult ?: run {
            val permissions = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredPermissions } ?: error("No system request is open")
            answeredPermissions = permissions
            val granted = resultCode == Activity.RESULT_OK
            if (granted) shadowOf(activity.application).grantPermissions(*permissions.requestedPermissions)
            activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
                IntArray(permissions.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
            return settle()
        }
        if (resultCode == Activity.RESULT_OK && VpnService.prepare(activity)?.filterEquals(request.intent) == true) {
            ShadowVpnService.setPrepareResult(null)
        }
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        return settle()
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

    /** Lets the app run, its clock too, until the condition holds (or 15 s have passed). */
    fun until(condition: () -> Boolean): AppDriver {
        val until = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            settle()
        }
        return this
    }

    /** The device side of the next tunnel that the app establishes, while the app runs on. */
    fun tunnel(): TunStandIn.Device {
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until) TunStandIn.devices.poll()?.let { return it } ?: settle()
        error("No tunnel was established")
    }

    /** Opens the settings menu and chooses the item with this title. */
    fun menu(title: String): AppDriver {
        tap("Settings")
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val item = (0 until menu.size()).map(menu::getItem).firstOrNull { it.title == title }
            ?: error("No menu item \"$title\" in ${(0 until menu.size()).map { menu.getItem(it).title }}")
        check(item.isEnabled) { "\"$title\" is disabled" }
        item.javaClass.getMethod("invoke").invoke(item)
        return settle()
    }

    fun signIn(email: String = PortalStandIn.EMAIL, password: String = PortalStandIn.PASSWORD): AppDriver =
        type("Email", email).type("Password", password).tap("Sign in")

    val screen: String get() = texts().joinToString("\n")

    /** Ends the app as Android would, service and activity, so that nothing runs on into the next test. */
    fun close() {
        service?.destroy()
        launch.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
        ShadowLooper.idleMainLooper()
    }

    companion object {
        var last: AppDriver? = null
    }
}

/** A test of the app through AppDriver: the app it drove ends with the test. */
abstract class AppTest {
    @After
    fun endApp() {
        AppDriver.last?.close()
        AppDriver.last = null
    }
}
