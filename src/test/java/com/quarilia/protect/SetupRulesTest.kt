/*
 * The rules that export, redeploy and replacement rest on: OpenVPN profile checks, the block-page
 * certificate checks, enrollment refusals, and the saved protection record.
 */
package com.quarilia.protect

import com.quarilia.protect.android.BlockPageCertificate
import com.quarilia.protect.android.ConfiguredDeviceStore
import com.quarilia.protect.android.MobileEnrollmentFailure
import com.quarilia.protect.android.PortalSession
import com.quarilia.protect.android.ProtectionProfileStore
import com.quarilia.protect.android.SavedProtection
import com.quarilia.protect.dns.OpenVpnDnsProfile
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertArrayEquals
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
 * Checks the app's validators and stores directly, without AppDriver and without extending
 * AppTest. OpenVpnDnsProfile.validate gets good and broken profiles. BlockPageCertificate.download
 * gets canned HTTPS answers from the connection factory passed to it. MobileEnrollmentFailure
 * turns status codes, bodies and exceptions into messages. SavedProtection is saved, edited and
 * cleared in the Robolectric application context.
 */
@RunWith(RobolectricTestRunner::class)
class SetupRulesTest {
    /**
     * validate accepts these one-letter bodies inside <cert> and <key>, as the two accepted
     * profiles below show, so the cases differ only in their lines and tags.
     */
    private val inline = "<cert>\nC\n</cert>\n<key>\nK\n</key>\n"

    @Test
    fun openVpnProfilesNeedInlineCredentialsAndNoHostDirectives() {
        // The input uses CRLF line endings and has no remote-cert-tls line. The expected result
        // shows how validate handles that: it turns CRLF into LF, trims the trailing newline and
        // appends "remote-cert-tls server" plus a newline.
        val profile = "client\r\nremote vpn.example 1194\r\n<ca>\nA\n</ca>\n$inline"
        assertEquals("client\nremote vpn.example 1194\n<ca>\nA\n</ca>\n$inline".trimEnd() + "\nremote-cert-tls server\n", OpenVpnDnsProfile.validate(profile))
        // This profile uses tls-client and --remote in place of client and remote, pins a peer
        // fingerprint with no <ca>, and already has remote-cert-tls. validate returns it
        // unchanged, so nothing is appended.
        val pinned = "tls-client\n--remote vpn.example\npeer-fingerprint AB\nremote-cert-tls server\n$inline"
        assertEquals(pinned, OpenVpnDnsProfile.validate(pinned))
        // Each broken profile breaks one rule: no client line, no remote, no CA, no key, two <ca>
        // blocks, a file-path ca directive, an up script, or an unclosed <ca>. Every one must
        // throw IllegalArgumentException. The profile text is the assertion message, so a failure
        // shows which case passed.
        listOf(
            "remote vpn.example\n<ca>\nA\n</ca>\n$inline",
            "client\n<ca>\nA\n</ca>\n$inline",
            "client\nremote vpn.example\n$inline",
            "client\nremote vpn.example\n<ca>\nA\n</ca>\n<cert>\nC\n</cert>\n",
            "client\nremote vpn.example\n<ca>\nA\n</ca>\n<ca>\nA\n</ca>\n$inline",
            "client\nremote vpn.example\nca /etc/ca.pem\n$inline",
            "client\nremote vpn.example\n<ca>\nA\n</ca>\nup /bin/sh\n$inline",
            "client\nremote vpn.example\n<ca>\nA\n$inline",
        ).forEach { broken -> assertThrows(broken, IllegalArgumentException::class.java) { OpenVpnDnsProfile.validate(broken) } }
    }

    /** A portal answer for the certificate download. */
    private fun answer(status: Int, body: ByteArray): (URL) -> HttpsURLConnection = { url ->
        object : HttpsURLConnection(url) {
            // Only the status, body and length carry test data. The remaining overrides are the
            // abstract members of HttpsURLConnection, filled with no-ops and empty values.
            override fun getResponseCode() = status
            override fun getInputStream() = body.inputStream()
            // The length reported is the body's real size, so the 70,000-byte case looks too large
            // whether download reads the length or counts the bytes.
            override fun getContentLengthLong() = body.size.toLong()
            override fun connect() = Unit
            override fun disconnect() = Unit
            override fun usingProxy() = false
            override fun getCipherSuite() = ""
            override fun getLocalCertificates() = emptyArray<Certificate>()
            override fun getServerCertificates() = emptyArray<Certificate>()
        }
    }

