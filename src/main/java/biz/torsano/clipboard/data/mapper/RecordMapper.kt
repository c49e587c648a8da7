/*
 * Converts scratch-pad rows to and from `Room`, the collaborative record with CRDT state, tokens
 * and flags. Timestamps are stored as `ZonedDateTime.toString()` text and read back with the
 * default ISO zoned parser. SQLite integer columns hold the booleans as 1 or 0. An unreadable
 * token role falls back to owner.
 */
package biz.torsano.clipboard.data.mapper

import biz.torsano.clipboard.data.local.db.ScratchPadItems
import biz.torsano.clipboard.domain.model.Role
import biz.torsano.clipboard.domain.model.Room
import java.time.ZonedDateTime

class RecordMapper {

    fun toDomain(entity: ScratchPadItems): Room {
        return Room(
            id = entity.id,
            title = entity.title,
            content = entity.content,
            crdtState = entity.crdtState,
            crdtVersion = entity.crdtVersion,
            createdAt = ZonedDateTime.parse(entity.createdAt),
            lastModified = ZonedDateTime.parse(entity.lastModified),
            lastSyncTimestamp = entity.lastSyncTimestamp,
            isCollaborationEnabled = entity.isCollaborationEnabled == 1L,
            collaborationKey = entity.collaborationKey,
            creatorUserId = entity.creatorUserId,
            roomToken = entity.roomToken,
            viewerToken = entity.viewerToken,
            tokenType = try {
                // `valueOf` throws for any name that is not an exact `Role` constant, including a
                // name with different case.
                Role.valueOf(entity.tokenType)
            } catch (e: Exception) {
                // Any unrecognised role is read as OWNER, and `toEntity` then writes "OWNER", so
                // the original text is lost on the next save.
                Role.OWNER
            },
            isReadOnly = entity.isReadOnly == 1L,
            isImported = entity.isImported == 1L
        )
    }

    fun toEntity(room: Room): ScratchPadItems {
        return ScratchPadItems(
            id = room.id,
            title = room.title,
            content = room.content,
            crdtState = room.crdtState,
            crdtVersion = room.crdtVersion,
            createdAt = room.createdAt.toString(),
            lastModified = room.lastModified.toString(),
            lastSyncTimestamp = room.lastSyncTimestamp,
            isCollaborationEnabled = if (room.isCollaborationEnabled) 1L else 0L,
            collaborationKey = room.collaborationKey,
            creatorUserId = room.creatorUserId,
            roomToken = room.roomToken,
            viewerToken = room.viewerToken,
            tokenType = room.tokenType.name,
            isReadOnly = if (room.isReadOnly) 1L else 0L,
            isImported = if( room.isImported ) 1L else 0L
        )
    }
}
