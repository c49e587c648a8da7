package biz.torsano.clipboard.domain.model

import java.time.ZonedDateTime

/**
 * Represents a file or media attachment stored securely.
 */
data class SafeAttachment(
    val id: String,
    val itemId: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val encryptedData: ByteArray,
    val uploadedAt: ZonedDateTime
)
