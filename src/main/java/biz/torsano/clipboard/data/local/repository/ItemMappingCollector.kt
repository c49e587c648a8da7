/*
 * Maps each emitted list of database rows to ClipboardItem objects with the source's mapper,
 * keeping their order, then forwards the whole list downstream; an empty list is forwarded as
 * empty.
 */
package biz.torsano.clipboard.data.local.repository

import biz.torsano.clipboard.data.local.db.ClipboardItems
import biz.torsano.clipboard.domain.model.ClipboardItem
import kotlinx.coroutines.flow.FlowCollector

internal class ItemMappingCollector(
    private val downstream: FlowCollector<List<ClipboardItem>>,
    private val mapper: ClipboardLocalSource,
) : FlowCollector<List<ClipboardItems>> {
    override suspend fun emit(value: List<ClipboardItems>) {
        val mapped = value.map { mapper.mapper.toDomain(it) }
        downstream.emit(mapped)
    }
}
