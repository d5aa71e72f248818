/*
 * Immutable data class pairing a Long id with a name.
 */
package com.quarilia.protect.android

data class HomeChoice(
    val id: Long,
    val name: String,
)
