package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.ui.viewmodel.ScratchPadViewModel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StatusCollector<T>(
    private val viewModel: ScratchPadViewModel
) : FlowCollector<Pair<String, Int>?> {
    override suspend fun emit(value: Pair<String, Int>?) {
        handleStatus(value)
    }

    /**
     * A null value is ignored, so no state changes; 200 and 403 both close dialogs, while any
     * other code keeps them open.
     */
    private suspend fun handleStatus(value: Pair<String, Int>?) {
        value?.let { (message, code) ->
            when (code) {
                200 -> {
                    viewModel.showSnackbar(message)
                    viewModel.clearCollaborationErrors()
                }

                403 -> {
                    viewModel.collaborationService.setStatusWindow(showUpgradePrompt = true)
                    viewModel.clearCollaborationErrors()
                }

                else -> {
                    // isLoading stays true for every other code; the error code is kept in state
                    // alongside the message.
                    viewModel.mutableState.update {
                        it.copy(snackbarMessage = message, collaborationErrorCode = code, isLoading = true)
                    }
                    // A 404 additionally asks for confirmation before continuing
                    if (code == 404) {
                        viewModel.showCollaborationConfirm(true)
                    }
                }
            }
        }
    }
}
