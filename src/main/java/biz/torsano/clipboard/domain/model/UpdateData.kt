package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * Update data
 */
@Serializable
data class UpdateData(
    val update: String
)
