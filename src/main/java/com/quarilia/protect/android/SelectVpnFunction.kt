/*
 * Wraps AuthController.selectVpn as a function value that takes a device and a VPN string and
 * returns nothing.
 */
package com.quarilia.protect.android

import com.quarilia.protect.devices.PortalDeviceProtocol

private class SelectVpnFunction(
    private val controller: AuthController,
) : (PortalDeviceProtocol.Device, String) -> Unit {
    override fun invoke(device: PortalDeviceProtocol.Device, vpn: String) {
        controller.selectVpn(device, vpn)
    }
}
