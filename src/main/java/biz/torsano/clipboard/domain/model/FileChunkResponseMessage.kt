package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * WebSocket消息 - 分片响应
 */
@Serializable
data class FileChunkResponseMessage(
    val type:String,
    val roomId:String,
    val timestamp:Long=System.currentTimeMillis(),
    val clientId: String = "system",

    val data: FileChunkResponse
)
