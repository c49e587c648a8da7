package biz.torsano.clipboard.domain.model

/**
 * 文件传输信息，用于跟踪分片传输状态
 */
data class FileTransferInfo(
    val id: String,              // 本次传输的唯一标识符
    val fileName: String,        // 文件名
    val fileType: String,        // 文件类型
    val fileSize: Long,          // 文件总大小 (字节)
    val totalChunks: Int,        // 总分片数
    val receivedChunks: MutableSet<Int> = mutableSetOf(), // 已收到的分片索引
    val chunks: MutableMap<Int, ByteArray> = mutableMapOf(), // 已接收的分片数据 (索引 -> 数据)
    val startTime: Long = System.currentTimeMillis(), // 传输开始时间
    var status: TransferStatus = TransferStatus.PENDING // 传输状态
)
