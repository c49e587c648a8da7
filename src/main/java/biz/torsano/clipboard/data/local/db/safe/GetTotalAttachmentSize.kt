package biz.torsano.clipboard.data.local.db.safe

/**
 * 安全柜附件总大小结果
 */
data class GetTotalAttachmentSize(
    val SUM: Long?
)
