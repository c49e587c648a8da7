package biz.torsano.clipboard.data.local.db.safe

/**
 * 安全柜项目表
 */
data class SafeItems(
    val id: String,
    val safe_id: String,
    val title: String,
    val item_type: String,
    val encrypted_data: String,
    val created_at: Long,
    val modified_at: Long,
    val is_favorite: Long?
)
