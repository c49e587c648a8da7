/*
 * Shows a brief syncing state when a sync starts and then returns to connected, but only while the
 * owner still reports a connection.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.ConnectionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class SyncStateCollector(private val owner: CollaborationService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            owner.setConnectionState(ConnectionState.SYNCING)
            // Keep the syncing state visible briefly before returning to connected
            delay(500L)
            // Rechecked after the delay because the link may have dropped meanwhile; emit stays
            // suspended for those 500 ms.
            if (owner.isConnected()) {
                owner.setConnectionState(ConnectionState.CONNECTED)
            }
            return
        }
        // A false value restores CONNECTED only when connected, leaving DISCONNECTED as it is.
        if (owner.isConnected()) {
            owner.setConnectionState(ConnectionState.CONNECTED)
        }
    }
}
