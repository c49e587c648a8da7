/*
 * Stores and reads pending updates for documents through scratchPadDatabaseQueries. Each call
 * switches to Dispatchers.IO before touching the database, so callers may suspend on any thread.
 * An update is saved with its document id, data, state vector and timestamp. All updates for a
 * document are read back or deleted together.
 */
package biz.torsano.clipboard.data.repository

import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.domain.model.PendingUpdate
import biz.torsano.clipboard.domain.repository.NoteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PendingUpdateRepositoryImpl(
    private val database: ClipboardDatabase
) : NoteRepository {

    override suspend fun insert(update: PendingUpdate): Long = withContext(Dispatchers.IO) {
        // The insert and lastInsertRowId share one transactionWithResult, so the returned id is
        // the id of this row.
        database.scratchPadDatabaseQueries.transactionWithResult {
            database.scratchPadDatabaseQueries.insertPendingUpdate(
                update.documentId,
                update.updateData,
                update.stateVector,
                update.timestamp
            )
            database.scratchPadDatabaseQueries.lastInsertRowId().executeAsOne()
        }
    }

    override suspend fun search(documentId: String): List<PendingUpdate> = withContext(Dispatchers.IO) {
        database.scratchPadDatabaseQueries.getPendingUpdatesForDocument(documentId)
            .executeAsList()
            .map {
                // The row's id becomes updateId; the other columns are copied by name.
                PendingUpdate(
                    updateId = it.id,
                    documentId = it.documentId,
                    updateData = it.updateData,
                    stateVector = it.stateVector,
                    timestamp = it.timestamp
                )
            }
    }

    /**
     * Removes every pending update for the document in one statement; an unknown id deletes
     * nothing.
     */
    override suspend fun delete(documentId: String): Unit = withContext(Dispatchers.IO) {
        database.scratchPadDatabaseQueries.deletePendingUpdatesForDocument(documentId)
    }
}
