/*
 * Keeps pending document updates in a thread-safe in-memory list and mirrors changes to an
 * optional NoteRepository in coroutines started with launchOnIo. Loading replaces the list with
 * the repository's rows for a document. Enqueueing appends and persists each update. Clearing
 * removes a document's entries from memory at once and from the store later. With a null
 * repository, only the in-memory list is used.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.PendingUpdate
import biz.torsano.clipboard.domain.repository.NoteRepository
import kotlinx.coroutines.CoroutineScope
import java.util.Collections

class PendingUpdateService(private val store: NoteRepository?, scope: CoroutineScope) : ScopedService(scope) {
    /**
     * Single calls lock on the list itself, so compound steps below synchronize on that same
     * object.
     */
    private val pending = Collections.synchronizedList(mutableListOf<PendingUpdate>())

    private val maxPending = 100

    fun loadPendingUpdates(documentId: String) {
        if (store == null) return
        launchOnIo {
            val loaded = store.search(documentId)
            synchronized(pending) {
                pending.clear()
                pending.addAll(loaded)
            }
            logger.log("Loaded ${loaded.size} pending updates for document $documentId")
        }
    }

    fun enqueueUpdate(documentId: String, updateData: ByteArray, stateVector: ByteArray) {
        // Every update for a document carries its document id; clearPendingUpdates matches on it.
        val update = PendingUpdate(
            documentId = documentId,
            updateData = updateData,
            stateVector = stateVector,
            timestamp = System.currentTimeMillis()
        )
        pending.add(update)
        persistUpdate(update)
        // Once over the limit, keep only the newest half of the buffered updates.
        synchronized(pending) {
            // At 101 entries, takeLast(50) keeps the 50 newest; copies already sent to the store
            // are not trimmed.
            if (pending.size > maxPending) {
                val tailList = pending.takeLast(maxPending / 2)
                pending.clear()
                pending.addAll(tailList)
            }
        }
    }

    fun persistUpdate(update: PendingUpdate) {
        if (store == null) return
        launchOnIo {
            store.insert(update)
        }
    }

    fun clearPendingUpdates(documentId: String) {
        // Memory is cleared before the store delete runs, so hasPendingUpdates returns false
        // immediately.
        pending.removeAll { hasItemId(documentId, it) }
        store?.let { store ->
            launchOnIo {
                store.delete(documentId)
                logger.log("Cleared all pending updates for item $documentId")
            }
        }
    }

    /**
     * any() iterates, which synchronizedList does not lock on its own.
     */
    fun hasPendingUpdates(documentId: String): Boolean =
        synchronized(pending) { pending.any { hasItemId(documentId, it) } }

    private fun hasItemId(documentId: String, update: PendingUpdate): Boolean {
        return update.documentId == documentId
    }
}
