/*
 * Serializable room-state message: it overrides the BaseMessage header fields (type, roomId,
 * clientId, creatorUserId, timestamp) and carries a RoomStateUpdateData payload in data.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class RoomStateUpdateMessage(
    override val type: String,
    override val roomId: String,
    override val clientId: String,
    override val creatorUserId: String,
    override val timestamp: Long,
    val data: RoomStateUpdateData
) : BaseMessage()
