/*
 * Holds an offered credit's id, name, length in minutes and whether it matches policy.
 */
package com.quarilia.protect.android

data class AvailableCredit(
    val id: Long,
    val name: String,
    val minutes: Int,
    val matchesPolicy: Boolean
)
