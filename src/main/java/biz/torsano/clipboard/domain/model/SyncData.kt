package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

/**
 * 同步数据
 */
@Serializable
data class SyncData(
    val checkpoint: CheckpointData? = null,
    val fileEntries: List<FileEntry>? = null,
    val updates: List<UpdateItem>? = null,
    val roomState: RoomStateData? = null
)
