/*
 * Wraps a Safe callback so invoke passes each Safe straight to the stored action.
 */
package biz.torsano.clipboard.ui.components

import biz.torsano.clipboard.domain.model.Safe

internal class MessageForwarder(val action: (Safe) -> Unit) : (Safe) -> Unit {
    override fun invoke(message: Safe) = action(message)
}
