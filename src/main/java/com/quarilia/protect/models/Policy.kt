/*
 * Carries a policy's id, revision, profile id and resolver host names as one immutable value.
 */
package com.quarilia.protect.models

data class Policy(
    val id: String,
    val revision: String,
    val profileId: String,
    val resolverHostnames: List<String>,
)
