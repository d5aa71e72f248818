/*
 * Stand-in for what a device's network stack does for android.net.Network, under Robolectric: the
 * JVM has no per-network resolver or connection factory, so a name is looked up and a connection
 * opened the JVM's way (the run's hosts file sends the stand-in hosts to this machine).
 */
package com.quarilia.protect.standin

import android.net.Network
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowStandInNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
