package biz.torsano.clipboard.domain.services

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards every emitted title to the manager, with no duplicate filtering.
 */
internal class TitleCollector(private val manager: CollaborationManager) : FlowCollector<String> {
        override suspend fun emit(value: String) {
            manager.onTitleChanged(value)
        }
    }
