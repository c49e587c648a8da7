package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 文件下载请求
 */
@Serializable
data class FileDownloadRequest(
    val fileId: String,
    val chunkSize: Int = 64 * 1024 // 默认64KB
)
