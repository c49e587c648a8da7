package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.Room
import java.time.ZonedDateTime

/**
 * Stores updated document content and CRDT state in the local store.
 */
private class UpdateDocumentLambda(
    private val owner: CollaborationManager,
    private val item: Room,
    private val crdtState: DocumentUpdateResult,
    private val time: ZonedDateTime?
) {
    suspend fun invokeUpdate(): Boolean =
        owner.localStore.updateContent(
            item.id,
            crdtState.content,
            crdtState.crdtState,
            time!!
        )
}
