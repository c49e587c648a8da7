package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

// Update message
@Serializable
data class UpdateMessage(
    override val type: String,
    override val roomId: String,
    override val clientId: String,
    override val creatorUserId: String,
    override val timestamp: Long = System.currentTimeMillis(),
    val data: UpdateData
) : BaseMessage()
