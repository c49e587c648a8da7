/*
 * Serializable record for one piece of a file, located by its chunk index and total chunk count.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class FileChunkData(
    val fileId: String,
    val chunkIndex: Int,
    val totalChunks: Int,
    val data: String
)
