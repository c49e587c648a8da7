/*
 * Implements ScratchPadRepository by forwarding each call one-to-one to ScratchPadLocalSource,
 * with rooms keyed by a String id. Several names differ between the two sides: save goes to
 * insertItem, updateOptions to updateItemCollaboration, and updateStatus to updateItemReadOnly.
 * Every Boolean and Room result is returned exactly as the local source gives it.
 */
package biz.torsano.clipboard.data.repository

import biz.torsano.clipboard.data.local.repository.ScratchPadLocalSource
import biz.torsano.clipboard.domain.model.Role
import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.domain.repository.ScratchPadRepository
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow

/**
 * Adapter from ScratchPadRepository onto ScratchPadLocalSource; calls are synchronous and not
 * moved off the calling thread.
 */
class DocumentRepositoryImpl(
    private val localSource: ScratchPadLocalSource
) : ScratchPadRepository {

    override fun loadPage(page: Int, pageSize: Int): List<Room> =
        localSource.loadPage(page, pageSize)

    override fun search(query: String, page: Int, pageSize: Int): List<Room> =
        localSource.searchItems(query, page, pageSize)

    override fun findById(id: String): Room? =
        localSource.getItemById(id)

    /**
     * Returns the Room that insertItem gives back, which may differ from the argument.
     */
    override fun save(room: Room): Room =
        localSource.insertItem(room)

    /**
     * Deletes the given room by its id, as removeById does.
     */
    override fun remove(room: Room): Boolean =
        localSource.deleteItem(room.id)

    override fun removeById(id: String): Boolean =
        localSource.deleteItem(id)

    override fun observeAll(): Flow<List<Room>> =
        localSource.observeAll()

    /**
     * Content is handed over as raw bytes together with its mimeType and the caller's timestamp.
     */
    override fun updateContent(
        id: String,
        mimeType: String,
        content: ByteArray,
        timestamp: ZonedDateTime
    ): Boolean =
        localSource.updateItemContent(id, mimeType, content, timestamp)

    /**
     * Every field except id and timestamp may be null here. The nulls are passed through, and the
     * local source decides what a null field means.
     */
    override fun updateScratchPadItemMetadata(
        id: String,
        title: String?,
        isProtected: Boolean?,
        description: String?,
        icon: String?,
        mimeType: String?,
        role: Role?,
        isRecurring: Boolean?,
        isShared: Boolean?,
        theme: String?,
        timestamp: ZonedDateTime
    ): Boolean =
        localSource.updateItemMetadata(id, title, isProtected, description, icon, mimeType, role, isRecurring, isShared, theme, timestamp)

    /**
     * Unlike the metadata update, all fields here are required, and the order is kept:
     * isProtected, title, description, icon, role, isRecurring, isShared.
     */
    override fun updateOptions(
        id: String, isProtected: Boolean, title: String, description: String?,
        icon: String?, role: Role, isRecurring: Boolean, isShared: Boolean, timestamp: ZonedDateTime
    ): Boolean =
        localSource.updateItemCollaboration(id, isProtected, title, description, icon, role, isRecurring, isShared, timestamp)

    /**
     * isActive is passed as the flag argument of updateItemReadOnly, unchanged.
     */
    override fun updateStatus(id: String, isActive: Boolean, timestamp: ZonedDateTime): Boolean =
        localSource.updateItemReadOnly(id, isActive, timestamp)
}
