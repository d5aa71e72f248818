/*
 * Implements NetworkMonitor by always reporting UNKNOWN; close has nothing to release.
 */
package com.quarilia.protect.android

import com.quarilia.protect.protection.NetworkMonitor
import com.quarilia.protect.protection.NetworkStatus

class AndroidNetworkMonitor : NetworkMonitor {
    override fun currentStatus() = NetworkStatus.UNKNOWN

    override fun close() {
    }
}
