package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 文件元数据（用于传递文件信息）
 */
@Serializable
data class FileEntry(
    val id: Int,
    val fileName: String,
    val fileType: String,
    val fileSize: Long,
    val uploadedAt: Long,
    val encrypted: Boolean = true
)
