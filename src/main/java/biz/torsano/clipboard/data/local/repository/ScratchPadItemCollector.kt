/*
 * Converts each emitted list of scratch pad rows into Room objects through the source's
 * serializer, keeping their order, and emits the mapped list downstream, so an empty row list
 * emits an empty room list.
 */
package biz.torsano.clipboard.data.local.repository

import biz.torsano.clipboard.data.local.db.ScratchPadItems
import biz.torsano.clipboard.domain.model.Room
import kotlinx.coroutines.flow.FlowCollector

internal class ScratchPadItemCollector(
    private val downstream: FlowCollector<List<Room>>,
    private val repository: ScratchPadLocalSource,
) : FlowCollector<List<ScratchPadItems>> {
    override suspend fun emit(value: List<ScratchPadItems>) {
        val mapped = value.map { repository.serializer.toDomain(it) }
        downstream.emit(mapped)
    }
}
