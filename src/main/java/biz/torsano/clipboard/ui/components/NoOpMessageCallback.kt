/*
 * Shared callback for Safe values that ignores its argument and does nothing.
 */
package biz.torsano.clipboard.ui.components

import biz.torsano.clipboard.domain.model.Safe

internal object NoOpMessageCallback : (Safe) -> Unit {
    override fun invoke(state: Safe) = Unit
}
