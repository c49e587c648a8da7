/*
 * Fixes an index up front and pairs it with whatever room the caller supplies later.
 */
package biz.torsano.clipboard.ui.components

import biz.torsano.clipboard.domain.model.Room

internal class ItemAcceptAction(
    val action: (Room, Int) -> Unit,
    val index: Int
) : (Room) -> Unit {

    override fun invoke(room: Room) {
        action.invoke(room, index)
    }
}
