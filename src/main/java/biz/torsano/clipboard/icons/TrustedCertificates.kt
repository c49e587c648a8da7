package biz.torsano.clipboard.icons

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Base64

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

/**
 * Utilities for loading a trusted certificate (e.g. self-signed CA) from a PEM string
 * and building an SSL context that trusts it.
 */

object TrustedCertificates {
    /**
     * Apply a trusted certificate to the given OkHttpClient builder.
     * When a PEM certificate string is provided, a custom SSLContext is built
     * that trusts that specific certificate.
     */
    fun applyTrustedCertificate(builder: OkHttpClient.Builder, pemCertificate: String): OkHttpClient.Builder {
        // Each failure is only printed and the builder is returned unchanged, so the client falls
        // back to default trust without the caller knowing.
        if (pemCertificate.isBlank()) return builder

        return try {
            val (sslContext, trustManager) = buildTrustManager(pemCertificate)
            builder.sslSocketFactory(sslContext.socketFactory, trustManager)
        } catch (e: Exception) {
            println("Failed to apply trusted certificate: ${e.message}")
            e.printStackTrace()
            builder
        }
    }

    /**
     * Build an SSL context and X509TrustManager from a PEM certificate string.
     */
    private fun buildTrustManager(pemCertificate: String): Pair<SSLContext, X509TrustManager> {
        // Only the first certificate is kept in practice: with several PEM blocks the concatenated
        // Base64 is decoded as one blob and parsing may fail.
        val certDer = pemCertificate
            .replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")
            .replace("\\s".toRegex(), "")
            .let { Base64.getDecoder().decode(it) }

        // Parse the certificate from DER bytes
        val certFactory = CertificateFactory.getInstance("X.509")
        val cert = certFactory.generateCertificate(ByteArrayInputStream(certDer))

        // Build a KeyStore with the trusted cert added
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with null creates an empty store, so only the given certificate is trusted and
        // the system CAs are not.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("user-provided-ca", cert)

        // Create a TrustManagerFactory from the KeyStore
        val trustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        )
        trustManagerFactory.init(keyStore)

        // Create an SSLContext that uses our custom trust managers
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustManagerFactory.trustManagers, null)

        // The default algorithm's factory returns an X509TrustManager first; OkHttp needs it
        // alongside the socket factory.
        val trustManager = trustManagerFactory.trustManagers[0] as X509TrustManager

        return Pair(sslContext, trustManager)
    }
}
