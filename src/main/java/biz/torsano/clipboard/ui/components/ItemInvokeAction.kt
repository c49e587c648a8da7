/*
 * Binds a room and index up front so a no-argument callback can later pass both on.
 */
package biz.torsano.clipboard.ui.components

import biz.torsano.clipboard.domain.model.Room

internal class ItemInvokeAction(
    val action: (Room, Int) -> Unit,
    val room: Room,
    val index: Int
) : () -> Unit {

    override fun invoke() {
        action.invoke(room, index)
    }
}
