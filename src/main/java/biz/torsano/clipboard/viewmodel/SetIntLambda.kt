/*
 * Writes a new current page number into the hub's state through an atomic update, leaving all
 * other fields unchanged.
 */
package biz.torsano.clipboard.viewmodel

import kotlinx.coroutines.flow.update

internal class SetIntLambda(
    private val viewModel: ClipboardHub
) {
    suspend fun invokeWithValue(value: Int) {
        viewModel.mutableState.update { it.copy(currentPage = value) }
    }
}
