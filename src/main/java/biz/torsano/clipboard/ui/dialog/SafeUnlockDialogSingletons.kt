package biz.torsano.clipboard.ui.dialog

import androidx.compose.b.d.av
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds each composable lambda in a single object-level value, so callers pass the same instance
 * on every recomposition instead of allocating a new one.
 */
object SafeUnlockDialogSingletons {
    /**
     * Receives the av scope supplied by the slot it fills and ignores it; the label is always the
     * fixed text.
     */
    val unlockButtonLambda: @Composable (av) -> Unit = @Composable { renderUnlockButton(it) }

    val cancelButtonLambda: @Composable (av) -> Unit = @Composable { renderCancelButton(it) }

    val unlockSafeTitleLambda: @Composable () -> Unit = @Composable { renderUnlockSafeTitle() }

    val masterPasswordLambda: @Composable () -> Unit = @Composable { renderMasterPasswordLabel() }

    @Composable
    private fun renderUnlockButton(scope: av) {
        Text(text = "Unlock")
    }

    @Composable
    private fun renderCancelButton(scope: av) {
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
