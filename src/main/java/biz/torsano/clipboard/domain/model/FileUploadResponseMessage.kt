package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 服务器对上传请求的响应消息
 */
@Serializable
data class FileUploadResponseMessage(
    val type: String,
    val roomId: String,
    val timestamp: Long = System.currentTimeMillis(),
    val clientId: String = "system",
    val data: FileUploadResponse
)
