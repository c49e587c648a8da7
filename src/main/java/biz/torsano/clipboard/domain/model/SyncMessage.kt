package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 同步消息
 */
@Serializable
data class SyncMessage(
    override val type: String,
    override val roomId: String,
    override val clientId: String,
    override val timestamp: Long,
    override val creatorUserId: String,
    val data: SyncData? = null
) : BaseMessage()
