/*
 * Holds the unlock dialog's button, title and label content as composable lambdas stored in a
 * singleton object, so every caller receives the same lambda instances. Each lambda delegates to a
 * private function that shows one fixed text.
 */
package biz.torsano.clipboard.ui.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SafeUnlockDialogSingletons {
    /**
     * Receives the RowScope scope supplied by the slot it fills and ignores it; the label is always the
     * fixed text.
     */
    val unlockButtonLambda: @Composable (RowScope) -> Unit = @Composable { renderUnlockButton(it) }

    /**
     * Like the unlock lambda, this discards its RowScope receiver argument.
     */
    val cancelButtonLambda: @Composable (RowScope) -> Unit = @Composable { renderCancelButton(it) }

    /**
     * Title and label slots take no scope, so these lambdas have no parameter.
     */
    val unlockSafeTitleLambda: @Composable () -> Unit = @Composable { renderUnlockSafeTitle() }

    val masterPasswordLambda: @Composable () -> Unit = @Composable { renderMasterPasswordLabel() }

    @Composable
    private fun renderUnlockButton(scope: RowScope) {
        Text(text = "Unlock")
    }

    @Composable
    private fun renderCancelButton(scope: RowScope) {
        Text(text = "Cancel")
    }

    @Composable
    private fun renderUnlockSafeTitle() {
        Text(text = "Unlock Safe")
    }

    @Composable
    private fun renderMasterPasswordLabel() {
        Text(text = "Master Password")
    }
}
