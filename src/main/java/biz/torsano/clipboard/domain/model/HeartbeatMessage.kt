/*
 * Defines a serializable heartbeat message that fills every BaseMessage field for a room and
 * client.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * If omitted, timestamp takes the epoch milliseconds at construction.
 */
@Serializable
data class HeartbeatMessage(
    override val type: String,
    override val roomId: String,
    override val clientId: String,
    override val creatorUserId: String = "",
    override val timestamp: Long = System.currentTimeMillis()
) : BaseMessage()
