/*
 * Wraps a flow of database row lists so collectors receive ClipboardItem lists; each collect call
 * starts a new upstream collection and routes every emission through an ItemMappingCollector.
 */
package biz.torsano.clipboard.data.local.repository

import biz.torsano.clipboard.data.local.db.ClipboardItems
import biz.torsano.clipboard.domain.model.ClipboardItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedListFlow(
    private val upstream: Flow<List<ClipboardItems>>,
    private val mapper: ClipboardLocalSource,
) : Flow<List<ClipboardItem>> {
    override suspend fun collect(collector: FlowCollector<List<ClipboardItem>>) {
        upstream.collect(ItemMappingCollector(collector, mapper))
    }
}
