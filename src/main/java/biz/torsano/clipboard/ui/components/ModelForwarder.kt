/*
 * Wraps a SafeItem callback in a named class; invoking it simply calls the wrapped action.
 */
package biz.torsano.clipboard.ui.components

import biz.torsano.clipboard.domain.model.SafeItem

internal class ModelForwarder(val action: (SafeItem) -> Unit) : (SafeItem) -> Unit {
    override fun invoke(item: SafeItem) = action(item)
}
