/*
 * Keeps the latest protection status as one immutable snapshot and tells subscribers on the main
 * thread when it changes. Both update methods copy the current snapshot and pass it to publish,
 * which drops unchanged results, stores the new one and posts one listener pass; listeners take no
 * arguments and read current themselves.
 */
package com.quarilia.protect.android

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

object DnsVpnStatus {
  data class Snapshot(
    val phase: Phase,
    val hostname: String?,
    val detail: String,
    val transport: Transport = Transport.NONE,
    val primaryEnabled: Boolean = false,
    val hasProfile: Boolean = false,
    val alwaysOn: Boolean? = null,
    val tunnelAddresses: List<String> = emptyList(),
    val recovery: Recovery = Recovery.NONE,
  )

  enum class Phase { STOPPED, STARTING, READY, ACTIVE, ERROR }
  enum class Transport { NONE, DIRECT_DOH, AUTHENTICATED_VPN }
  enum class Recovery {
    NONE,
    NETWORK,
    CAPTIVE_WIFI,
    SERVICE,
    PERMISSION,
    SETUP,
    REMOVED,
    AUTHORIZATION,
  }

  @Volatile var current = Snapshot(Phase.STOPPED, null, "Protection is off")
    private set
  private val main = Handler(Looper.getMainLooper())
  /**
   * Adding the same lambda twice keeps one entry, and iteration tolerates subscribe or unsubscribe
   * mid-pass.
   */
  private val listeners = CopyOnWriteArraySet<() -> Unit>()

  fun subscribe(listener: () -> Unit) { listeners.add(listener) }
  fun unsubscribe(listener: () -> Unit) { listeners.remove(listener) }

  internal fun update(
    phase: Phase,
    hostname: String?,
    detail: String,
    transport: Transport = Transport.NONE,
    primaryEnabled: Boolean = false,
    hasProfile: Boolean = false,
    tunnelAddresses: List<String> = emptyList(),
    recovery: Recovery = Recovery.NONE,
  ) {
    // copy keeps alwaysOn as it was, and toList detaches the stored addresses from the caller's
    // list.
    publish(current.copy(
      phase = phase,
      hostname = hostname,
      detail = detail,
      transport = transport,
      primaryEnabled = primaryEnabled,
      hasProfile = hasProfile,
      tunnelAddresses = tunnelAddresses.toList(),
      recovery = recovery,
    ))
  }

  internal fun updateAlwaysOn(enabled: Boolean) {
    publish(current.copy(alwaysOn = enabled))
  }

  private fun publish(next: Snapshot) {
    // Data-class equality compares every field, so repeating an identical status posts nothing.
    if (next == current) return
    current = next
    // current may already hold a later snapshot when listeners run.
    main.post { listeners.forEach { it() } }
  }
}
