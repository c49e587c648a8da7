/*
 * Reads and writes scratch pad rooms in the local database, turning rows into Room objects through
 * the RecordMapper on reads while most updates encode their columns directly. Paged reads and
 * searches use zero-based pages, and observeAll gives a live list wrapped in ScratchPadItemsFlow.
 * Booleans are stored as 1L or 0L, timestamps as ZonedDateTime.toString() and roles by enum name.
 * Each update and delete method except updateItemMetadata returns true once its query call
 * returns.
 */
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
class ScratchPadLocalSource(
    private val database: ClipboardDatabase,
    internal val serializer: RecordMapper,
    private val pageSize: Int = 1000
) {

    /**
     * The offset is page * pageSize, so page 2 with pageSize 50 skips 100 rows and returns rows
     * 100 through 149; the pageSize argument, not the constructor value, sets both limit and
     * offset.
     */
    fun loadPage(page: Int, pageSize: Int): List<Room> {
        val rawItems = database.scratchPadDatabaseQueries
            .getAllItems(pageSize.toLong(), (page * pageSize).toLong())
            .executeAsList()
        return rawItems.map { serializer.toDomain(it) }
    }
    
    /**
     * Returns null when no row has this id; otherwise maps the single row through the serializer.
     */
    fun getItemById(itemId: String): Room? {
        val rawItem = database.scratchPadDatabaseQueries
            .getItemById(itemId)
            .executeAsOneOrNull()
        return rawItem?.let { serializer.toDomain(it) }
    }
    
    /**
     * Converts the room to an entity through the serializer, inserts each of its columns, and
     * returns a copy of the given room rather than reading the stored row back.
     */
    fun insertItem(room: Room): Room {
        val rawItem = serializer.toEntity(room.copy())
        
        database.scratchPadDatabaseQueries.insertItem(
            id = rawItem.id,
            title = rawItem.title,
            content = rawItem.content,
            crdtState = rawItem.crdtState,
            crdtVersion = rawItem.crdtVersion,
            createdAt = rawItem.createdAt,
            lastModified = rawItem.lastModified,
            lastSyncTimestamp = rawItem.lastSyncTimestamp,
            isCollaborationEnabled = rawItem.isCollaborationEnabled,
            collaborationKey = rawItem.collaborationKey,
            roomToken = rawItem.roomToken,
            viewerToken = rawItem.viewerToken,
            tokenType = rawItem.tokenType,
            isReadOnly = rawItem.isReadOnly,
            isImported = rawItem.isImported,
            creatorUserId = rawItem.creatorUserId
        )
        
        return room.copy()
    }
    
    /**
     * Overwrites every listed column from the room, encoding values itself rather than through the
     * serializer; createdAt is not written, so it keeps its inserted value. The true result does
     * not show whether any row matched the id.
     */
    fun updateItem(room: Room): Boolean {
        database.scratchPadDatabaseQueries.updateItem(
            title = room.title,
            content = room.content,
            crdtState = room.crdtState,
            crdtVersion = room.crdtVersion,
            lastModified = room.lastModified.toString(),
            lastSyncTimestamp = room.lastSyncTimestamp,
            isCollaborationEnabled = if (room.isCollaborationEnabled) 1L else 0L,
            collaborationKey = room.collaborationKey,
            creatorUserId = room.creatorUserId,
            roomToken = room.roomToken,
            tokenType = room.tokenType.name,
            isReadOnly = if (room.isReadOnly) 1L else 0L,
            isImported = if (room.isImported) 1L else 0L,
            viewerToken = room.viewerToken,
            id = room.id
        )
        
        return true
    }
    
    /**
     * Returns true once the delete runs, whether or not a row with this id existed.
     */
    fun deleteItem(itemId: String): Boolean {
        database.scratchPadDatabaseQueries.deleteItem(itemId)
        return true
    }
    
    /**
     * Paging follows loadPage: page 1 with pageSize 20 passes limit 20 and offset 20 to the query,
     * and each result row is mapped to a Room.
     */
    fun searchItems(query: String, page: Int, pageSize: Int): List<Room> {
        val results = database.scratchPadDatabaseQueries
            .searchItems(
                searchText = query,
                limit = pageSize.toLong(),
                offset = (page * pageSize).toLong()
            )
            .executeAsList()
        
        return results.map { serializer.toDomain(it) }
    }
    
    /**
     * SQLDelight re-runs the getAllItems query on the IO dispatcher whenever it reports a change,
     * and each result is emitted as a mapped list; the window stays fixed at the first 100 rows.
     */
    fun observeAll(): Flow<List<Room>> {
        val queries = database.scratchPadDatabaseQueries
        return ScratchPadItemsFlow(
            upstream = queries.getAllItems(
                limit = 100L,
                offset = 0L
            ).asFlow().mapToList(ScopedService.ioDispatcher),
            repository = this
        )
    }

    /**
     * Writes only content, CRDT state and lastModified, leaving title and collaboration columns
     * unchanged.
     */
    fun updateItemContent(itemId: String, newText: String, newCrdtState: ByteArray, lastModified: ZonedDateTime): Boolean {
        database.scratchPadDatabaseQueries.updateItemContent(
            content = newText,
            crdtState = newCrdtState,
            lastModified = lastModified.toString(),
            id = itemId
        )
        return true
    }
    
    /**
     * A null argument keeps the stored value, so newTitle = null with isReadOnly = false keeps the
     * title but clears the read-only flag; none of these fields can be set to null through this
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
        // The current row supplies the fallback values; a missing row ends the call with false and
        // no write.
        val existingItem = getItemById(itemId) ?: return false
        
        database.scratchPadDatabaseQueries.updateItemMetadata(
            title = newTitle ?: existingItem.title,
            lastModified = lastModified.toString(),
            isCollaborationEnabled = if (isCollaborationEnabled ?: existingItem.isCollaborationEnabled) 1L else 0L,
            collaborationKey = collaborationKey ?: existingItem.collaborationKey,
            creatorUserId = creatorUserId ?: existingItem.creatorUserId,
            roomToken = roomToken ?: existingItem.roomToken,
            tokenType = role?.name ?: existingItem.tokenType.name,
            isReadOnly = if (isReadOnly ?: existingItem.isReadOnly) 1L else 0L,
            isImported = if (isImported ?: existingItem.isImported) 1L else 0L,
            viewerToken = viewerToken ?: existingItem.viewerToken,
            id = itemId
        )
        return true
    }
    
    /**
     * Writes only the read-only flag and lastModified.
     */
    fun updateItemReadOnly(itemId: String, isReadOnly: Boolean, lastModified: ZonedDateTime): Boolean {
        database.scratchPadDatabaseQueries.updateItemReadOnly(
            isReadOnly = if (isReadOnly) 1L else 0L,
            lastModified = lastModified.toString(),
            id = itemId
        )
        return true
    }
    
    /**
     * Unlike updateItemMetadata, every field is written as given, so a null roomToken or
     * viewerToken clears the stored value.
     */
    fun updateItemCollaboration(
        itemId: String,
        isCollaborationEnabled: Boolean,
        collaborationKey: String,
        roomToken: String?,
        viewerToken: String?,
        role: Role,
        isReadOnly: Boolean,
        isImported: Boolean,
        lastModified: ZonedDateTime
    ): Boolean {
        // Each argument is written directly, with role stored by enum name; no existing row is
        // read first.
        database.scratchPadDatabaseQueries.updateItemCollaboration(
            isCollaborationEnabled = if (isCollaborationEnabled) 1L else 0L,
            collaborationKey = collaborationKey,
            roomToken = roomToken,
            viewerToken = viewerToken,
            tokenType = role.name,
            isReadOnly = if (isReadOnly) 1L else 0L,
            isImported = if (isImported) 1L else 0L,
            lastModified = lastModified.toString(),
            id = itemId
        )
        return true
    }
}
