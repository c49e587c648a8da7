/*
 * Calls trimHistory once for each selected id, one after another, and counts how many return true.
 */
package biz.torsano.clipboard.ui.viewmodel

import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.viewmodel.ClipboardHub
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/**
 * The "Delete" action for a selection of items.  Removes each item from
 * clipboard history; if any removal succeeded, drops the selected items from
 * the shown items.  Afterwards clears `hub.selectedItemFlow`.  Errors end up in the
 * state.
 */
internal class DeleteItemsAction(
    private val hub: ClipboardHub,
    private val items: List<ClipboardItem>,
) {

    suspend fun runSuspend() {
        try {
            // The ids are collected up front so the filter below drops every selected item, even
            // ones whose trim returned false.
            val ids = items.map { it.itemId }
            var count = 0
            for (item in items) {
                if (hub.service.deleteItem(item.itemId)) count++
            }
            if (count > 0) {
                hub.mutableState.update {
                    it.copy(clipboardItems = it.clipboardItems.filter { shown -> shown.itemId !in ids })
                }
            }
            // This is skipped when an exception is thrown, so hub.selectedItemFlow keeps its value on
            // failure.
            hub.selectedItemFlow.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            hub.mutableState.update { it.copy(error = e.message ?: "Error deleting items") }
        }
    }
}
