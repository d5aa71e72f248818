/*
 * Declares a synchronous NetworkStatus query plus a close method.
 */
package com.quarilia.protect.protection

interface NetworkMonitor {
    fun currentStatus(): NetworkStatus
    fun close()
}
