package biz.torsano.clipboard.domain.repository

import biz.torsano.clipboard.domain.model.ClipboardItem
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow

/**
 * Interface for the repository that handles clipboard-related data operations.
 * This interface defines the contract for accessing and manipulating clipboard data,
 * abstracting the underlying data source from the domain layer.
 */
interface ClipboardRepository {
    /**
     * Loads a page of clipboard items from the data source.
     * @param page The page number to load
     * @param pageSize The number of items per page
     * @return List of [ClipboardItem] for the requested page
     */
    suspend fun loadPage(page: Int, pageSize: Int): List<ClipboardItem>

    /**
     * Searches for clipboard items matching the given query.
     * @param query The search query string
     * @param includeArchived Whether to include archived items in the search
     * @param limit The maximum number of results to return
     * @param offset The number of items to skip (for pagination)
     * @return List of matching [ClipboardItem]s
     */
    suspend fun search(
        query: String,
        includeArchived: Boolean,
        limit: Int,
        offset: Int
    ): List<ClipboardItem>

    /**
     * Inserts a new clipboard item into the repository.
     * @param item The [ClipboardItem] to insert
     * @return The inserted [ClipboardItem]
     */
    suspend fun insert(item: ClipboardItem): ClipboardItem

    /**
     * Deletes a clipboard item by its ID.
     * @param id The ID of the item to delete
     * @return Whether the operation succeeded
     */
    suspend fun delete(id: Long): Boolean

    /**
     * Toggles whether a clipboard item is pinned.
     * @param id The ID of the item to pin or unpin
     * @return Whether the operation succeeded
     */
    suspend fun togglePin(id: Long): Boolean

    /**
     * Moves a clipboard item's timestamp to now.
     * @param id The ID of the item to move up
     * @return Whether the operation succeeded
     */
    suspend fun touch(id: Long): Boolean

    /**
     * Flow that emits the complete list of clipboard items whenever the data changes.
     * @return A [Flow] of lists of [ClipboardItem]s
     */
    fun observeAll(): Flow<List<ClipboardItem>>

    /**
     * Loads all clipboard items between the given timestamps.
     * @param from The start timestamp
     * @param to The end timestamp
     * @return List of [ClipboardItem]s within the specified time range
     */
    suspend fun loadBetween(from: ZonedDateTime, to: ZonedDateTime): List<ClipboardItem>
}
