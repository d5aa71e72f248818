/*
 * Interprets portal sign-in responses. It pulls a CSRF token out of form inputs, and it maps the
 * HTTP status, redirect path and page text to one Outcome.
 */
package com.quarilia.protect.auth

internal object PortalLoginProtocol {
    fun csrfToken(html: String): String? {
        val inputs = Regex("<input\\b[^>]*>", RegexOption.IGNORE_CASE)
            .findAll(html)
            .map { it.value }
        val attribute = Regex("([a-z_]+)\\s*=\\s*['\"]([^'\"]*)['\"]", RegexOption.IGNORE_CASE)
        // The first input named exactly csrf_token whose value is 64 lowercase hex characters is
        // returned. Otherwise the result is null.
        for (tag in inputs) {
            val values = attribute.findAll(tag).associate {
                it.groupValues[1].lowercase() to it.groupValues[2]
            }
            val token = values["value"]
            if (values["name"] == "csrf_token" && token?.matches(Regex("[a-f0-9]{64}")) == true) {
                return token
            }
        }
        return null
    }

    /**
     * Cases are checked in order, so a 429 or the throttle text beats every later case. For
     * example, a 302 to /portal/admin/ gives CUSTOMER_REQUIRED. Anything unmatched is UNAVAILABLE.
     */
    fun outcome(status: Int, redirectPath: String?, html: String): Outcome = when {
        status == 429 || (status == 200 && "Too many failed attempts." in html) -> Outcome.THROTTLED
        status == 403 -> Outcome.EXPIRED
        status in listOf(302, 303) && redirectPath == "/portal/customers/" -> Outcome.CUSTOMER
        status in listOf(302, 303) && redirectPath == "/portal/admin/" -> Outcome.CUSTOMER_REQUIRED
        status == 200 && "The email address or password is incorrect." in html -> Outcome.INVALID_CREDENTIALS
        status == 200 && "Administrator sign-in is limited" in html -> Outcome.CUSTOMER_REQUIRED
        else -> Outcome.UNAVAILABLE
    }

    enum class Outcome {
        CUSTOMER,
        CUSTOMER_REQUIRED,
        INVALID_CREDENTIALS,
        THROTTLED,
        EXPIRED,
        UNAVAILABLE
    }
}
