package biz.torsano.clipboard.data.local.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.data.mapper.RecordMapper
import biz.torsano.clipboard.domain.model.Role
import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.domain.services.ScopedService
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow

/**
 * Repository for scratch pad rooms, handling local persistence
 */
class ScratchPadRepository(
    private val database: ClipboardDatabase,
    internal val serializer: RecordMapper,
    private val pageSize: Int = 1000
) {

    /**
     * Page numbers start at zero: page 2 with pageSize 50 skips 100 rows. The pageSize argument is
     * used here, not the constructor default.
     */
    fun loadPage(page: Int, pageSize: Int): List<Room> {
        val rawItems = database.scratchPadDatabaseQueries
            .getAllItems(pageSize.toLong(), (page * pageSize).toLong())
            .executeAsList()
        return rawItems.map { serializer.toDomain(it) }
    }
    
    fun getItemById(itemId: String): Room? {
        val rawItem = database.scratchPadDatabaseQueries
            .getItemById(itemId)
            .executeAsOneOrNull()
        return rawItem?.let { serializer.toDomain(it) }
    }
    
    fun insertItem(room: Room): Room {
        // The entity is built from a copy, and a fresh copy is returned, so the caller never gets
        // back the instance passed in.
        val rawItem = serializer.toEntity(room.copy())
        
        database.scratchPadDatabaseQueries.insertItem(
            id = rawItem.id,
            title = rawItem.title,
            text_content = rawItem.content,
            crdt_state = rawItem.crdtState,
            crdt_version = rawItem.crdtVersion,
            created_at = rawItem.createdAt,
            last_modified = rawItem.lastModified,
            last_sync_timestamp = rawItem.lastSyncTimestamp,
            is_collaboration_enabled = rawItem.isCollaborationEnabled,
            collaboration_key = rawItem.collaborationKey,
            room_token = rawItem.roomToken,
            viewer_token = rawItem.viewerToken,
            token_type = rawItem.tokenType,
            is_read_only = rawItem.isReadOnly,
            is_imported = rawItem.isImported,
            creator_user_id = rawItem.creatorUserId
        )
        
        return room.copy()
    }
    
    /**
     * Always returns true, whether or not a row with this id exists.
     */
    fun updateItem(room: Room): Boolean {
        database.scratchPadDatabaseQueries.updateItem(
            title = room.title,
            text_content = room.displayText,
            crdt_state = room.content,
            crdt_version = room.crdtState,
            last_modified = room.lastModified.toString(),
            last_sync_timestamp = room.lastSyncTimestamp,
            is_collaboration_enabled = if (room.isCollaborationEnabled) 1L else 0L,
            collaboration_key = room.collaborationKey,
            creator_user_id = room.creatorUserId,
            room_token = room.roomToken,
            token_type = room.role.name,
            is_read_only = if (room.isReadOnly) 1L else 0L,
            is_imported = if (room.isImported) 1L else 0L,
            viewer_token = room.viewerToken,
            id = room.id
        )
        
        return true
    }
    
    fun deleteItem(itemId: String): Boolean {
        database.scratchPadDatabaseQueries.deleteItem(itemId)
        return true
    }
    
    /**
     * Offset is page times pageSize, as in loadPage; page 0 starts at the first match.
     */
    fun searchItems(query: String, page: Int, pageSize: Int): List<Room> {
        val results = database.scratchPadDatabaseQueries
            .searchItems(
                query_text = query,
                limit = pageSize.toLong(),
                offset = (page * pageSize).toLong()
            )
            .executeAsList()
        
        return results.map { serializer.toDomain(it) }
    }
    
    /**
     * Only the first 100 rows are observed, whatever pageSize the repository was given; the list
     * is re-emitted whenever the query is notified of a change.
     */
    fun observeAll(): Flow<List<Room>> {
        val queries = database.scratchPadDatabaseQueries
        return ScratchPadItemsFlow(
            upstream = queries.getAllItems(
                limit = 100L,
                offset = 0L
            ).asFlow().mapToList(ScopedService.dispatcher),
            repository = this
        )
    }

    /**
     * Only the text, CRDT state and timestamp change; other columns keep their stored values.
     */
    fun updateItemContent(itemId: String, newText: String, newCrdtState: ByteArray, lastModified: ZonedDateTime): Boolean {
        database.scratchPadDatabaseQueries.updateItemContent(
            text_content = newText,
            crdt_state = newCrdtState,
            last_modified = lastModified.toString(),
            id = itemId
        )
        return true
    }
    
    /**
     * A null argument keeps the stored value, so no field can be cleared to null through this
     * method.
     */
    fun updateItemMetadata(
        itemId: String,
        newTitle: String?,
        isCollaborationEnabled: Boolean?,
        collaborationKey: String?,
        creatorUserId: String?,
        roomToken: String?,
        role: Role?,
        isReadOnly: Boolean?,
        isImported: Boolean?,
        viewerToken: String?,
        lastModified: ZonedDateTime
    ): Boolean {
        // Returns false when the item is missing; the update is then never issued.
        val existingItem = getItemById(itemId) ?: return false
        
        database.scratchPadDatabaseQueries.updateItemMetadata(
            title = newTitle ?: existingItem.title,
            last_modified = lastModified.toString(),
            is_collaboration_enabled = if (isCollaborationEnabled ?: existingItem.isCollaborationEnabled) 1L else 0L,
            collaboration_key = collaborationKey ?: existingItem.collaborationKey,
            creator_user_id = creatorUserId ?: existingItem.creatorUserId,
            room_token = roomToken ?: existingItem.roomToken,
            token_type = role?.name ?: existingItem.role.name,
            is_read_only = if (isReadOnly ?: existingItem.isReadOnly) 1L else 0L,
            is_imported = if (isImported ?: existingItem.isImported) 1L else 0L,
            viewer_token = viewerToken ?: existingItem.viewerToken,
            id = itemId
        )
        return true
    }
    
    fun updateItemReadOnly(itemId: String, isReadOnly: Boolean, lastModified: ZonedDateTime): Boolean {
        database.scratchPadDatabaseQueries.updateItemReadOnly(
            is_read_only = if (isReadOnly) 1L else 0L,
            last_modified = lastModified.toString(),
            id = itemId
        )
        return true
    }
    
    /**
     * Unlike updateItemMetadata, every field is written as given, so a null creatorUserId or
     * roomToken clears the stored value.
     */
    fun updateItemCollaboration(
        itemId: String,
        isCollaborationEnabled: Boolean,
        collaborationKey: String,
        creatorUserId: String?,
        roomToken: String?,
        role: Role,
        isReadOnly: Boolean,
        isImported: Boolean,
        lastModified: ZonedDateTime
    ): Boolean {
        database.scratchPadDatabaseQueries.updateItemCollaboration(
            is_collaboration_enabled = if (isCollaborationEnabled) 1L else 0L,
            collaboration_key = collaborationKey,
            creator_user_id = creatorUserId,
            room_token = roomToken,
            token_type = role.name,
            is_read_only = if (isReadOnly) 1L else 0L,
            is_imported = if (isImported) 1L else 0L,
            last_modified = lastModified.toString(),
            id = itemId
        )
        return true
    }
}
