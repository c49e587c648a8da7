package biz.torsano.clipboard.data.local.db.safe

/**
 * 安全柜访问日志表
 */
data class SafeAccessLog(
    val id: Long,
    val safe_id: String,
    val access_type: String,
    val timestamp: Long,
    val details: String?
)
