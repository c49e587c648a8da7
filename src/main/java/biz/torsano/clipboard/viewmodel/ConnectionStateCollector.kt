/*
 * Mirrors connection state changes into the scratch pad view model's state. When the selected item
 * has collaboration enabled, it also shows a snackbar on connect or disconnect. Each emission is
 * logged first, then stored, and only then checked for a message. Exceptions from the message step
 * are logged at debug level and swallowed, so the stored state update stays in place.
 */
package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.domain.model.ConnectionState
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.ui.viewmodel.ScratchPadViewModel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ConnectionStateCollector<T>(
    private val viewModel: ScratchPadViewModel
) : FlowCollector<ConnectionState> {
    private val logger = CunningLogger.factory.getLogger(viewModel)

    override suspend fun emit(value: ConnectionState) {
        handleConnectionState(value)
    }

    private suspend fun handleConnectionState(value: ConnectionState) {
        logger.info("VIEWMODEL: Connection state updated to $value")

        // Stored before the message step so the screen reflects the new state even if showing the
        // message throws.
        viewModel.mutableState.update {
            it.copy(connectionState = value)
        }

        // Show collaboration mode messages
        try {
            when (value) {
                ConnectionState.CONNECTED -> {
                    // The selection is read at emission time; with no selected item the safe call
                    // yields null, which fails the == true test, so no message appears.
                    val selectedPlan = viewModel.screenState.value.selectedItem
                    if (selectedPlan?.isCollaborationEnabled == true) {
                        viewModel.showMessage("Connected to collaboration server")
                    }
                }

                ConnectionState.CONNECTING, ConnectionState.SYNCING -> {
                    // Don't show messages for these states
                }

                ConnectionState.DISCONNECTED -> {
                    val selectedPlan = viewModel.screenState.value.selectedItem
                    if (selectedPlan?.isCollaborationEnabled == true) {
                        viewModel.showMessage("Disconnected from collaboration server")
                    }
                }
            }
        } catch (e: Exception) {
            logger.debug("Error handling connection state: ${e.message}")
        }
    }
}

/** Shows a message in the scratch pad's snackbar. */
private fun ScratchPadViewModel.showMessage(message: String) {
    mutableState.update { it.copy(showSnackbar = true, snackbarMessage = message) }
}
