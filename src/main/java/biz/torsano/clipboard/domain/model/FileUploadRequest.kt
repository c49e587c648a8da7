package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 请求上传文件的消息数据
 */
@Serializable
data class FileUploadRequest(
    val fileId: String,          // 文件唯一ID
    val fileName: String,        // 文件名
    val fileType: String,        // 文件类型
    val fileSize: Long,          // 文件总大小（字节）
    val totalChunks: Int         // 总分片数
)
