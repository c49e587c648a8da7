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
     * A null value (the status cleared) ends the loading state; 200 and 403 both close dialogs,
     * while any other code keeps them open.
     */
    private suspend fun handleStatus(value: Pair<String, Int>?) {
        if (value == null) viewModel.mutableState.update { it.copy(isLoading = false) }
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
                    // Loading only while a token is generated (100); the error code is kept in
                    // state alongside the message.
                    viewModel.mutableState.update {
                        it.copy(snackbarMessage = message, collaborationErrorCode = code, isLoading = code == 100)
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
