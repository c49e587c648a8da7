package biz.torsano.clipboard.domain.services

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal class SelectedItemObserver(
    private val owner: CollaborationManager
) {
    suspend fun runSuspend() {
        // Emits only when the current item's id or online flag changes, so edits to other fields
        // don't reach the collector.
        snapshotFlow { owner.currentItemState() }
            .distinctUntilChanged()
            .collect(PairUpdateCollector(owner))
    }

    // Id and online flag of the current item, read separately each time
    private fun CollaborationManager.currentItemState(): Pair<String?, Boolean?> {
        return currentItem?.id to currentItem?.onlineEnabled
    }

}
