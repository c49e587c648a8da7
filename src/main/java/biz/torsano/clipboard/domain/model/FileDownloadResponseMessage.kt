package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 文件下载响应消息
 */
@Serializable
data class FileDownloadResponseMessage(
    val type: String,
    val roomId: String,
    val timestamp: Long = System.currentTimeMillis(),
    val clientId: String = "system", // 默认clientId为system
    val data: FileDownloadResponse
)
