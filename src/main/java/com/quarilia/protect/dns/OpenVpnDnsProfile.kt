/*
 * Checks an OpenVPN client profile and returns a normalized copy, throwing
 * IllegalArgumentException through require at the first broken rule. It strips a leading BOM and
 * turns CRLF and lone CR into LF. It then walks the lines, tracking at most one open inline block
 * and collecting directive names. Afterwards it demands a closed block, remote plus client or
 * tls-client, inline cert and key, and inline ca or a peer-fingerprint directive. When neither
 * remote-cert-tls nor remote-cert-eku appears, it appends "remote-cert-tls server".
 */
package com.quarilia.protect.dns

object OpenVpnDnsProfile {
    fun validate(profile: String): String {
        require(profile.length in 1..524288 && !profile.contains('\u0000'))
        val text = profile.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        val inlineBlocks = linkedSetOf<String>(); var openBlock: String? = null; val directives = linkedSetOf<String>()
        val requiredBlocks = setOf("ca","cert","key","tls-auth","tls-crypt","tls-crypt-v2","extra-certs","crl-verify","auth-user-pass")
        val fileDirectives = requiredBlocks + setOf("pkcs12","secret","askpass")
        val rejected = setOf("config","cd","chroot","capath","up","down","route-up","route-pre-down","ipchange","plugin","tls-verify","auth-user-pass-verify","management","management-client","log","log-append","status","writepid","pkcs11-providers")
        text.lineSequence().forEach { raw ->
            val line = raw.trim(); val open = Regex("<([a-z0-9-]+)>", RegexOption.IGNORE_CASE).matchEntire(line)?.groupValues?.get(1)?.lowercase()
            val close = Regex("</([a-z0-9-]+)>", RegexOption.IGNORE_CASE).matchEntire(line)?.groupValues?.get(1)?.lowercase()
            // Inside a block, only the matching close tag ends it and any open tag is rejected;
            // other lines, such as certificate text, go unchecked. Each block name may open only
            // once, because add returns false on a repeat.
            if (openBlock != null) if (close != null) { require(close == openBlock); openBlock = null } else require(open == null) else if (open != null) { require(open in requiredBlocks && inlineBlocks.add(open)); openBlock = open } else {
                // Outside blocks a leading "--" is dropped, so "--remote x" counts as remote, and
                // lines starting with # or ; are skipped.
                require(close == null); if (line.isNotEmpty() && !line.startsWith('#') && !line.startsWith(';')) { val parts = line.removePrefix("--").split(Regex("\\s+"), limit = 2); val name = parts[0].lowercase(); directives += name; require(name !in rejected)
                    // File-referencing directives must use inline content (auth-user-pass may also be bare)
                    if (name in fileDirectives) { val value = parts.getOrNull(1)?.substringBefore('#')?.substringBefore(';')?.trim() ?: ""; require(value == "[inline]" || name == "auth-user-pass" && value.isEmpty()) }
                }
            }
        }
        require(openBlock == null && "remote" in directives && ("client" in directives || "tls-client" in directives))
        require("cert" in inlineBlocks && "key" in inlineBlocks && ("ca" in inlineBlocks || "peer-fingerprint" in directives))
        return if ("remote-cert-tls" in directives || "remote-cert-eku" in directives) text else text.trimEnd() + "\nremote-cert-tls server\n"
    }
}
