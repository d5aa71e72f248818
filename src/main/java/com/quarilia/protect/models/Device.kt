/*
 * Holds a device's identifier, display name and platform as an immutable value.
 */
package com.quarilia.protect.models

data class Device(
    val id: String,
    val name: String,
    val platform: DevicePlatform,
)
