package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 文件传输完成消息
 */
@Serializable
data class FileTransferComplete(
    val fileId: String,
    val success: Boolean
)
