/*
 * Posts a JSON body holding the user id, plus the purchase token when one is present, to the
 * manager's generate-api-token endpoint and wraps the reply in a Result. The manager supplies the
 * JSON codec, base URL, HTTP client and logger. A successful status decodes into ApiTokenResponse,
 * while any other status becomes a failure carrying the server's error text or a fallback message,
 * and any Exception thrown along the way is logged and returned as a failure.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.ApiTokenResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Lambda for generating API token asynchronously.
 */
private class ApiTokenGenerationLambda(
    private val purchaseToken: String?,
    private val manager: SubscriptionManager,
    private val userId: String
) {
    suspend fun generateToken(scope: CoroutineScope): Result<ApiTokenResponse> {
        return try {
            // Build the request body based on whether we have a purchaseToken or not
            val requestBody = if (purchaseToken != null) {
                // Purchase token present - include it
                val requestBodyJson = manager.json.encodeToString(mapOf(
                    "purchaseToken" to purchaseToken,
                    "userId" to userId)
                ).toRequestBody("application/json".toMediaType())

                requestBodyJson
            } else {
                // No purchase token - only include userId
                val requestBodyJson = manager.json.encodeToString(mapOf(
                    "userId" to userId)
                ).toRequestBody("application/json".toMediaType())

                requestBodyJson
            }

            val request = Request.Builder()
                .url("${manager.baseUrl}/api/generate-api-token")
                .post(requestBody)
                .build()

            val response = manager.httpClient.newCall(request).execute()
            // A missing body becomes an empty string, so a successful status with no body fails to
            // decode and ends in the outer catch.
            val responseBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                val tokenResponse = manager.json.decodeFromString<ApiTokenResponse>(
                    responseBody
                )
                Result.success(tokenResponse)
            } else {
                // Error response - extract error message from JSON
                val errorMessage = try {
                    // Expects a flat object of strings: {"error":"expired"} yields "expired", an
                    // object without that key yields the plain message, and a body that fails to
                    // parse yields the message with the status, such as "API token generation
                    // failed: 500".
                    val errorJson = manager.json.decodeFromString<Map<String, String>>(
                        responseBody
                    )
                    errorJson["error"] ?: "API token generation failed"
                } catch (e: Exception) {
                    "API token generation failed: ${response.code}"
                }

                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            manager.logger.warn("API token generation error: ${e.message}")
            Result.failure(e)
        }
    }
}
