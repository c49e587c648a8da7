/*
 * Serializable envelope pairing a FileChunkData with room and client fields; timestamp defaults to
 * the creation time in epoch milliseconds.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class FileChunkMessage(
    val type: String,
    val roomId: String,
    val clientId: String,
    val creatorUserId: String,
    val timestamp: Long = System.currentTimeMillis(),
    val data: FileChunkData
)
