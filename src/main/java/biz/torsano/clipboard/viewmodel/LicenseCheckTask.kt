package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.ui.viewmodel.ScratchPadViewModel

/**
 * Wraps one Room so the deletion can run later as a single suspend call.
 */
private class LicenseCheckTask(
    private val viewModel: ScratchPadViewModel,
    private val subscription: Room
) {
    /**
     * Deletes the item with this Room's id and returns the manager's Boolean result.
     */
    suspend fun runSuspend(): Boolean = viewModel.items.removeRoom(subscription.id)
}
