package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * Body of POST /api/tokens/generate.
 */
@Serializable
data class ApiTokenRequest(
    val clientId: String,
    val purchaseToken: String? = null
)
