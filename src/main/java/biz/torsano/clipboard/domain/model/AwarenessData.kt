/*
 * Serializable wrapper around a single awareness string.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class AwarenessData(
    val awareness: String
)
