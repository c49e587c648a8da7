package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 上传请求响应数据
 */
@Serializable
data class FileUploadResponse(
    val fileId: String,
    val ready: Boolean
)
