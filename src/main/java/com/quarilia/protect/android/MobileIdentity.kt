/*
 * The mobile connection identity the portal issued for one hostname and installation, with the
 * report waiting to be uploaded (pending) and its sequence number.
 */
package com.quarilia.protect.android

data class MobileIdentity(
    val hostname: String,
    val installationId: String,
    val token: String,
    val pending: String? = null,
    val sequence: Long = 0,
)
