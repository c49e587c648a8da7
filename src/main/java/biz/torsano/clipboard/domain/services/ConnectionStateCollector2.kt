package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for connection state changes.
 */
private class ConnectionStateCollector2(private val owner: CollaborationManager) : FlowCollector<ConnectionState> {
    private suspend fun handleConnectionState(connectionState: ConnectionState) {
        val item = owner.currentItem
        // Only a transition reported as CONNECTED triggers a flush, and only when the current item
        // reports pending updates.
        if (connectionState == ConnectionState.CONNECTED && item != null && item.hasPendingUpdates()) {
            // Flush any pending updates
            owner.logger.debug("Connection established, syncing pending updates for item ${item.id}")
            // Other connection states are ignored here, so pending updates wait for the next
            // CONNECTED emission.
            owner.networkClient.syncPendingUpdates()
        }
    }

    override suspend fun emit(value: ConnectionState) { handleConnectionState(value) }
}
