package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.domain.model.Room

internal class RemoteCallLambda(
    private val parent: ScratchPadViewModel,
    private val params: Map<String, Any>
) {
    /**
     * Suspends until the collaboration service returns the imported room.
     */
    suspend fun call(): Room {
        return parent.collaborationService.importRoom(params)
    }
}
