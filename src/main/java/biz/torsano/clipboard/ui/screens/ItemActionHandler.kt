/*
 * A function value that forwards each item it receives to the view model's togglePin.
 */
package biz.torsano.clipboard.ui.screens

import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.viewmodel.ClipboardHub

internal class ItemActionHandler(private val repository: ClipboardHub) : (ClipboardItem) -> Unit {
    override fun invoke(item: ClipboardItem) {
        repository.togglePin(item)
    }
}
