/*
 * Lists the two platforms a Device can report: Android and iOS.
 */
package com.quarilia.protect.models

enum class DevicePlatform {
    ANDROID,
    IOS,
}
