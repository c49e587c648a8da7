/*
 * Collects flow values and asks the view model for another page once the last visible entry
 * nears the end of the loaded items.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.State
import biz.torsano.clipboard.viewmodel.ClipboardHub
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollLoadObserver<T>(
    private val repository: ClipboardHub,
    private val listState: State<ClipboardHub.ClipboardViewState>,
) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(value: LazyListLayoutInfo) {
        val ui = listState.value
        val total = ui.clipboardItems.size
        // Falls back to 0 when no item is visible.
        val lastVisible = value.visibleItemsInfo.lastOrNull()?.index ?: 0
        // Request the next page once the last visible item is within 5 of the end
        if (total <= 0) return
        // With 40 items, a lastVisible of 35 or higher passes this check; 34 returns without
        // loading.
        if (lastVisible < total - 5) return
        // Repeated emissions during a load, or after the last page, add no extra loadMore calls.
        if (!ui.hasMoreItems || ui.isLoading) return
        repository.loadMore()
    }
}
