package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.domain.model.Room

/**
 * Wraps one Room so the deletion can run later as a single suspend call.
 */
private class LicenseCheckTask(
    private val viewModel: ScratchPadViewModel,
    private val subscription: Room
) {
    /**
     * Deletes the item with this Room's id and returns the repository's Boolean result.
     */
    suspend fun runSuspend(): Boolean = viewModel.repository.deleteItem(subscription.id)
}
