package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * Join message, sent once the socket opens; the server answers with a sync message.
 */
@Serializable
data class JoinMessages(
    override val type: String,
    override val roomId: String,
    override val clientId: String,
    override val creatorUserId: String,
    override val timestamp: Long = System.currentTimeMillis()
) : BaseMessage()
