/*
 * Holds a user's identifier and the name shown for them.
 */
package com.quarilia.protect.models

data class User(
    val id: String,
    val displayName: String,
)
