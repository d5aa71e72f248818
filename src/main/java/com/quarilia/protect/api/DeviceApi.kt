/*
 * Suspending calls that register a device, returning a Device, and unregister one by id.
 */
package com.quarilia.protect.api

import com.quarilia.protect.models.Device

interface DeviceApi {
    suspend fun register(device: Device): Device
    suspend fun unregister(deviceId: String)
}
