/*
 * Presents a flow of scratch pad row lists as a Flow<List<Room>>; each collect call subscribes
 * upstream again and passes every emission through ScratchPadItemCollector for mapping.
 */
package biz.torsano.clipboard.data.local.repository

import biz.torsano.clipboard.data.local.db.ScratchPadItems
import biz.torsano.clipboard.domain.model.Room
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ScratchPadItemsFlow(
    private val upstream: Flow<List<ScratchPadItems>>,
    private val repository: ScratchPadLocalSource,
) : Flow<List<Room>> {
    override suspend fun collect(collector: FlowCollector<List<Room>>) {
        upstream.collect(ScratchPadItemCollector(collector, repository))
    }
}
