package biz.torsano.clipboard.data.local.db.safe

/**
 * 安全柜附件表
 */
data class SafeAttachments(
    val id: String,
    val safe_item_id: String,
    val filename: String,
    val mime_type: String,
    val encrypted_data: ByteArray,
    val file_size: Long,
    val uploaded_at: Long
)
