/*
 * Collects flow values and asks the view model for another page once the last entry of value.a()
 * nears the end of the loaded items.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.b.e.t
import androidx.compose.runtime.State
import biz.torsano.clipboard.ui.viewmodel.ClipboardViewModel
import kotlinx.coroutines.flow.FlowCollector

private class ScrollLoadObserver<T>(
    private val repository: ClipboardViewModel,
    private val listState: State<ClipboardViewModel.ClipboardUiState>,
) : FlowCollector<t> {
    override suspend fun emit(value: t) {
        val ui = listState.value
        val total = ui.items.size
        // Falls back to 0 when value.a() is empty.
        val lastVisible = value.a().lastOrNull()?.a() ?: 0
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