    @Test
    fun blockPageCertificateMustBeOneCurrentCa() {
        // The standIn.dir system property names the folder that both certificate files are read
        // from.
        val standIn = File(System.getProperty("standIn.dir"))
        val ca = File(standIn, "blockpage.crt").readBytes()
        // A single CA certificate comes back byte for byte.
        assertArrayEquals(ca, BlockPageCertificate.download("phone", answer(200, ca)))
        val server = File(standIn, "portal.crt").readBytes()
        // portal.crt is the portal's server certificate, which is not a CA, so it is refused.
        assertThrows("not a CA", IOException::class.java) { BlockPageCertificate.download("phone", answer(200, server)) }
        // Two concatenated copies of the CA are refused, so exactly one certificate is required.
        assertThrows("two certificates", IOException::class.java) { BlockPageCertificate.download("phone", answer(200, ca + ca)) }
        assertThrows("not found", IOException::class.java) { BlockPageCertificate.download("phone", answer(404, ca)) }
        assertThrows("too large", IOException::class.java) { BlockPageCertificate.download("phone", answer(200, ByteArray(70_000))) }
    }

    @Test
    fun enrollmentRefusalsSayWhatThePortalSaid() {
        // A 409 whose JSON sets can_replace yields the portal's message as detail and canReplace
        // true. With no title field, popupTitle stays null.
        val replace = MobileEnrollmentFailure.response(409, "{\"message\":\"Held elsewhere.\",\"can_replace\":true}")
        assertEquals("Held elsewhere." to true, replace.detail to replace.canReplace)
        assertNull(replace.popupTitle)
        // A title in the body becomes popupTitle. When can_replace is absent, canReplace is false.
        val notice = MobileEnrollmentFailure.response(403, "{\"message\":\"Ask the owner.\",\"title\":\"Not yours\"}")
        assertEquals("Not yours" to false, notice.popupTitle to notice.canReplace)
        // A body that is not JSON falls back to a generic detail naming the HTTP status.
        assertEquals("The portal refused the enrollment (HTTP 502).", MobileEnrollmentFailure.response(502, "<html>").detail)
        // A message of only a space counts as empty, so describe falls back to the status text as
        // well.
        assertEquals("The portal refused the enrollment (HTTP 400).", MobileEnrollmentFailure.describe(MobileEnrollmentFailure.response(400, "{\"message\":\" \"}")))
        // describe also maps a SessionExpired and a plain IOException to fixed sentences.
        assertEquals("Your session expired. Sign in again.", MobileEnrollmentFailure.describe(PortalSession.SessionExpired()))
        assertEquals("The portal could not be reached.", MobileEnrollmentFailure.describe(IOException()))
    }

    @Test
    fun savedProtectionKeepsItsRequestAndChangesOnlyItsOwnHost() {
        val context = RuntimeEnvironment.getApplication()
        // Nothing has been saved yet in this test's context, so load gives null.
        assertNull(SavedProtection.load(context))
        val device = ConfiguredDeviceStore.Device("Tablet", "Teens", "t.dns.example", "21", "Tablet VPN", "tablet")
        val state = SavedProtection.State(ProtectionProfileStore.Request("t.dns.example", "client", device), enabled = true)
        SavedProtection.save(context, state)
        assertEquals(state, SavedProtection.load(context))
        // stop keeps the record but turns enabled off, unlike clear below.
        SavedProtection.stop(context)
        assertFalse(SavedProtection.load(context)!!.enabled)
        // A host that differs from the saved request's host changes nothing and returns false. The
        // saved host returns true and rewrites the device's policy, here from Teens to Kids.
        assertFalse(SavedProtection.updatePolicy(context, "other.dns.example", "Kids"))
        assertTrue(SavedProtection.updatePolicy(context, "t.dns.example", "Kids"))
        assertEquals("Kids", SavedProtection.load(context)!!.request.device!!.policy)
        SavedProtection.updatePrimaryMode(context, "t.dns.example", false)
        assertFalse(SavedProtection.load(context)!!.primaryEnabled)
        // A new save replaces the old record. The loaded state has primaryEnabled true again (the
        // third argument), even though it was set to false just above.
        SavedProtection.save(context, SavedProtection.State(ProtectionProfileStore.Request("n.dns.example", null), enabled = true))
        assertEquals(SavedProtection.State(ProtectionProfileStore.Request("n.dns.example", null), true, true), SavedProtection.load(context))
        // clear removes the record, so load gives null again.
        SavedProtection.clear(context)
        assertNull(SavedProtection.load(context))
    }
}
