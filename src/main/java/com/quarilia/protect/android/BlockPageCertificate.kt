/*
 * Downloads the block-page CA certificate over HTTPS and checks it is a single, currently valid CA
 * before writing its raw bytes to a user-chosen document. createDocumentIntent opens the system
 * picker, and the Uri it returns goes to save. save looks up the device class, downloads the
 * certificate and writes it. download takes an injectable connection opener, so it can be
 * exercised without a real network.
 */
package com.quarilia.protect.android

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

object BlockPageCertificate {
    const val FILE_NAME = "23security_blockpage.crt"
    const val DOWNLOAD_URL = "https://certs.example/portal/certificates/blockpage.crt"

    /**
     * The 64 KiB cap applies both to the declared Content-Length and to the bytes actually read.
     */
    private const val MAX_BYTES = 64 * 1024

    fun createDocumentIntent(): Intent {
        return Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/x-x509-ca-cert"
            putExtra(Intent.EXTRA_TITLE, FILE_NAME)
        }
    }

    @Throws(IOException::class, CertificateException::class)
    internal fun download(
        deviceClass: String,
        open: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection }
    ): ByteArray {
        // A fresh random query value per request, with the no-cache headers and useCaches off,
        // keeps cached copies from being served.
        val downloadUrl = "$DOWNLOAD_URL?download=${UUID.randomUUID()}"
        val connection = open(URL(downloadUrl))
        try {
            // With redirects off, a 3xx response fails the HTTP_OK check instead of being
            // followed.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Cache-Control", "no-cache, no-store")
            connection.setRequestProperty("Pragma", "no-cache")
            connection.setRequestProperty(
                "Accept",
                "application/x-x509-ca-cert, application/pkix-cert, application/octet-stream"
            )
            connection.setRequestProperty("X-23Protect-Platform", "android")
            connection.setRequestProperty("X-23Protect-Device-Class", deviceClass)
            // contentLengthLong is -1 when the length is unknown, which passes this check; the
            // read loop then enforces the cap.
            if (
                connection.responseCode != HttpURLConnection.HTTP_OK ||
                connection.contentLengthLong > MAX_BYTES
            ) {
                throw IOException("Certificate download unavailable")
            }
            // Read the body with a hard size cap, regardless of the declared length.
            val bytes =
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // The check runs before writing. For example, 64,000 bytes held plus 4,096
                        // read is 68,096, which exceeds 65,536, so the download throws.
                        if (output.size() + count > MAX_BYTES) throw IOException("Certificate download too large")
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
            val certificates = CertificateFactory.getInstance("X.509")
                .generateCertificates(ByteArrayInputStream(bytes))
            // generateCertificates accepts concatenated certificates, so a bundle of several is
            // rejected here.
            if (certificates.size != 1) throw IOException("Expected one CA certificate")
            val certificate = certificates.single() as X509Certificate
            certificate.checkValidity()
            // basicConstraints is -1 for a non-CA certificate; for a CA it is the path length,
            // which is zero or more.
            if (certificate.basicConstraints < 0) throw IOException("Not a CA certificate")
            return bytes
        } finally {
            // The connection is disconnected on success and on every thrown exception.
            connection.disconnect()
        }
    }

    fun save(context: Context, resolver: ContentResolver, destination: Uri) {
        // Performs network I/O, so save must not run on the main thread; download failures
        // propagate to the caller.
        val bytes = download(AndroidDeviceClass.get(context))
        resolver.openOutputStream(destination, "w")?.use { output -> output.write(bytes) }
            ?: throw IOException("No output stream")
    }
}
