package biz.torsano.clipboard.domain.repository

import biz.torsano.clipboard.domain.model.PendingUpdate

/**
 * Repository interface for managing pending updates (notes).
 * Defines the contract for data operations on [PendingUpdate] entities.
 */
interface NoteRepository {
    /**
     * Inserts a new pending update into the repository.
     * @param update The [PendingUpdate] to insert
     * @return The ID of the inserted item
     */
    suspend fun insert(update: PendingUpdate): Long


    /**
     * Searches for pending updates matching the specified query.
     * @param query The search string
     * @return List of matching [PendingUpdate]s
     */
    suspend fun search(query: String): List<PendingUpdate>

    /**
     * Deletes a pending update by its ID.
     * @param id The ID of the item to delete
     */
    suspend fun delete(id: String)
}
