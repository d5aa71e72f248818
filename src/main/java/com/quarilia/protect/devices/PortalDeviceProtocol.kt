/*
 * Turns an account's User Devices HTML page into device listings, merges phone and tablet listings
 * into one set of Android VPN assignments, and checks that a downloaded body is a client
 * configuration. listing finds the device card and parses each entry through parseDevice, which
 * relies on the regex helpers blocks, attributes, hasClass, text, decode and vpnId.
 * androidAssignments takes two parsed listings. Page or input that does not fit the expected shape
 * throws instead of yielding partial results.
 */
package com.quarilia.protect.devices

internal object PortalDeviceProtocol {
    data class Device(
        val name: String,
        val policy: String,
        val hostnames: List<String>,
        val vpnIds: List<String>,
        val vpnNames: Map<String, String> = emptyMap(),
        val vpnTypes: Map<String, String> = emptyMap(),
    )

    data class Listing(val devices: List<Device>, val notices: List<String>)

    /**
     * Entries are grouped by name plus sorted hostnames, so one device seen in both listings forms
     * one group. Example: device A with vpn 5 in phone and vpn 7 in tablet becomes one Device with
     * vpnIds [5, 7] and vpnTypes {5: phone, 7: tablet}. Within a group, policies must match, each
     * entry may carry at most one id, and no id may repeat.
     */
    fun androidAssignments(phone: Listing, tablet: Listing): Listing {
        val typed = phone.devices.map { it to "phone" } + tablet.devices.map { it to "tablet" }
        val devices = typed
            .groupBy { it.first.name to it.first.hostnames.sorted() }
            .values
            .mapNotNull { matches ->
                val first = matches.first().first
                require(matches.all { it.first.policy == first.policy }) {
                    "Assignments changed; reload setup."
                }
                val types = linkedMapOf<String, String>()
                val names = linkedMapOf<String, String>()
                matches.forEach { (device, type) ->
                    require(device.vpnIds.size <= 1) {
                        "Portal must assign one VPN per device type."
                    }
                    device.vpnIds.forEach { id ->
                        require(id !in types) { "Phone and tablet assignments must be distinct." }
                        types[id] = type
                        device.vpnNames[id]?.let { names[id] = it }
                    }
                }
                // A group with no VPN id at all is dropped by mapNotNull.
                if (types.isEmpty()) {
                    null
                } else {
                    first.copy(
                        vpnIds = types.keys.toList(),
                        vpnNames = names,
                        vpnTypes = types,
                    )
                }
            }
        /**
         * Notices from both inputs are kept, deduplicated, only when no device survives.
         */
        return Listing(
            devices = devices,
            notices = if (devices.isEmpty()) (phone.notices + tablet.notices).distinct() else emptyList(),
        )
    }

