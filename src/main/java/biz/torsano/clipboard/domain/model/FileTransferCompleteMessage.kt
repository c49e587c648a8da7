package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 文件传输完成消息
 */
@Serializable
data class FileTransferCompleteMessage(
    val type: String,
    val roomId: String,
    val timestamp: Long = System.currentTimeMillis(),
    val clientId: String = "system",
    val data: FileTransferComplete
)
