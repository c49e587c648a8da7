package biz.torsano.clipboard.domain.model

/**
 * Fields every websocket message carries; the concrete @Serializable messages override them.
 */
abstract class BaseMessage {
    abstract val type: String
    abstract val roomId: String
    abstract val clientId: String
    abstract val creatorUserId: String
    abstract val timestamp: Long
}
