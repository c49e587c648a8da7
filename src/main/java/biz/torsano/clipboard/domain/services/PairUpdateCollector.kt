package biz.torsano.clipboard.domain.services

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for edit token updates.
 */
private class PairUpdateCollector(private val owner: CollaborationManager) : FlowCollector<Pair<String?, Boolean?>> {
    private suspend fun handlePair(pair: Pair<String?, Boolean?>) { 
        val (token, hasEditToken) = pair
        // Connects only when a token is present and the flag is exactly true; a null flag counts
        // as false.
        if (token != null && hasEditToken == true) {
            val item = owner.currentItem
            // With no current item, the update is ignored and nothing connects.
            if (item != null) {
                owner.networkClient.connect(item)
            }
        }
    }

    override suspend fun emit(value: Pair<String?, Boolean?>) { handlePair(value) }
}
