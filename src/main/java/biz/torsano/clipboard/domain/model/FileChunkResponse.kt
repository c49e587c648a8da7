/*
 * Serializable chunk record whose fields mirror FileChunkData one for one.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class FileChunkResponse(
    val fileId: String,
    val chunkIndex: Int,
    val totalChunks: Int,
    val data: String
)
