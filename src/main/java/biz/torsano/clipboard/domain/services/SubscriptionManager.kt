/*
 * Keeps a client's subscription state in sync with a token server: it obtains a free API token
 * when none is stored, validates purchase tokens, refreshes the plan and fetches a subscription
 * management URL. Every server answer is persisted through the settings store first and then
 * pushed into the premium and active-plan state flows, which callers observe read-only.
 * Construction immediately reads the stored settings and, if no token exists, launches a
 * background retry loop on an IO scope. An atomic flag and a single tracked job let the loop, the
 * purchase validation and direct token requests avoid overlapping.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.ActivePlan
import biz.torsano.clipboard.domain.model.ApiTokenRequest
import biz.torsano.clipboard.domain.model.ApiTokenResponse
import biz.torsano.clipboard.icons.AppLogger

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SubscriptionManager(
    private val settingsStore: StartupSettingsService,
    internal val baseUrl: String,
    internal val httpClient: OkHttpClient
) {
    internal val logger = AppLogger.create(this)
    /**
     * Responses are decoded with this instance, so extra server fields are tolerated through
     * configureJson; it is built before init runs because initializers execute in declaration
     * order.
     */
    internal val json = Json { configureJson(this) }

    /**
     * The scope is never cancelled here, so a launched token loop keeps running, including its
     * five-minute wait, until it succeeds or tokenJob is cancelled.
     */
    private val scope = CoroutineScope(kotlinx.coroutines.Dispatchers.IO)

    /**
     * Premium is derived from stored settings at startup, and afterwards from the plan id returned
     * by the server.
     */
    private val premiumFlow = MutableStateFlow(false)
    @JvmField
    val isPremium: StateFlow<Boolean> = premiumFlow.asStateFlow()

    private val activePlanFlow = MutableStateFlow(ActivePlan())
    val activePlan: StateFlow<ActivePlan> = activePlanFlow.asStateFlow()

    /**
     * Set to true at the start of each background attempt and back to false on success or after
     * the fifth failure.
     */
    private val generatingTokenFlow = MutableStateFlow(false)
    @JvmField
    val isGeneratingToken: StateFlow<Boolean> = generatingTokenFlow.asStateFlow()

    // Prevent multiple concurrent token generation attempts
    private val tokenInProgress = AtomicBoolean(false)
    /**
     * Holds the running background loop so that a new loop or a purchase validation can cancel it.
     */
    private var tokenJob: kotlinx.coroutines.Job? = null

    /**
     * Runs during construction, so creating the manager without a stored token already starts
     * network work.
     */
    init {
        refreshPlanState()
    }

    /**
     * Read live from the settings store on each access rather than from a cached copy.
     */
    val apiToken: String?
        get() = settingsStore.settings.jwtApiToken

    /**
     * With a stored token, premium needs both a purchase token and a plan id other than "free-v1";
     * for example, a stored token with no purchase token yields false even on a paid plan id.
     */
    private fun refreshPlanState() {
        val settings = settingsStore.settings
        val token = settings.jwtApiToken
        if (token != null) {
            val isPremiumPlan = settings.purchaseToken != null && settings.activePlan.id != "free-v1"
            premiumFlow.value = isPremiumPlan
            activePlanFlow.value = settings.activePlan
        } else {
            // Only attempt to generate token if we don't have one
            startTokenGeneration()
        }
    }

    /**
     * Returns early while generateFreeToken holds the flag, whether the caller is this loop or
     * ensureApiToken.
     */
    private fun startTokenGeneration() {
        // Prevent multiple concurrent generation attempts
        if (tokenInProgress.get()) {
            logger.debug("Token generation already in progress, skipping...")
            return
        }

        // Cancels any earlier loop before replacing it, so at most one tracked loop exists.
        tokenJob?.cancel()
        tokenJob = scope.launch {
            val maxAttempts = 5
            val baseDelay = 1000L // 1 second

            var attempt = 0
            // The loop also stops early if another caller holds the flag at the moment an
            // iteration begins.
            while (attempt < maxAttempts && !tokenInProgress.get()) {
                generatingTokenFlow.value = true

                logger.debug("Attempting to generate free API token (attempt ${attempt + 1}/$maxAttempts)")

                val success = generateFreeToken()

                if (success) {
                    logger.debug("Successfully generated free API token")
                    generatingTokenFlow.value = false
                    return@launch
                }

                // Delays after failures 1 to 4 are 1000, 2000, 4000 and 8000 ms; after the fifth
                // failure attempt equals maxAttempts and the loop exits without waiting.
                attempt++

                if (attempt < maxAttempts) {
                    // Exponential backoff: 1s, 2s, 4s, 8s, etc.
                    val delay = baseDelay * (1 shl minOf(attempt - 1, 5)) // Cap at 32 seconds
                    logger.debug("Failed to generate token, retrying in ${delay}ms...")
                    delay(delay)
                }
            }

            // After five failures the loop waits five minutes and calls itself, which launches a
            // new job that replaces this one in tokenJob.
            if (attempt >= maxAttempts) {
                logger.warn("Failed to generate API token after $maxAttempts attempts")
                generatingTokenFlow.value = false

                // Schedule retry after 5 minutes
                delay(300_000) // 5 minutes
                startTokenGeneration()
            }
        }
    }

    /**
     * Holds tokenInProgress for the whole request and releases it in finally, so a failed or
     * thrown request still frees the gate.
     */
    private suspend fun generateFreeToken(): Boolean {
        tokenInProgress.set(true)

        try {
            val settings = settingsStore.settings
            // A null purchase token asks the server for a free-plan token.
            val result = requestApiToken(settings.clientId.toString(), null)

            result.getOrNull()?.let { tokenResponse ->
                settingsStore.saveSettings(
                    settings.copy(
                        jwtApiToken = tokenResponse.token,
                        activePlan = tokenResponse.plan
                    )
                )

                // A freshly generated free token always clears premium, whatever plan the server
                // returns.
                premiumFlow.value = false
                activePlanFlow.value = tokenResponse.plan

                return true
            }

            return false
        } catch (e: Exception) {
            logger.warn("Failed to generate free API token: ${e.message}")
            return false
        } finally {
            tokenInProgress.set(false)
        }
    }

    /**
     * Every failure becomes a Result.failure: network errors, undecodable success bodies and
     * non-2xx responses all throw inside runCatching.
     */
    private suspend fun requestApiToken(clientId: String, purchaseToken: String?): Result<ApiTokenResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                val baseUrlWithEndpoint = "$baseUrl/api/tokens/generate"

                val jsonBody = json.encodeToString(
                    ApiTokenRequest(
                        clientId = clientId,
                        purchaseToken = purchaseToken
                    )
                )

                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url(baseUrlWithEndpoint)
                    .post(requestBody)
                    .build()

                val response = httpClient.newCall(request).execute()
                // A missing body becomes an empty string, which makes decoding fail on a 2xx
                // response.
                val responseBody = response.body?.string() ?: ""

                if (response.isSuccessful) {
                    json.decodeFromString<ApiTokenResponse>(responseBody)
                } else {
                    // The message is the server's "error" field, "Unknown error" if that key is
                    // absent, or "HTTP <code>" if the body is not a flat string-to-string JSON
                    // object; validatePurchaseToken matches on these texts.
                    val error = try {
                        json.decodeFromString<Map<String, String>>(responseBody)["error"]
                            ?: "Unknown error"
                    } catch (e: Exception) {
                        "HTTP ${response.code}"
                    }
                    throw Exception(error)
                }
            }
        }

    /**
     * The settings snapshot is taken once, so the saved copy overwrites any settings changed
     * elsewhere while the retries run.
     */
    suspend fun validatePurchaseToken(purchaseToken: String): Result<ApiTokenResponse> {
        val settings = settingsStore.settings

        // Stop any ongoing token generation
        tokenJob?.cancel()

        // Try server validation with limited retry (3 attempts total)
        val maxAttempts = 3
        val baseDelay = 2000L // 2 seconds
        var attempt = 0

        while (true) {
            logger.debug("Validating purchase token (attempt ${attempt + 1}/$maxAttempts)")

            val result = requestApiToken(settings.clientId.toString(), purchaseToken)

            if (result.isSuccess) {
                // Server validation succeeded
                val response = result.getOrThrow()

                settingsStore.saveSettings(
                    settings.copy(
                        purchaseToken = purchaseToken,
                        jwtApiToken = response.token,
                        activePlan = response.plan
                    )
                )

                // Unlike at startup, premium here depends only on the returned plan id.
                premiumFlow.value = response.plan.id != "free-v1"
                activePlanFlow.value = response.plan

                return result
            }

            // Validation failed, check if it's a client error (400, 401, 403) or server error
            val error = result.exceptionOrNull()?.message ?: ""
            // The error is classified by substring: "HTTP 403" or a server message such as
            // "Invalid token" counts as a client error and returns at once, while messages such as
            // network timeouts are retried.
            val isClientError = error.contains("400") || error.contains("401") || error.contains("403") || error.contains(
                "invalid", ignoreCase = true
            )

            if (isClientError) {
                // Client error - don't retry
                logger.warn("Purchase token validation failed with client error: $error")
                return result
            }

            // Server error - retry
            attempt++
            if (attempt >= maxAttempts) {
                logger.warn("Purchase token validation failed after $maxAttempts attempts")
                // After three transient failures the original error is replaced with a generic
                // message for display.
                return Result.failure(Exception("Failed to validate purchase token after $maxAttempts attempts. Please check your internet connection and try again later."))
            }

            // The backoff is linear: 2000 ms after the first failure and 4000 ms after the second.
            val delay = baseDelay * attempt
            logger.debug("Purchase token validation failed, retrying in ${delay}ms...")
            delay(delay)
        }
    }

    /**
     * Clears the token but does not restart generation; a new token comes from ensureApiToken,
     * refreshPlan or the next construction.
     */
    suspend fun resetPlan() {
        val settings = settingsStore.settings
        settingsStore.saveSettings(
            settings.copy(
                purchaseToken = null,
                jwtApiToken = null,
                activePlan = ActivePlan()
            )
        )
        premiumFlow.value = false
        activePlanFlow.value = ActivePlan()
    }

    /**
     * Checks the persisted settings, not the flows, and makes a single request with no retries.
     */
    suspend fun ensureApiToken(): Boolean {
        val settings = settingsStore.settings

        if (settings.jwtApiToken != null) {
            return true
        }

        // Token missing, try to generate
        logger.error("API token missing, attempting to generate...")
        // While this call runs it holds tokenInProgress, so startTokenGeneration skips and a
        // running background loop stops at its next check.
        return generateFreeToken()
    }

    suspend fun refreshPlan(): Result<ApiTokenResponse> {
        val settings = settingsStore.settings

        logger.debug("Force refreshing current plan from server")

        // If we have a purchase token, refresh using that
        // If not, refresh as free plan
        val purchaseToken = settings.purchaseToken

        // With a purchase token, the refresh inherits validatePurchaseToken's retries,
        // client-error rule and cancellation of the background loop.
        if (purchaseToken != null) {
            logger.debug("Refreshing plan with existing purchase token")
            // Use validatePurchaseToken which handles server communication
            return validatePurchaseToken(purchaseToken)
        } else {
            // Refresh as free plan
            logger.debug("Refreshing free plan")
            // The free refresh is a single attempt whose failure is returned unchanged; stored
            // settings and flows are left as they were.
            val result = requestApiToken(settings.clientId.toString(), null)

            if (result.isSuccess) {
                val tokenResponse = result.getOrThrow()

                settingsStore.saveSettings(
                    settings.copy(
                        jwtApiToken = tokenResponse.token,
                        activePlan = tokenResponse.plan
                    )
                )

                premiumFlow.value = tokenResponse.plan.id != "free-v1"
                activePlanFlow.value = tokenResponse.plan

                logger.debug("Plan refreshed successfully: ${tokenResponse.plan.id}")
            } else {
                logger.warn("Failed to refresh plan: ${result.exceptionOrNull()?.message}")
            }

            return result
        }
    }

    /**
     * Returns a failure without any network call when no purchase token is stored; all thrown
     * errors are logged and returned as failures.
     */
    suspend fun fetchManagementUrl(): Result<String> = withContext(Dispatchers.IO) {
        try {
            val settings = settingsStore.settings
            val token = settings.purchaseToken
                ?: return@withContext Result.failure(Exception("No purchase token available"))

            val url = "$baseUrl/api/subscriptions"

            val jsonBody = json.encodeToString(mapOf("purchaseToken" to token))

            val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()

            val response = httpClient.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                val result = json.decodeFromString<Map<String, String>>(responseBody)
                // Prefers the "managementUrl" key and falls back to "url".
                val managementUrl = result["managementUrl"] ?: result["url"]
                if (managementUrl != null) {
                    Result.success(managementUrl)
                } else {
                    Result.failure(Exception("No management URL in response"))
                }
            } else {
                // The fallback texts include the HTTP status code only when the error body cannot
                // be parsed.
                val error = try {
                    json.decodeFromString<Map<String, String>>(responseBody)["error"]
                        ?: "Failed to get subscription management URL"
                } catch (e: Exception) {
                    "Failed to get subscription management URL: ${response.code}"
                }
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            logger.warn("Subscription management URL error: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Unknown keys are ignored, so responses with fields the models do not declare still decode.
     */
    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
