package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.icons.DocumentSession
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the CRDT text within a document transaction and emits it to the store's update flow.
 */
private class SyncEmitLambda(
    private val doc: DocumentSession,
    private val store: CheckpointStore
) {
    suspend fun collectAndEmit(scope: CoroutineScope) {
        // The text is read inside the transaction so it reflects one consistent document state
        // before it is emitted.
        val text = doc.withTransaction { txn, _, sharedText ->
            sharedText.b(txn)
        }
        store.updateEvents.emit(text)
    }
}
