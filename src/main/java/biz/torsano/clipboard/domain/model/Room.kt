package biz.torsano.clipboard.domain.model

import java.time.ZonedDateTime

/**
 * A scratch-pad note, with the fields of its ScratchPadItems row (see data/mapper/RecordMapper).
 */
data class Room(
    val id: String,
    val title: String,
    val content: String,
    val crdtState: ByteArray,
    val crdtVersion: String,
    val createdAt: ZonedDateTime,
    val lastModified: ZonedDateTime,
    val lastSyncTimestamp: Long?,
    val isCollaborationEnabled: Boolean,
    val collaborationKey: String,
    val creatorUserId: String,
    val roomToken: String?,
    val viewerToken: String?,
    val tokenType: Role,
    val isReadOnly: Boolean,
    val isImported: Boolean
)
