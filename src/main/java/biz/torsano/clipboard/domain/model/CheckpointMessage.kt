/*
 * Serializable message carrying CheckpointData alongside the fields BaseMessage declares.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * A missing timestamp takes the local clock at construction or decoding time.
 */
@Serializable
data class CheckpointMessage(
    override val type: String,
    override val roomId: String,
    override val clientId: String,
    override val creatorUserId: String,  // 房间创建者的 userId
    override val timestamp: Long = System.currentTimeMillis(),
    val data: CheckpointData
) : BaseMessage()
