/*
 * A refused mobile enrollment. response reads the portal's JSON error body: message is the detail
 * shown, can_replace says the VPN is held by another installation and may be replaced, and title,
 * when given, asks for the detail to be shown as a notice. describe gives the reason for any error.
 */
package com.quarilia.protect.android

import org.json.JSONObject

class MobileEnrollmentFailure(
    val status: Int,
    val detail: String,
    val canReplace: Boolean = false,
    val popupTitle: String? = null,
) : Exception(detail) {
    companion object {
        fun response(status: Int, body: String): MobileEnrollmentFailure {
            val json = runCatching { JSONObject(body) }.getOrNull()
            val detail = json?.optString("message")?.takeIf(String::isNotBlank)
                ?: "The portal refused the enrollment (HTTP $status)."
            return MobileEnrollmentFailure(
                status,
                detail,
                json?.optBoolean("can_replace") == true,
                json?.optString("title")?.takeIf(String::isNotBlank),
            )
        }

        fun describe(error: Throwable): String = when (error) {
            is MobileEnrollmentFailure -> error.detail
            is PortalSession.SessionExpired -> "Your session expired. Sign in again."
            else -> "The portal could not be reached."
        }
    }
}
