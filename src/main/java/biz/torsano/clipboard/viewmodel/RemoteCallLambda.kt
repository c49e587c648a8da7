package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.ui.viewmodel.ScratchPadViewModel

internal class RemoteCallLambda(
    private val parent: ScratchPadViewModel,
    private val params: Map<String, Any>
) {
    /**
     * Suspends until the collaboration manager returns the imported room.
     */
    suspend fun call(): Room {
        return parent.items.importRoom(params)
    }
}
