/*
 * Serializable update payload: a read-only flag plus an updatedBy id, which may be null or
 * omitted.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RoomStateUpdateData(
    val isReadOnly: Boolean,
    val updatedBy: String? = null
)
