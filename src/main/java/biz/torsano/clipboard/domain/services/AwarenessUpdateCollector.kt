package biz.torsano.clipboard.domain.services

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that sends an awareness update for each emitted position.
 */
internal class AwarenessUpdateCollector(private val service: CollaborationService) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        sendAwarenessUpdate(value)
    }
    
    private suspend fun sendAwarenessUpdate(position: Int) {
        try {
            // Returns quietly while disconnected, so updates emitted offline are dropped, not
            // queued.
            if (!service.isConnected()) {
                return
            }
            
            // The emitted position is not passed on; the payload comes solely from the
            // presence's encodeLocalState().
            val positionBase64 = service.presence.encodeLocalState()
            
            if (!positionBase64.isNullOrEmpty()) {
                service.sendPresence(positionBase64)
            }
        } catch (e: Exception) {
            service.logger.warn("Error sending awareness update: ${e.message}")
        }
    }
}
