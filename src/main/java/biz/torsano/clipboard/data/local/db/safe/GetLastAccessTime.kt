package biz.torsano.clipboard.data.local.db.safe

/**
 * 安全柜最后访问时间结果
 */
data class GetLastAccessTime(
    val MAX: Long?
)
