/*
 * Fetches per-room owner and viewer tokens from the sync server for a room id. getRoomTokens reads
 * the stored API token from settings. It posts the room id and read-only flag to the
 * generate-token endpoint, with that token as a Bearer credential, and parses the JSON reply into
 * RoomTokens. The HTTP client comes from buildHttpClient, which reuses one client until a proxy or
 * certificate setting changes. Each failure surfaces as a SyncException with a user-facing
 * message, and successful results are also recorded in two maps keyed by the requested room id.
 */
package biz.torsano.clipboard.icons

import biz.torsano.clipboard.domain.model.ProxyType
import biz.torsano.clipboard.domain.services.StartupSettingsService

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Implements TokenProvider against the server at baseUrl; settingsProvider is read on every call,
 * so setting changes apply to the next request.
 */
class RoomTokenProvider(
    private val baseUrl: String,
    private val settingsProvider: StartupSettingsService,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) : TokenProvider {

    private val logger = CunningLogger.getLogger(this)
    /**
     * Last owner token per requested roomId, written alongside roomCache on each successful fetch.
     */
    private val ownerTokens = mutableMapOf<String, String>()
    /**
     * The last tokens per roomId. Not answered from: a room deleted when sharing stopped gets new
     * tokens from the server.
     */
    private val roomCache = mutableMapOf<String, RoomTokens>()
    /**
     * httpClient and lastSettingsKey are replaced together, so the cached client always matches
     * the settings encoded in the key.
     */
    private var httpClient: OkHttpClient? = null
    private var lastSettingsKey: String? = null

    /**
     * Build or retrieve a cached OkHttp client for auth token requests.
     */
    private fun buildHttpClient(): OkHttpClient {
        // Settings are read on each call; a changed proxy port, say 8080 to 3128, yields a
        // different key and therefore a freshly built client.
        val settings = settingsProvider.getSettings()

        // Cache key based on the settings that affect the client
        val settingsKey = "${settings.proxyEnabled}-${settings.proxyHost}-${settings.proxyPort}-" +
            "${settings.proxyType}-${settings.proxyUsername}-${settings.proxyPassword}-${settings.trustedCertificatePem}"

        // Return cached client if settings haven't changed
        if (httpClient != null && lastSettingsKey == settingsKey) return httpClient!!

        // Connect and read each time out after 10 seconds; such a timeout reaches getRoomTokens as
        // the timeout SyncException.
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)

        // Configure proxy
        if (settings.proxyEnabled && settings.proxyHost.isNotBlank()) {
            val host = normalizeHost(settings.proxyHost)
            // java.net.Proxy offers only HTTP and SOCKS types, so HTTPS proxies are reached as
            // HTTP, and both SOCKS versions share one type.
            val proxyType = when (settings.proxyType) {
                ProxyType.HTTP, ProxyType.HTTPS -> Proxy.Type.HTTP
                ProxyType.SOCKS4, ProxyType.SOCKS5 -> Proxy.Type.SOCKS
            }
            builder.proxy(Proxy(proxyType, InetSocketAddress(host, settings.proxyPort)))

            logger.debug("AuthTokenProvider using proxy: ${settings.proxyType.name} $host:${settings.proxyPort}")

            // Handle proxy authentication
            if (settings.proxyUsername.isNotBlank()) {
                logger.debug("AuthTokenProvider proxy authentication enabled for user: ${settings.proxyUsername}")
                if (proxyType == Proxy.Type.SOCKS) {
                    // Installs the credentials on the JVM-wide default Authenticator, replacing
                    // any authenticator set earlier in the process.
                    installSocksAuthenticator(host, settings.proxyUsername, settings.proxyPassword)
                }
                // On a proxy challenge, the same request is retried with a Basic
                // Proxy-Authorization header built from the stored username and password.
                builder.proxyAuthenticator { _, response ->
                    logger.debug("AuthTokenProvider proxy authentication challenge received")
                    val credential = Credentials.basic(
                        settings.proxyUsername,
                        settings.proxyPassword,
                    )
                    response.request.newBuilder()
                        .header("Proxy-Authorization", credential)
                        .build()
                }
            }
        } else {
            logger.debug("AuthTokenProvider not using proxy (proxy disabled or host empty)")
        }

        if (settings.trustedCertificatePem.isNotBlank()) {
            // If the PEM cannot be parsed, applyTrustedCertificate returns the builder unchanged,
            // so the client keeps the default trust store.
            TrustedCertificates.applyTrustedCertificate(builder, settings.trustedCertificatePem)
        }

        // The cache is updated only after build succeeds; an exception here leaves the previous
        // client and key in place.
        val client = builder.build()
        httpClient = client
        lastSettingsKey = settingsKey
        return client
    }

    /**
     * Returns tokens only when the server answers 2xx with non-empty ownerToken and viewerToken;
     * every other outcome throws SyncException.
     */
    override fun getRoomTokens(roomId: String, isReadOnly: Boolean): RoomTokens {
        try {
            // Get the current API token (purchase token or generated token)
            val apiToken = settingsProvider.getSettings().jwtApiToken

            if (apiToken == null) {
                logger.warn("No API token available - this should not happen. Token generation may have failed.")
                throw SyncException(
                    "No authentication token available. This usually happens when:\n" +
                    "• There's no internet connection\n" +
                    "• The authentication server is unreachable\n" +
                    "• Your firewall/proxy is blocking the connection\n\n" +
                    "Please check your internet connection and try again. You can also enter a purchase token in Settings if you have one."
                )
            }

            // Build the request body using org.json
            val tokenUrl = "$baseUrl/api/generate-token"
            val requestBody = JSONObject().apply {
                put("roomId", roomId)
                put("isReadOnly", isReadOnly)
            }

            // The JSON body carries roomId and isReadOnly; the API token travels only in the
            // Bearer header.
            val request = Request.Builder()
                .url(tokenUrl)
                .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer $apiToken")
                .build()

            // Add logging for connection attempts
            logger.debug("AuthTokenProvider attempting connection to: $tokenUrl")

            // Known network failures become specific SyncExceptions. Anything else, including
            // errors thrown inside buildHttpClient, is rethrown here and later wrapped as "Failed
            // to connect to server".
            val response = try {
                buildHttpClient().newCall(request).execute()
            } catch (e: java.net.UnknownHostException) {
                logger.warn("AuthTokenProvider connection failed - Unknown host: ${e.message}")
                throw SyncException(
                    "Connection failed: Unknown host '${e.message}'. This usually means:\n" +
                    "• The server hostname cannot be resolved\n" +
                    "• DNS resolution is failing\n" +
                    "• If using a proxy, check that the proxy settings are correct\n" +
                    "• Check your internet connection"
                )
            } catch (e: java.net.ConnectException) {
                logger.warn("AuthTokenProvider connection failed - Connection refused: ${e.message}")
                throw SyncException(
                    "Connection failed: Connection refused. This usually means:\n" +
                    "• The server is not reachable\n" +
                    "• Wrong port number\n" +
                    "• Firewall blocking the connection\n" +
                    "• If using a proxy, check that the proxy is running and accessible"
                )
            } catch (e: java.net.SocketTimeoutException) {
                logger.warn("AuthTokenProvider connection failed - Timeout: ${e.message}")
                throw SyncException(
                    "Connection failed: Timeout. This usually means:\n" +
                    "• Network is very slow\n" +
                    "• Server is overloaded\n" +
                    "• Firewall is silently dropping packets\n" +
                    "• If using a proxy, check that the proxy is responding"
                )
            } catch (e: Exception) {
                logger.warn("AuthTokenProvider connection failed - General error: ${e.message}")
                throw e
            }

            // Log response details
            logger.debug("AuthTokenProvider received response: ${response.code} ${response.message}")

            if (response.isSuccessful) {
                // A missing body becomes an empty string, which JSONObject rejects; that
                // JSONException ends up in the generic catch below.
                val json = JSONObject(response.body?.string() ?: "")
                // optString yields an empty string for absent keys, so a reply lacking either
                // token falls through to the empty-tokens exception.
                val ownerToken = json.optString("ownerToken")
                val viewerToken = json.optString("viewerToken")
                // If the reply omits roomId or isReadOnly, the values from the request are used
                // instead.
                val returnedRoomId = json.optString("roomId")
                val returnedIsReadOnly = json.optBoolean("isReadOnly", isReadOnly)

                if (ownerToken.isNotEmpty() && viewerToken.isNotEmpty()) {
                    val tokens = RoomTokens(
                        ownerToken = ownerToken,
                        viewerToken = viewerToken,
                        roomId = if (returnedRoomId.isEmpty()) roomId else returnedRoomId,
                        isReadOnly = returnedIsReadOnly,
                    )
                    // Both maps are keyed by the requested roomId, even when the server returned a
                    // different one.
                    roomCache[roomId] = tokens
                    ownerTokens[roomId] = ownerToken
                    return tokens
                }
            } else {
                // Only 401 and 403 get tailored text; a 500, for example, becomes "Failed to get
                // room tokens (Error 500)".
                val message = when (response.code) {
                    401 -> "Authentication failed. Your purchase token may be invalid or expired. Please check your purchase token in Settings."
                    403 -> "Access denied. You may have reached your plan limits or your purchase token may be invalid."
                    else -> "Failed to get room tokens (Error ${response.code})"
                }

                logger.error("Failed to get room tokens: ${response.code} - ${response.message}")
                // The body is never read on this path, so the response is closed before throwing.
                response.close()
                throw SyncException(message)
            }

            // Reached after a 2xx reply whose ownerToken or viewerToken is empty or missing.
            throw SyncException("Server returned empty room tokens")
        } catch (ex: SyncException) {
            // Re-throw SyncExceptions as-is
            throw ex
        } catch (ex: Exception) {
            logger.warn("Error getting room tokens: ${ex.message}")
            // A null exception message is reported as "Unknown error".
            throw SyncException("Failed to connect to server: ${ex.message ?: "Unknown error"}")
        }
    }
}
