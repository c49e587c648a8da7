/*
 * Serializable record pairing an update string with its Long timestamp and the sending client's
 * id.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateItem(
    val update: String,
    val timestamp: Long,
    val clientId: String
)
