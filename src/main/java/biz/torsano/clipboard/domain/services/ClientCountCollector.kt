/*
 * Keeps the owner's participant count in step with the collected remote-cursor map, so an empty
 * map gives a count of 1, this client alone.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.RemoteCursor
import kotlinx.coroutines.flow.FlowCollector

internal class ClientCountCollector(private val owner: CollaborationService) : FlowCollector<Map<String, RemoteCursor>> {
    override suspend fun emit(value: Map<String, RemoteCursor>) {
        // Remote cursors plus this client
        owner.mutableParticipantCount.value = value.size + 1
    }
}
