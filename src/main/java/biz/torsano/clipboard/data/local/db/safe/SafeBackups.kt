package biz.torsano.clipboard.data.local.db.safe

/**
 * 安全柜备份表
 */
data class SafeBackups(
    val id: String,
    val safe_id: String,
    val backup_path: String,
    val backup_timestamp: Long,
    val backup_size: Long,
    val checksum: String
)
