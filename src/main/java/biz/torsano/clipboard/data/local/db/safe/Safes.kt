package biz.torsano.clipboard.data.local.db.safe

/**
 * 安全柜主表
 */
data class Safes(
    val id: String,
    val name: String,
    val description: String,
    val created_at: Long,
    val last_modified: Long,
    val last_accessed: Long?,
    val timeout_minutes: Long,
    val icon_color: String,
    val password_hash: String,
    val salt: String
)
