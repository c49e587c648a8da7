package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.PendingUpdate
import biz.torsano.clipboard.icons.CunningLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Passes clipboard text and document updates to the store and forwards
 * dispatched chunks to a registered listener.
 */
class ClipboardCoordinator(
    private val store: PendingUpdateService,
    private val scope: CoroutineScope
) {
    /**
     * Created for this instance; no method here writes to it yet.
     */
    private val logger = CunningLogger.factory.getLogger(this)

    // Current item; cleared when its entry is removed
    private var currentItem: PendingUpdate? = null

    /**
     * Listener that receives dispatched chunks with their offset
     */
    private var chunkListener: ((ByteArray, Long) -> Unit)? = null

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun setChunkListener(listener: (ByteArray, Long) -> Unit) {
        chunkListener = listener
    }

    fun loadPendingUpdates(documentId: String) {
        store.loadPendingUpdates(documentId)
    }

    fun saveEntry(documentId: String, updateData: ByteArray, stateVector: ByteArray) {
        // Delegate to store adapter
        store.enqueueUpdate(documentId, updateData, stateVector)
    }

    fun hasPendingUpdates(documentId: String): Boolean = store.hasPendingUpdates(documentId)
    
    /**
     * The documentId is not used; chunks go to the single listener, and are dropped when no
     * listener is set.
     */
    fun dispatchChunk(documentId: String, chunk: ByteArray, offset: Long) {
        chunkListener?.invoke(chunk, offset)
    }

    /**
     * Removes the entry from the store and clears the current item if it matches
     */
    fun removeItem(id: String) {
        // The store entry is deleted whatever the current item is; only a matching id clears it.
        store.clearPendingUpdates(id)
        if (currentItem?.documentId == id) {
            currentItem = null
        }
    }
}