    /**
     * DOT_MATCHES_ALL lets the lazy .*? patterns span line breaks.
     */
    private val options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)

    /**
     * Each match runs from an opening tag to the nearest closing tag of that name. Group 1 holds
     * the inner content.
     */
    private fun blocks(html: String, tag: String) = Regex(
        "<$tag\\b[^>]*>(.*?)</$tag\\s*>",
        options,
    ).findAll(html)

    /**
     * Group 2 captures the quote so the value ends at the same quote kind. Unquoted attributes are
     * not matched, and a repeated name keeps its last value.
     */
    private fun attributes(tag: String): Map<String, String> =
        Regex("([a-z_-]+)\\s*=\\s*([\"'])(.*?)\\2", options)
            .findAll(tag)
            .associate { it.groupValues[1].lowercase() to decode(it.groupValues[3]) }

    /**
     * Class tokens are compared whole, so "entry" does not match "entry-x".
     */
    private fun hasClass(tag: String, name: String): Boolean = attributes(tag)["class"]
        .orEmpty()
        .split(Regex("\\s+"))
        .contains(name)

    /**
     * Tags are stripped before decoding, so a decoded &lt; is kept as text.
     */
    private fun text(html: String): String =
        decode(html.replace(Regex("<[^>]*>"), "")).trim()

    /**
     * Only a whole relative href with a positive id without leading zeros matches.
     * "/portal/download_vpn_profile.php?vpn=12" gives "12".
     */
    internal fun vpnId(href: String?): String? = href?.let {
        Regex("/portal/download_vpn_profile\\.php\\?vpn=([1-9][0-9]*)")
            .matchEntire(it)?.groupValues?.get(1)
    }

    private fun decode(value: String): String =
        value.replace(Regex("&(?:amp|quot|apos|lt|gt|#\\d+|#x[0-9a-f]+);", RegexOption.IGNORE_CASE)) { match ->
            when (match.value.drop(1).dropLast(1).lowercase()) {
                "amp" -> "&"
                "quot" -> "\""
                "apos" -> "'"
                "lt" -> "<"
                "gt" -> ">"
                else -> {
                    val entity = match.value.drop(1).dropLast(1)
                    val code = if (entity.startsWith("#x", ignoreCase = true)) {
                        entity.drop(2).toIntOrNull(16)
                    } else {
                        entity.drop(1).toIntOrNull()
                    }
                    // Unparsable, zero, out-of-range or surrogate code points become U+FFFD.
                    if (code == null || code !in 1..0x10FFFF || code in 0xD800..0xDFFF) {
                        "\uFFFD"
                    } else if (code <= 0xFFFF) {
                        code.toChar().toString()
                    } else {
                        // Code points above 0xFFFF become a surrogate pair. For 0x1F600, scalar
                        // 0xF600 gives 0xD83D and 0xDE00.
                        val scalar = code - 0x10000
                        "${(0xD800 + scalar / 0x400).toChar()}${(0xDC00 + scalar % 0x400).toChar()}"
                    }
                }
            }
        }

    fun listing(html: String): Listing {
        // Only the opening tag, rebuilt up to its first '>', is checked for the class.
        val card = blocks(html, "section")
            .firstOrNull { hasClass(it.value.substringBefore('>') + ">", "encrypted-dns-card") }
            ?: throw IllegalArgumentException("User Devices is unavailable for this account.")
        // Fails with IllegalArgumentException when the card has no user-device-list div.
        require(
            Regex("<div\\b[^>]*>", options)
                .findAll(card.value)
                .any { hasClass(it.value, "user-device-list") },
        )
        val devices = blocks(card.value, "details")
            .filter { hasClass(it.value.substringBefore('>') + ">", "user-device-entry") }
            .toList()
            .map(::parseDevice)
        // Notices come from empty-state and help paragraphs as plain text, with blanks and
        // duplicates removed.
        val notices = blocks(card.value, "p")
            .filter {
                val tag = it.value.substringBefore('>') + ">"
                hasClass(tag, "device-empty") || hasClass(tag, "section-help")
            }
            .map { text(it.groupValues[1]) }
            .filter(String::isNotEmpty)
            .distinct()
            .toList()
        return Listing(devices, notices)
    }

    private fun parseDevice(entry: MatchResult): Device {
        // A missing summary throws IllegalStateException, which aborts the whole listing.
        val summary = blocks(entry.value, "summary").firstOrNull()?.groupValues?.get(1)
            ?: error("Missing device name")
        val name = blocks(summary, "strong").firstOrNull()?.groupValues?.get(1)
            ?.let(::text)
            .orEmpty()
        require(name.isNotBlank())
        // Policy becomes an empty string when the span is absent.
        val policy = blocks(summary, "span")
            .firstOrNull { hasClass(it.value.substringBefore('>') + ">", "user-device-current-policy") }
            ?.groupValues?.get(1)
            ?.let(::text)
            .orEmpty()
        // Every button's data-copy-value must be at most 253 characters, contain a dot, and have
        // labels of 1 to 63 letters, digits or inner hyphens. Any failure rejects the whole page.
        val hostnames = Regex("<button\\b[^>]*>", options)
            .findAll(entry.value)
            .mapNotNull { attributes(it.value)["data-copy-value"] }
            .onEach {
                require(
                    it.length <= 253 &&
                        '.' in it &&
                        it.split('.').all { label -> Regex("[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?").matches(label) }
                )
            }
            .distinct()
            .toList()
        // Ids come from every VPN download link in the entry, deduplicated in page order.
        val vpnIds = Regex("<a\\b[^>]*>", options)
            .findAll(entry.value)
            .mapNotNull { attributes(it.value)["href"] }
            .mapNotNull(::vpnId)
            .distinct()
            .toList()
        // A name applies only when a user-vpn-name label is followed, after optional whitespace,
        // by a VPN link. The first name per id wins.
        val vpnNames = linkedMapOf<String, String>()
        blocks(entry.value, "strong")
            .filter { hasClass(it.value.substringBefore('>') + ">", "user-vpn-name") }
            .forEach { label ->
                val anchor = Regex("^\\s*(<a\\b[^>]*>)", options)
                    .find(entry.value.substring(label.range.last + 1))
                    ?.groupValues
                    ?.get(1)
                val id = vpnId(anchor?.let { attributes(it)["href"] })
                val configName = text(label.groupValues[1])
                if (id != null && configName.isNotBlank() && id !in vpnNames) vpnNames[id] = configName
            }
        // vpnTypes stays empty here and is filled only by androidAssignments.
        return Device(
            name = name,
            policy = policy,
            hostnames = hostnames,
            vpnIds = vpnIds,
            vpnNames = vpnNames,
        )
    }

    /**
     * Strips a leading BOM and normalizes line endings to \n. It then rejects HTML markup and
     * requires a client or tls-client line and a remote line with a host, each optionally prefixed
     * by --. The normalized text is returned.
     */
    fun vpnConfiguration(body: String): String {
        val text = body
            .removePrefix("\uFEFF")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
        require(!Regex("<\\s*(?:!doctype|html|head|body)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text))
        require(Regex("^[\\t ]*(?:--)?(?:client|tls-client)[\\t ]*(?:[#;].*)?$", RegexOption.MULTILINE).containsMatchIn(text))
        require(Regex("^[\\t ]*(?:--)?remote[\\t ]+\\S+", RegexOption.MULTILINE).containsMatchIn(text))
        return text
    }
}
