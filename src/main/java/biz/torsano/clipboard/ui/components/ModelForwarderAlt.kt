/*
 * Like ModelForwarder, a named wrapper whose invoke passes each SafeItem straight to the action.
 */
package biz.torsano.clipboard.ui.components

import biz.torsano.clipboard.domain.model.SafeItem

internal class ModelForwarderAlt(val action: (SafeItem) -> Unit) : (SafeItem) -> Unit {
    override fun invoke(item: SafeItem) = action(item)
}
