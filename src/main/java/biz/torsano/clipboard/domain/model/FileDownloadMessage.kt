package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * WebSocket消息 - 分片请求
 */
@Serializable
data class FileDownloadMessage(
    val type:String,
    val roomId:String,
    val clientId:String,
    val creatorUserId: String,
    val timestamp:Long=System.currentTimeMillis(),

    val data: FileDownloadRequest
)
