/*
 * Wraps AuthController.selectedVpn as a function value mapping a device to its selected VPN
 * string.
 */
package com.quarilia.protect.android

import com.quarilia.protect.devices.PortalDeviceProtocol

private class SelectedVpnFunction(
    private val controller: AuthController,
) : (PortalDeviceProtocol.Device) -> String? {
    override fun invoke(device: PortalDeviceProtocol.Device): String? =
        controller.selectedVpn(device)
}
