/*
 * Asks a status endpoint whether the mobile profile behind a token still exists, and remembers
 * locally that a token's profile was removed. check sends a fixed JSON POST with the bearer token
 * over a network obtained from a DohClient built for the identity's hostname. It then maps the
 * HTTP status and JSON reply onto Result. markRemoved stores a SHA-256 fingerprint of the token,
 * and removed compares the stored token's fingerprint against it, so the mark stops matching once
 * a different token is saved.
 */
package com.quarilia.protect.android

import android.content.Context
import android.net.ConnectivityManager
import com.quarilia.protect.dns.VpnConfiguration
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object ProfileStatusCheck {
	enum class Result { EXISTS, REMOVED, AUTHORIZATION, UNKNOWN }
	const val REQUEST_BODY = "{\"version\":1}"

	// Only a SHA-256 hex digest of the token is persisted, never the token itself.
	private fun fingerprint(token: String): String =
		MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xff) }

	fun removed(context: Context): Boolean {
		// Any failure while loading, or no stored token at all, counts as not removed.
		val token = runCatching { MobileConnectionStore.load(context)?.token }.getOrNull() ?: return false
		val fingerprint = fingerprint(token)
		return context.getSharedPreferences("profile-status", Context.MODE_PRIVATE).getString("removed", null) == fingerprint
	}

	fun markRemoved(context: Context, identity: MobileIdentity) {
		// commit writes synchronously, and a false return throws IllegalStateException, so a
		// caller never continues after an unsaved mark.
		check(context.getSharedPreferences("profile-status", Context.MODE_PRIVATE).edit().putString("removed", fingerprint(identity.token)).commit()) { "Check failed." }
	}

	fun check(context: Context, identity: MobileIdentity): Result {
		val manager = context.getSystemService(ConnectivityManager::class.java)
		val resolver = DohClient(manager, VpnConfiguration(identity.hostname))
		// Without a network there is nothing to ask, so the answer is UNKNOWN rather than an
		// exception.
		val network = resolver.network() ?: return Result.UNKNOWN.also { resolver.close() }
		val connection = network.openConnection(URL("https://status.example/portal/api/mobile-profile-status.php")) as HttpsURLConnection
		// There is no catch, so I/O errors, JSON errors and the size limit all reach the caller,
		// while the finally block still releases the connection and the resolver.
		return try {
			connection.apply {
				connectTimeout = 3_000
				readTimeout = 4_000
				// A redirect is not followed, and its 3xx code falls through to UNKNOWN below.
				instanceFollowRedirects = false
				useCaches = false
				requestMethod = "POST"
				doOutput = true
				setRequestProperty("Authorization", "Bearer ${identity.token}")
				setRequestProperty("Content-Type", "application/json")
				setRequestProperty("Accept", "application/json")
			}
			val body = REQUEST_BODY.toByteArray(Charsets.UTF_8)
			// Fixed-length mode sends the 13-byte body with a Content-Length instead of chunking
			// it.
			connection.setFixedLengthStreamingMode(body.size)
			connection.outputStream.use { it.write(body) }
			if (connection.responseCode == 401) return Result.AUTHORIZATION
			// Only the media type is compared, so "application/json; charset=utf-8" is accepted.
			if (connection.responseCode != 200 || connection.contentType?.substringBefore(';')?.trim() != "application/json") return Result.UNKNOWN
			val response = connection.inputStream.use { it.readBytesBounded() }
			val json = JSONObject(response.toString(Charsets.UTF_8))
			if (!json.optBoolean("ok") || json.optInt("version") != 1) return Result.UNKNOWN
			when (json.optString("status")) {
				"exists" -> Result.EXISTS
				"removed" -> Result.REMOVED
				"authorization_required" -> Result.AUTHORIZATION
				else -> Result.UNKNOWN
			}
		} finally {
			connection.disconnect()
			resolver.close()
		}
	}

	// Reads the whole stream, refusing responses larger than 4 KiB.
	private fun InputStream.readBytesBounded(): ByteArray {
		val output = ByteArrayOutputStream()
		val buffer = ByteArray(1_024)
		while (true) {
			val count = read(buffer)
			if (count < 0) return output.toByteArray()
			// Four full 1,024-byte reads reach exactly 4,096 and pass, but any further byte throws
			// IllegalArgumentException.
			require(output.size() + count <= 4_096)
			output.write(buffer, 0, count)
		}
	}
}
