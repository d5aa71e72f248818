/*
 * Lists the connectivity states that NetworkMonitor.currentStatus can return, including UNKNOWN.
 */
package com.quarilia.protect.protection

enum class NetworkStatus {
    UNKNOWN,
    OFFLINE,
    ONLINE,
}
