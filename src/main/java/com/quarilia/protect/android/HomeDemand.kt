/*
 * Immutable value holding a preset, name, policies text and enabled flag.
 */
package com.quarilia.protect.android

data class HomeDemand(
    val preset: String,
    val name: String,
    val policies: String,
    val enabled: Boolean,
)
