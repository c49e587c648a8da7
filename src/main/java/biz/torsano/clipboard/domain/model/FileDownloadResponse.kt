package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 文件下载响应
 */
@Serializable
data class FileDownloadResponse(
    val fileId: String,
    val fileName: String,
    val fileType: String,
    val fileSize: Long,
    val totalChunks: Int,
    val chunkSize: Int
)
