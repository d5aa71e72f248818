/*
 * Immutable record pairing a numeric id and name with a blocked flag.
 */
package com.quarilia.protect.android

data class HomePolicy(
    val id: Long,
    val name: String,
    val blocked: Boolean,
)
