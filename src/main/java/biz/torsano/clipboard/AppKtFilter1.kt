package biz.torsano.clipboard

import androidx.compose.d.j.a.c

/**
 * Returning false lets every key event pass through to other handlers.
 */
internal object AppKtFilter1 : (c) -> Boolean {
    // Key events are never consumed
    override fun invoke(it: c): Boolean {
        return false
    }
}
