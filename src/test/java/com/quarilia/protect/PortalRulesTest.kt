/*
 * The rules that sign-in and the device list rest on: login outcomes, csrf extraction, the User
 * Devices page and the merge of phone and tablet listings, and the sign-in history.
 */
package com.quarilia.protect

import com.quarilia.protect.android.ConfiguredDeviceStore
import com.quarilia.protect.android.SignInHistory
import com.quarilia.protect.auth.PortalLoginProtocol
import com.quarilia.protect.auth.PortalLoginProtocol.Outcome
import com.quarilia.protect.devices.PortalDeviceProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Checks the parsing rules behind sign-in and the device list. It covers how status, redirect
 * target and page text decide a login outcome, which input yields the csrf token, parsing of the
 * User Devices page, the merge of the phone and tablet listings into Android assignments, and what
 * counts as an earlier sign-in. The protocol checks take only strings and need no state. The last
 * test uses the Robolectric application context, where a saved configured device or an explicit
 * record counts as having signed in.
 */
@RunWith(RobolectricTestRunner::class)
class PortalRulesTest {
    /**
     * 64 lowercase hex characters, the only form csrfToken accepts in these cases.
     */
    private val token = "ab".repeat(32)

    /**
     * Status comes first, then the redirect target, and the page text is considered only on a 200.
     */
    @Test
    fun loginOutcomesFollowStatusRedirectAndText() {
        assertEquals(Outcome.THROTTLED, PortalLoginProtocol.outcome(429, null, ""))
        // The throttling text wins even when the invalid-credentials text is also present.
        assertEquals(Outcome.THROTTLED, PortalLoginProtocol.outcome(200, null, "Too many failed attempts. The email address or password is incorrect."))
        assertEquals(Outcome.EXPIRED, PortalLoginProtocol.outcome(403, null, ""))
        assertEquals(Outcome.CUSTOMER, PortalLoginProtocol.outcome(303, "/portal/customers/", ""))
        // The redirect must be exactly "/portal/customers/"; without the trailing slash the
        // outcome is UNAVAILABLE.
        assertEquals(Outcome.UNAVAILABLE, PortalLoginProtocol.outcome(303, "/portal/customers", ""))
        assertEquals(Outcome.CUSTOMER_REQUIRED, PortalLoginProtocol.outcome(302, "/portal/admin/", ""))
        assertEquals(Outcome.CUSTOMER_REQUIRED, PortalLoginProtocol.outcome(200, null, "Administrator sign-in is limited"))
        assertEquals(Outcome.INVALID_CREDENTIALS, PortalLoginProtocol.outcome(200, null, "The email address or password is incorrect."))
        // A 500 is UNAVAILABLE whatever the text says.
        assertEquals(Outcome.UNAVAILABLE, PortalLoginProtocol.outcome(500, null, "The email address or password is incorrect."))
    }

    @Test
    fun csrfTokenIsTheFirstWellFormedInputNamedCsrfToken() {
        // Attribute order, tag case and quote style do not matter; an input with another name is
        // skipped.
        assertEquals(token, PortalLoginProtocol.csrfToken("<input name='other' value='$token'><INPUT type=hidden value=\"$token\" name=\"csrf_token\">"))
        // The uppercase token is not well formed, so the second input supplies the token.
        assertEquals(token, PortalLoginProtocol.csrfToken("<input name=\"csrf_token\" value=\"${"AB".repeat(32)}\"><input name=\"csrf_token\" value=\"$token\">"))
        // 63 characters, one short, gives null.
        assertNull(PortalLoginProtocol.csrfToken("<input name=\"csrf_token\" value=\"${token.drop(1)}\">"))
        // Only input elements count.
        assertNull(PortalLoginProtocol.csrfToken("<p name=\"csrf_token\" value=\"$token\"></p>"))
    }

    /**
     * Wraps entries in the device card, with the empty device-list div and an escaped notice
     * paragraph after them.
     */
    private fun page(entries: String) =
        "<section class=\"encrypted-dns-card\"><div class=\"user-device-list\"></div>$entries<p class=\"device-empty\">No devices &amp; no VPNs</p></section>"

