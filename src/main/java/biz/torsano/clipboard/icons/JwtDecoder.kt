package biz.torsano.clipboard.icons

import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Utility for decoding JWT tokens for search purposes.
 *
 * Extracts searchable content from JWT tokens by decoding
 * header and payload sections and flattening claims.
 */

object JwtDecoder {
    private val logger = CunningLogger.getLogger(JwtDecoder::class.java)

    /**
     * Decodes a JWT token and returns searchable content from header and payload.
     *
     * @param plainText The text to decode as JWT.
     * @return The searchable content string, or null if not a valid JWT.
     */
    fun decodeSearchableContent(plainText: String): String? {
        try {
            // A compact JWT has exactly three dot-separated parts; any other count is treated as
            // not a JWT.
            val parts = plainText.split(".")
            if (parts.size != 3) {
                logger.info("Invalid JWT token format - expected 3 parts, got ${parts.size}")
                return null
            }

            // Decode header and payload (index 0 and 1), skip signature (index 2)
            val header = decodePart(parts[0])
            val payload = decodePart(parts[1])

            val searchableContent = StringBuilder()
            if (header != null) {
                searchableContent.append("$header ")
            }
            if (payload != null) {
                searchableContent.append(payload)
            }

            // Returns null when both parts fail to decode, so a string with two dots is not
            // mistaken for a token.
            return if (searchableContent.isNotEmpty()) searchableContent.toString().trim() else null
        } catch (ex: Exception) {
            logger.info("Failed to decode JWT token for searchable content: ${ex.message}")
            return null
        }
    }

    /**
     * Decodes a single part of the JWT token (header or payload).
     *
     * @param part The encoded part to decode.
     * @return The decoded content as a flattened JSON string.
     */
    private fun decodePart(part: String): String? {
        try {
            // JWT uses Base64URL encoding (no padding)
            val paddedPart = when (part.length % 4) {
                2 -> "$part=="
                3 -> "$part="
                else -> part
            }
            val decodedBytes = Base64.getUrlDecoder().decode(paddedPart)
            val decodedString = String(decodedBytes, Charsets.UTF_8)

            // A new Json instance is built on each call.
            val jsonElement = Json { ignoreUnknownKeys = true }.parseToJsonElement(decodedString)
            // Header or payload JSON that is not an object throws a cast exception, which is
            // caught and returns null.
            return flattenClaims(jsonElement as JsonObject)
        } catch (ex: Exception) {
            logger.info("Failed to decode JWT part: ${ex.message}")
            return null
        }
    }

    /**
     * Flattens a JSON object into a string representation of key-value pairs,
     * excluding non-searchable claims.
     *
     * @param jsonObject The JSON object to flatten.
     * @return Flattened string representation.
     */
    private fun flattenClaims(jsonObject: JsonObject): String {
        val result = StringBuilder()

        for ((key, value) in jsonObject) {
            // Claims excluded from searchable content: issued at, expiration time, not before, JWT ID
            if (!listOf("iat", "exp", "nbf", "jti").contains(key)) {
                result.append("$key ")
                // String values lose their quotes, so {"sub":"bob","n":3} flattens to "sub bob n
                // 3"; nested objects stay as JSON text.
                result.append(
                    if (value.toString().startsWith("\"") && value.toString().endsWith("\""))
                        value.toString().removeSurrounding("\"")
                    else value.toString()
                )
                result.append(" ")
            }
        }

        return result.toString().trim()
    }
}
