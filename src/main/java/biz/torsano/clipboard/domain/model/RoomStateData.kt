/*
 * Serializable room state: a read-only flag plus an owner id, which may be null or omitted.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RoomStateData(
    val isReadOnly: Boolean,
    val ownerId: String? = null
)
