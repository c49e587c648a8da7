/*
 * Handles an item tap as a function value: while multi-select is active the tap is ignored;
 * otherwise the item is copied through the view model and finishSelection receives the shared
 * selection state.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.runtime.MutableState
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.viewmodel.ClipboardHub

internal class ItemSelectionAction(
    private val repository: ClipboardHub,
    private val multiSelectActive: MutableState<Boolean>,
    private val onSelectionChanged: () -> Unit,
    private val lastSelectedIndex: MutableState<Int>,
    private val selectedIds: MutableState<Set<Int>>,
    private val anchorIndex: MutableState<Int?>,
) : (ClipboardItem) -> Unit {
    override fun invoke(item: ClipboardItem) {
        when {
            // Ignoring the tap here keeps an ongoing multi-selection from also copying an item.
            multiSelectActive.value -> Unit
            else -> {
                repository.copyItem(item)
                finishSelection(onSelectionChanged, lastSelectedIndex, selectedIds, anchorIndex, multiSelectActive)
            }
        }
    }
}
