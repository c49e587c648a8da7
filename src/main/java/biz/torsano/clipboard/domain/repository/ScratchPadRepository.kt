package biz.torsano.clipboard.domain.repository

import biz.torsano.clipboard.domain.model.Role
import biz.torsano.clipboard.domain.model.Room
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for managing room data.
 * Defines the contract for data operations on [Room] entities.
 */
interface ScratchPadRepository {
    /**
     * Loads a paginated list of rooms.
     * @param page The page number
     * @param pageSize The number of items per page
     * @return List of rooms for the requested page
     */
    fun loadPage(page: Int, pageSize: Int): List<Room>

    /**
     * Searches for rooms matching the specified query.
     * @param query The search string
     * @param limit Maximum number of results to return
     * @param offset Number of results to skip
     * @return List of matching rooms
     */
    fun search(query: String, limit: Int, offset: Int): List<Room>

    /**
     * Finds a room by its unique identifier.
     * @param id The unique identifier of the room
     * @return The [Room] if found, null otherwise
     */
    fun findById(id: String): Room?

    /**
     * Saves a room to the repository.
     * @param room The [Room] to save
     * @return The saved [Room]
     */
    fun save(room: Room): Room

    /**
     * Removes a room from the repository.
     * @param room The [Room] to remove
     * @return True if the operation was successful, false otherwise
     */
    fun remove(room: Room): Boolean

    /**
     * Removes a room by its identifier.
     * @param id The unique identifier of the room to remove
     * @return True if the operation was successful, false otherwise
     */
    fun removeById(id: String): Boolean

    /**
     * Observes changes to the rooms collection.
     * @return A flow that emits the current list of rooms whenever it changes
     */
    fun observeAll(): Flow<List<Room>>

    /**
     * Updates a room's content and metadata.
     * @param id The unique identifier of the room to update
     * @param title The new title for the room
     * @param content The new content
     * @param updatedAt The timestamp of the update
     * @return True if the update was successful, false otherwise
     */
    fun updateContent(id: String, title: String, content: ByteArray, updatedAt: ZonedDateTime): Boolean

    /**
     * Updates various metadata fields of a scratch pad item.
     * All parameters except [id] are optional.
     * @param id The unique identifier of the scratch pad item
     * @param title Optional new title
     * @param pinned Optional pin status
     * @param color Optional color code
     * @param icon Optional icon identifier
     * @param tags Optional tags
     * @param role Optional user role in the scratch pad
     * @param locked Optional lock status
     * @param hidden Optional visibility status
     * @param note Optional note content
     * @param updatedAt Optional timestamp of the update (defaults to current time)
     * @return True if the update was successful, false otherwise
     */
    fun updateScratchPadItemMetadata(
        id: String,
        title: String? = null,
        pinned: Boolean? = null,
        color: String? = null,
        icon: String? = null,
        tags: String? = null,
        role: Role? = null,
        locked: Boolean? = null,
        hidden: Boolean? = null,
        note: String? = null,
        updatedAt: ZonedDateTime = ZonedDateTime.now()
    ): Boolean

    /**
     * Updates various configuration options of a scratch pad item.
     * @param id The unique identifier of the scratch pad item
     * @param pinned Pin status
     * @param title Item title
     * @param color Color code
     * @param icon Icon identifier
     * @param role User role in the scratch pad
     * @param locked Lock status
     * @param hidden Visibility status
     * @param updatedAt Timestamp of the update
     * @return True if the update was successful, false otherwise
     */
    fun updateOptions(
        id: String,
        pinned: Boolean,
        title: String,
        color: String?,
        icon: String?,
        role: Role,
        locked: Boolean,
        hidden: Boolean,
        updatedAt: ZonedDateTime
    ): Boolean

    /**
     * Updates the active status of a scratch pad item.
     * @param id The unique identifier of the scratch pad item
     * @param active The new active status
     * @param updatedAt Timestamp of the update
     * @return True if the update was successful, false otherwise
     */
    fun updateStatus(id: String, active: Boolean, updatedAt: ZonedDateTime): Boolean
}
