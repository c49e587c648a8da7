/*
 * Turns a boolean connected signal into the owner's connection state and starts reconnecting when
 * the link drops.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(private val owner: CollaborationService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A true value only promotes CONNECTING or DISCONNECTED, so a SYNCING state is not cut
        // short.
        if (value) {
            val current = owner.mutableConnectionState.value
            if (current == ConnectionState.CONNECTING || current == ConnectionState.DISCONNECTED) {
                owner.setConnectionState(ConnectionState.CONNECTED)
            }
        } else {
            owner.setConnectionState(ConnectionState.DISCONNECTED)
            owner.lastDisconnectTime = System.currentTimeMillis()
            // Reconnect starts only for a room with collaboration enabled; a null room skips it.
            if (owner.room?.isCollaborationEnabled == true) {
                owner.startReconnect()
            }
        }
    }
}