    /**
     * A vpn of null leaves out both the VPN label and its download link.
     */
    private fun entry(name: String, host: String, vpn: String?, policy: String = "Kids") =
        "<details class=\"user-device-entry\"><summary><strong>$name</strong> <span class=\"user-device-current-policy\">$policy</span></summary>" +
            "<button data-copy-value=\"$host\">Copy</button>" +
            (vpn?.let { "<strong class=\"user-vpn-name\">VPN $it</strong>\n <a href=\"/portal/download_vpn_profile.php?vpn=$it\">Get</a>" } ?: "") + "</details>"

    /**
     * Entities are decoded, and VPN ids come only from relative download links with a canonical
     * id.
     */
    @Test
    fun devicePageParsesEntriesAndRejectsBrokenOnes() {
        val listing = PortalDeviceProtocol.listing(page(entry("Anna&#39;s phone", "a.dns.example", "17")))
        val device = listing.devices.single()
        assertEquals("Anna's phone" to "Kids", device.name to device.policy)
        assertEquals(listOf("a.dns.example"), device.hostnames)
        assertEquals(mapOf("17" to "VPN 17"), device.vpnNames)
        assertEquals(listOf("No devices & no VPNs"), listing.notices)
        // An absolute link and a leading-zero id "03" are both ignored, leaving no VPN ids.
        assertTrue(PortalDeviceProtocol.listing(page("<details class=\"user-device-entry\"><summary><strong>A</strong></summary>" +
            "<a href=\"https://portal.example/portal/download_vpn_profile.php?vpn=3\">x</a><a href=\"/portal/download_vpn_profile.php?vpn=03\">y</a></details>"))
            .devices.single().vpnIds.isEmpty())
        // Refused: a page without the device card, a hostname without a dot, and a card missing
        // the device-list div.
        assertThrows(IllegalArgumentException::class.java) { PortalDeviceProtocol.listing("<section class=\"other\"></section>") }
        assertThrows(IllegalArgumentException::class.java) { PortalDeviceProtocol.listing(page(entry("A", "no_dot", "1"))) }
        assertThrows(IllegalArgumentException::class.java) { PortalDeviceProtocol.listing("<section class=\"encrypted-dns-card\"></section>") }
    }

    /**
     * A device is kept only when it has a VPN; its VPN ids are tagged with the listing they came
     * from.
     */
    @Test
    fun phoneAndTabletListingsMergeByDevice() {
        val phone = PortalDeviceProtocol.listing(page(entry("A", "a.dns.example", "17") + entry("B", "b.dns.example", null)))
        val tablet = PortalDeviceProtocol.listing(page(entry("A", "a.dns.example", "18") + entry("B", "b.dns.example", null)))
        val merged = PortalDeviceProtocol.androidAssignments(phone, tablet)
        // B has no VPN in either listing, so only A is kept.
        assertEquals(listOf("A"), merged.devices.map { it.name })
        assertEquals(mapOf("17" to "phone", "18" to "tablet"), merged.devices.single().vpnTypes)
        assertTrue(merged.notices.isEmpty())
        // When no device is kept, the notice comes through once even though both pages carry it.
        assertEquals(listOf("No devices & no VPNs"), PortalDeviceProtocol.androidAssignments(
            PortalDeviceProtocol.listing(page(entry("B", "b.dns.example", null))), PortalDeviceProtocol.listing(page(""))).notices)
        assertThrows(IllegalArgumentException::class.java) {
            // The same VPN id under the same device in both listings is refused.
            PortalDeviceProtocol.androidAssignments(phone, PortalDeviceProtocol.listing(page(entry("A", "a.dns.example", "17"))))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // One device with different policies in the two listings is refused.
            PortalDeviceProtocol.androidAssignments(phone, PortalDeviceProtocol.listing(page(entry("A", "a.dns.example", "18", "Teens"))))
        }
    }

    /**
     * A saved configured device or an explicit record counts as an earlier sign-in; removing the
     * device file clears the first.
     */
    @Test
    fun signInHistoryCountsAnyTraceOfAnEarlierSetup() {
        val context = RuntimeEnvironment.getApplication()
        assertFalse(SignInHistory.hasSignedIn(context))
        ConfiguredDeviceStore.save(context, ConfiguredDeviceStore.Device("A", "", "a.dns.example"))
        assertTrue(SignInHistory.hasSignedIn(context))
        ConfiguredDeviceStore.file(context).delete()
        assertFalse(SignInHistory.hasSignedIn(context))
        SignInHistory.record(context)
        assertTrue(SignInHistory.hasSignedIn(context))
    }
}
