/*
 * Keeps the clipboard history in a SQLDelight database and converts rows to and from ClipboardItem
 * through the mapper. Reads page with limit and offset, where the offset is page * pageSize.
 * saveItem first looks for stored content with the same key. On a match it only refreshes that
 * row's timestamp. Otherwise it writes the item row and its format rows together, then trims the
 * unpinned items down to the cap. deleteItem, touchItem and togglePin return true whatever the
 * query did.
 */
package biz.torsano.clipboard.data.local.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.data.mapper.ClipboardItemMapper
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.services.ScopedService
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Local clipboard store; maxUnpinned gives the cap on unpinned items kept (read at each trim, so it
 * follows the history limit setting), pinned items are not counted.
 */
class ClipboardLocalSource(
    private val database: ClipboardDatabase,
    internal val mapper: ClipboardItemMapper,
    private val maxUnpinned: () -> Int = { 1000 }
) {

    // Pages start at zero: page 2 with pageSize 20 reads limit 20 at offset 40.
    suspend fun getItemsPage(page: Int, pageSize: Int): List<ClipboardItem> =
        database.clipboardDatabaseQueries
            .getAllItems(pageSize.toLong(), (page * pageSize).toLong())
            .executeAsList()
            .map(mapper::toDomain)

    suspend fun getItemById(id: Long): ClipboardItem? =
        database.clipboardDatabaseQueries
            .getItemById(id)
            .executeAsOneOrNull()
            ?.let(mapper::toDomain)

    suspend fun searchItems(query: String, deepSearch: Boolean, page: Int, pageSize: Int): List<ClipboardItem> {
        val queries = database.clipboardDatabaseQueries
        val limit = pageSize.toLong()
        val offset = (page * pageSize).toLong()
        // Both queries take the same query text, limit and offset; deepSearch only chooses which
        // query runs.
        val rows = if (deepSearch) {
            queries.deepSearchItems(query, limit, offset).executeAsList()
        } else {
            queries.searchItems(query, limit, offset).executeAsList()
        }
        return rows.map(mapper::toDomain)
    }

    suspend fun saveItem(item: ClipboardItem): ClipboardItem {
        // getContentKey() is matched against stored hashes; the result is the id of the matching
        // row, or null if none matches.
        val existingId = database.clipboardDatabaseQueries
            .findDuplicateByHash(item.getContentKey())
            .executeAsOneOrNull()
        if (existingId != null) {
            // Same content is already stored: only refresh its timestamp
            database.clipboardDatabaseQueries.updateItemTimestamp(
                ZonedDateTime.now().toString(),
                existingId
            )
            // Re-reads the row so the caller gets the stored item with its new timestamp; the
            // other fields of the incoming item are not written. It falls back to the given item
            // if the row cannot be read.
            return getItemById(existingId) ?: item
        }

        var newId = -1L
        // itemId is reset before mapping so no caller id reaches the entity; insertItem takes no
        // id column.
        val entity = mapper.toEntity(item.copy(itemId = -1))
        // Item row and its format rows are written in one transaction
        database.clipboardDatabaseQueries.transaction {
            database.clipboardDatabaseQueries.insertItem(
                entity.contentType,
                entity.displayText,
                entity.searchable,
                entity.isPinned,
                entity.createdAt,
                entity.sourceApp,
                entity.appIcon,
                entity.windowTitle,
                entity.contentHash,
                entity.bgColor,
                entity.plainText,
                entity.availableFormats,
                entity.filePaths,
                entity.thumbnail
            )
            // Read inside the same transaction right after the insert, so it gives this row's id,
            // which the format rows below reference.
            newId = database.clipboardDatabaseQueries.lastInsertRowId().executeAsOne()

            // One format row per entry in formatData.data, keyed by uti; an empty map writes none.
            for ((uti, value) in item.formatData.data) {
                database.clipboardDatabaseQueries.insertFormat(newId, uti, value)
            }
        }

        // Runs after the insert so the new item counts toward the cap; the duplicate path above
        // skips it.
        trimOldItems()

        // The caller's item with the assigned id is returned, not a re-read of the row.
        return item.copy(itemId = newId)
    }



    suspend fun deleteItem(id: Long): Boolean {
        database.clipboardDatabaseQueries.deleteItem(id)
        return true
    }

    suspend fun touchItem(id: Long): Boolean {
        database.clipboardDatabaseQueries.updateItemTimestamp(ZonedDateTime.now().toString(), id)
        return true
    }

    suspend fun togglePin(id: Long): Boolean {
        database.clipboardDatabaseQueries.togglePinStatus(id)
        return true
    }

    // Example: with a cap of 1000 and 1003 unpinned rows, deleteOldestItems(3) runs; at or below
    // the cap nothing is deleted. maxUnpinned() is evaluated on each call, so a changed limit
    // applies at the next trim.
    suspend fun trimOldItems() {
        val count = database.clipboardDatabaseQueries.countUnpinnedItems().executeAsOne().toInt()
        if (count > maxUnpinned()) {
            val toDelete = count - maxUnpinned()
            database.clipboardDatabaseQueries.deleteOldestItems(toDelete.toLong())
        }
    }

    // Emits again each time SQLDelight notifies this query. Mapping runs on
    // ScopedService.ioDispatcher, and only the first 100 rows of getAllItems are ever emitted.
    fun observeItems(): Flow<List<ClipboardItem>> =
        database.clipboardDatabaseQueries.getAllItems(100, 0)
            .asFlow()
            .mapToList(ScopedService.ioDispatcher)
            .map { list -> list.map { mapper.toDomain(it) } }

    // Bounds are passed as ZonedDateTime.toString() text, the same form touchItem writes for
    // timestamps.
    suspend fun getItemsBetween(start: ZonedDateTime, end: ZonedDateTime): List<ClipboardItem> =
        database.clipboardDatabaseQueries.getItemsBetweenDates(start.toString(), end.toString())
            .executeAsList()
            .map(mapper::toDomain)
}
