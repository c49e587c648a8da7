package biz.torsano.clipboard

import androidx.compose.ui.input.key.KeyEvent

/**
 * Returning false lets every key event pass through to other handlers.
 */
internal object AppKtFilter1 : (KeyEvent) -> Boolean {
    // Key events are never consumed
    override fun invoke(it: KeyEvent): Boolean {
        return false
    }
}
