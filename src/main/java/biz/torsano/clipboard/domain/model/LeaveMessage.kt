package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 离开消息
 */
@Serializable
data class LeaveMessage(
    override val type: String,
    override val roomId: String,
    override val clientId: String,
    override val creatorUserId: String,
    override val timestamp: Long = System.currentTimeMillis(),
    val data: LeaveData
) : BaseMessage()
