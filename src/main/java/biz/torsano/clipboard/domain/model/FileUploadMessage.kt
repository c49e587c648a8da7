/*
 * Serializable upload message that pairs room, client and creator identifiers with a
 * FileUploadRequest payload.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class FileUploadMessage(
    val type: String,
    val roomId: String,
    val clientId: String,
    val creatorUserId: String,
    val timestamp: Long = System.currentTimeMillis(),
    val data: FileUploadRequest
)
