/*
 * Implements ClipboardRepository by handing each call unchanged to ClipboardLocalSource. Paging,
 * duplicate handling, trimming and the Boolean results therefore all come from the local source.
 */
package biz.torsano.clipboard.data.repository

import biz.torsano.clipboard.data.local.repository.ClipboardLocalSource
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.repository.ClipboardRepository
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow

class ClipboardRepositoryImpl(
    private val localSource: ClipboardLocalSource
) : ClipboardRepository {

    /**
     * page is zero-based and passed through as given.
     */
    override suspend fun loadPage(page: Int, pageSize: Int): List<ClipboardItem> =
        localSource.getItemsPage(page, pageSize)

    override suspend fun search(query: String, deep: Boolean, page: Int, pageSize: Int): List<ClipboardItem> =
        localSource.searchItems(query, deep, page, pageSize)

    /**
     * When the content is already stored, this returns the existing row with a refreshed timestamp
     * rather than a new item.
     */
    override suspend fun insert(item: ClipboardItem): ClipboardItem =
        localSource.saveItem(item)

    override suspend fun delete(id: Long): Boolean =
        localSource.deleteItem(id)

    /**
     * Calling it twice on the same id reverts the first call.
     */
    override suspend fun togglePin(id: Long): Boolean =
        localSource.togglePin(id)

    /**
     * Only the item's timestamp moves to now; nothing else about the row changes.
     */
    override suspend fun touch(id: Long): Boolean =
        localSource.touchItem(id)

    /**
     * Emits only the first 100 rows that the local source's getAllItems query returns.
     */
    override fun observeAll(): Flow<List<ClipboardItem>> =
        localSource.observeItems()

    override suspend fun loadBetween(start: ZonedDateTime, end: ZonedDateTime): List<ClipboardItem> =
        localSource.getItemsBetween(start, end)
}
