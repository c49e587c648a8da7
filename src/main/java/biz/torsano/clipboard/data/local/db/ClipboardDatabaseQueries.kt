/*
 * Reads and writes a clipboard history kept in two SQLite tables through SQLDelight:
 * ClipboardItems holds one row per captured entry, and ClipboardFormats holds named binary
 * payloads per item. Each read method returns a lazy Query whose private inner class binds its
 * parameters and runs the SQL only when executed, handing each cursor row to a mapper. Each write
 * runs its statement through the shared driver and then calls notifyQueries with the table names
 * it touched. Live queries registered as listeners on those tables are then told to re-run. A new
 * item is stored with insertItem, its id is read back with lastInsertRowId, and its payloads are
 * then added with insertFormat under that id.
 */
package biz.torsano.clipboard.data.local.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support from TransacterImpl, so callers can group inserts, such as an item
 * and its formats, in one transaction. Inside a transaction, SQLDelight holds back the
 * notifyQueries calls until commit.
 */
class ClipboardDatabaseQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * The cursor positions 0 to 14 must match the column order of the SELECT in GetAllItemsQuery,
     * not the order of insertItem's parameters. Columns read with !! throw if SQLite returns NULL
     * for them. isPinned, appIcon, windowTitle, contentHash, bgColor, thumbnail and filePaths are
     * passed on as nullable.
     */
    public fun <T : Any> getAllItems(
        limit: Long,
        offset: Long,
        mapper: (
            id: Long,
            contentType: String,
            searchable: String,
            displayText: String,
            plainText: String,
            isPinned: Long?,
            createdAt: String,
            sourceApp: String,
            appIcon: ByteArray?,
            windowTitle: String?,
            contentHash: String?,
            bgColor: Long?,
            availableFormats: String,
            thumbnail: ByteArray?,
            filePaths: String?,
        ) -> T,
    ): Query<T> = GetAllItemsQuery(limit, offset) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4)!!,
            cursor.getLong(5),
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getBytes(8),
            cursor.getString(9),
            cursor.getString(10),
            cursor.getLong(11),
            cursor.getString(12)!!,
            cursor.getBytes(13),
            cursor.getString(14)
        )
    }

    /**
     * For example, limit 20 and offset 40 give the third page of 20 rows. Each page is in the
     * order pinned first, then newest first.
     */
    public fun getAllItems(limit: Long, offset: Long): Query<ClipboardItems> = getAllItems(limit, offset) { id, contentType, searchable, displayText, plainText, isPinned, createdAt, sourceApp, appIcon, windowTitle, contentHash, bgColor, availableFormats, thumbnail, filePaths ->
      ClipboardItems(id, contentType, searchable, displayText, plainText, isPinned, createdAt, sourceApp, appIcon, windowTitle, contentHash, bgColor, availableFormats, thumbnail, filePaths)
    }

    /**
     * Shares the same fifteen-column layout as getAllItems. If no row has the id, the query yields
     * no rows.
     */
    public fun <T : Any> getItemById(id: Long, mapper: (
        id: Long,
        contentType: String,
        searchable: String,
        displayText: String,
        plainText: String,
        isPinned: Long?,
        createdAt: String,
        sourceApp: String,
        appIcon: ByteArray?,
        windowTitle: String?,
        contentHash: String?,
        bgColor: Long?,
        availableFormats: String,
        thumbnail: ByteArray?,
        filePaths: String?,
    ) -> T): Query<T> = GetItemByIdQuery(id) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4)!!,
            cursor.getLong(5),
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getBytes(8),
            cursor.getString(9),
            cursor.getString(10),
            cursor.getLong(11),
            cursor.getString(12)!!,
            cursor.getBytes(13),
            cursor.getString(14)
        )
    }

    /**
     * The lambda names its first parameter id_ because the name id is already taken by the
     * function's own parameter.
     */
    public fun getItemById(id: Long): Query<ClipboardItems> = getItemById(id) { id_, contentType, searchable, displayText, plainText, isPinned, createdAt, sourceApp, appIcon, windowTitle, contentHash, bgColor, availableFormats, thumbnail, filePaths ->
      ClipboardItems(id_, contentType, searchable, displayText, plainText, isPinned, createdAt, sourceApp, appIcon, windowTitle, contentHash, bgColor, availableFormats, thumbnail, filePaths)
    }

    /**
     * Both columns are asserted non-null, so a stored format must always have a name and data.
     */
    public fun <T : Any> getFormatsForItem(itemId: Long, mapper: (formatName: String, formatData: ByteArray) -> T): Query<T> = GetFormatsForItemQuery(itemId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getBytes(1)!!
        )
    }

    public fun getFormatsForItem(itemId: Long): Query<GetFormatsForItem> = getFormatsForItem(itemId) { formatName, formatData ->
      GetFormatsForItem(formatName, formatData)
    }

    /**
     * Has a single column, so there is no mapper overload and each row maps straight to its format
     * name.
     */
    public fun getFormatNamesForItem(itemId: Long): Query<String> = GetFormatNamesForItemQuery(itemId) { cursor ->
        cursor.getString(0)!!
    }

    /**
     * Matches term as a substring of the searchable column and keeps the same pinned-first,
     * newest-first paging as getAllItems.
     */
    public fun <T : Any> searchItems(
        term: String,
        limit: Long,
        offset: Long,
        mapper: (
            id: Long,
            contentType: String,
            searchable: String,
            displayText: String,
            plainText: String,
            isPinned: Long?,
            createdAt: String,
            sourceApp: String,
            appIcon: ByteArray?,
            windowTitle: String?,
            contentHash: String?,
            bgColor: Long?,
            availableFormats: String,
            thumbnail: ByteArray?,
            filePaths: String?,
        ) -> T,
    ): Query<T> = SearchItemsQuery(term, limit, offset) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4)!!,
            cursor.getLong(5),
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getBytes(8),
            cursor.getString(9),
            cursor.getString(10),
            cursor.getLong(11),
            cursor.getString(12)!!,
            cursor.getBytes(13),
            cursor.getString(14)
        )
    }

    public fun searchItems(
        term: String,
        limit: Long,
        offset: Long,
    ): Query<ClipboardItems> = searchItems(term, limit, offset) { id, contentType, searchable, displayText, plainText, isPinned, createdAt, sourceApp, appIcon, windowTitle, contentHash, bgColor, availableFormats, thumbnail, filePaths ->
      ClipboardItems(id, contentType, searchable, displayText, plainText, isPinned, createdAt, sourceApp, appIcon, windowTitle, contentHash, bgColor, availableFormats, thumbnail, filePaths)
    }

    /**
     * Identical to searchItems except that SearchItemsQuery's counterpart matches the term against
     * plainText instead of searchable.
     */
    public fun <T : Any> deepSearchItems(
        term: String,
        limit: Long,
        offset: Long,
        mapper: (
            id: Long,
            contentType: String,
            searchable: String,
            displayText: String,
            plainText: String,
            isPinned: Long?,
            createdAt: String,
            sourceApp: String,
            appIcon: ByteArray?,
            windowTitle: String?,
            contentHash: String?,
            bgColor: Long?,
            availableFormats: String,
            thumbnail: ByteArray?,
            filePaths: String?,
        ) -> T,
    ): Query<T> = DeepSearchItemsQuery(term, limit, offset) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4)!!,
            cursor.getLong(5),
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getBytes(8),
            cursor.getString(9),
            cursor.getString(10),
            cursor.getLong(11),
            cursor.getString(12)!!,
            cursor.getBytes(13),
            cursor.getString(14)
        )
    }

    public fun deepSearchItems(
        term: String,
        limit: Long,
        offset: Long,
    ): Query<ClipboardItems> = deepSearchItems(term, limit, offset) { id, contentType, searchable, displayText, plainText, isPinned, createdAt, sourceApp, appIcon, windowTitle, contentHash, bgColor, availableFormats, thumbnail, filePaths ->
      ClipboardItems(id, contentType, searchable, displayText, plainText, isPinned, createdAt, sourceApp, appIcon, windowTitle, contentHash, bgColor, availableFormats, thumbnail, filePaths)
    }

    /**
     * Yields the id of at most one row whose contentHash equals hash. A null hash matches a row
     * whose contentHash is NULL. An empty result means no duplicate is stored.
     */
    public fun findDuplicateByHash(hash: String?): Query<Long> = FindDuplicateByHashQuery(hash) { cursor ->
        cursor.getLong(0)!!
    }

    /**
     * Uses SQLDelight's Query factory with the table list ClipboardItems, so an observed count
     * re-runs after any write that notifies that table. It always returns exactly one row.
     */
    public fun countItems(): Query<Long> = Query(-1_941_877_142, arrayOf("ClipboardItems"), driver, "ClipboardDatabase.sq", "countItems", "SELECT COUNT(*) FROM ClipboardItems") { cursor ->
      cursor.getLong(0)!!
    }

    /**
     * Counts only rows whose isPinned equals 0, so a NULL isPinned is counted neither here nor as
     * pinned.
     */
    public fun countUnpinnedItems(): Query<Long> = Query(-651_055_303, arrayOf("ClipboardItems"), driver, "ClipboardDatabase.sq", "countUnpinnedItems", "SELECT COUNT(*) FROM ClipboardItems WHERE isPinned = 0") { cursor ->
      cursor.getLong(0)!!
    }

    /**
     * Is an ExecutableQuery with no table list, so it cannot be observed. SQLite's
     * last_insert_rowid() reports the most recent insert on the current connection, so it is read
     * right after insertItem, for example inside one transaction, to get the id that insertFormat
     * needs.
     */
    public fun lastInsertRowId(): ExecutableQuery<Long> = Query(-1_445_636_595, driver, "ClipboardDatabase.sq", "lastInsertRowId", "SELECT last_insert_rowid()") { cursor ->
      cursor.getLong(0)!!
    }

    /**
     * Compares createdAt as text and includes both bounds. For example, with startDate
     * "2024-01-01" and endDate "2024-01-31", an item created on "2024-01-31 10:00" is left out
     * because that string sorts after the bound. There is no LIMIT, so the whole range is
     * returned.
     */
    public fun <T : Any> getItemsBetweenDates(
        startDate: String,
        endDate: String,
        mapper: (
            id: Long,
            contentType: String,
            searchable: String,
            displayText: String,
            plainText: String,
            isPinned: Long?,
            createdAt: String,
            sourceApp: String,
            appIcon: ByteArray?,
            windowTitle: String?,
            contentHash: String?,
            bgColor: Long?,
            availableFormats: String,
            thumbnail: ByteArray?,
            filePaths: String?,
        ) -> T,
    ): Query<T> = GetItemsBetweenDatesQuery(startDate, endDate) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4)!!,
            cursor.getLong(5),
            cursor.getString(6)!!,
            cursor.getString(7)!!,
            cursor.getBytes(8),
            cursor.getString(9),
            cursor.getString(10),
            cursor.getLong(11),
            cursor.getString(12)!!,
            cursor.getBytes(13),
            cursor.getString(14)
        )
    }

    public fun getItemsBetweenDates(startDate: String, endDate: String): Query<ClipboardItems> = getItemsBetweenDates(startDate, endDate) { id, contentType, searchable, displayText, plainText, isPinned, createdAt, sourceApp, appIcon, windowTitle, contentHash, bgColor, availableFormats, thumbnail, filePaths ->
      ClipboardItems(id, contentType, searchable, displayText, plainText, isPinned, createdAt, sourceApp, appIcon, windowTitle, contentHash, bgColor, availableFormats, thumbnail, filePaths)
    }

    /**
     * The parameter order follows the INSERT column list: displayText comes before searchable, and
     * filePaths comes before thumbnail. It does not follow the order the read mappers receive.
     */
    public fun insertItem(
        contentType: String,
        displayText: String,
        searchable: String,
        isPinned: Long?,
        createdAt: String,
        sourceApp: String,
        appIcon: ByteArray?,
        windowTitle: String?,
        contentHash: String?,
        bgColor: Long?,
        plainText: String,
        availableFormats: String,
        filePaths: String?,
        thumbnail: ByteArray?,
    ) {
        // The number is the statement's key for the driver's prepared-statement cache, and 14 is
        // the count of placeholders that must be bound.
        driver.execute(79_430_629, """
            |INSERT INTO ClipboardItems(
            |    contentType, displayText, searchable, isPinned, createdAt, sourceApp,
            |    appIcon, windowTitle, contentHash, bgColor, plainText, availableFormats, filePaths, thumbnail
            |) VALUES (
            |    ?, ?,
            |    ?, ?, ?, ?,
            |    ?, ?, ?, ?, ?,
            |    ?, ?, ?
            |)
            """.trimMargin(), 14) {
            // Bind indices are zero-based positions of the ? placeholders in the INSERT column
            // list above.
            bindString(0, contentType)
            bindString(1, displayText)
            bindString(2, searchable)
            // Passing null to bindLong, bindString or bindBytes stores SQL NULL in that column.
            bindLong(3, isPinned)
            bindString(4, createdAt)
            bindString(5, sourceApp)
            bindBytes(6, appIcon)
            bindString(7, windowTitle)
            bindString(8, contentHash)
            bindLong(9, bgColor)
            bindString(10, plainText)
            bindString(11, availableFormats)
            bindString(12, filePaths)
            bindBytes(13, thumbnail)
        }
        // Wakes listeners on ClipboardItems, such as live getAllItems or countItems queries, so
        // they re-read and see the new row.
        notifyQueries(79_430_629) { emit ->
            emit("ClipboardItems")
        }
    }

    /**
     * itemId is the id of a ClipboardItems row, usually the value of lastInsertRowId taken just
     * after insertItem. An item can receive several formats, one row each.
     */
    public fun insertFormat(
        itemId: Long,
        formatName: String,
        formatData: ByteArray,
    ) {
        driver.execute(-1_066_691_511, """
            |INSERT INTO ClipboardFormats(itemId, formatName, formatData)
            |VALUES (?, ?, ?)
            """.trimMargin(), 3) {
            bindLong(0, itemId)
            bindString(1, formatName)
            bindBytes(2, formatData)
        }
        // Only ClipboardFormats listeners, such as getFormatsForItem queries, are notified,
        // because ClipboardItems is untouched.
        notifyQueries(-1_066_691_511) { emit ->
            emit("ClipboardFormats")
        }
    }

    /**
     * Replacing createdAt changes where the item falls in every createdAt-ordered query, so a
     * re-used entry can be moved back to the top of the newest-first lists.
     */
    public fun updateItemTimestamp(createdAt: String, id: Long) {
        driver.execute(-803_095_903, """UPDATE ClipboardItems SET createdAt = ? WHERE id = ?""", 2) {
            bindString(0, createdAt)
            bindLong(1, id)
        }
        notifyQueries(-803_095_903) { emit ->
            emit("ClipboardItems")
        }
    }

    public fun deleteItem(id: Long) {
        driver.execute(877_854_167, """DELETE FROM ClipboardItems WHERE id = ?""", 1) {
            bindLong(0, id)
        }
        // Listeners on both tables are notified, so format queries re-run along with item queries
        // after an item is removed.
        notifyQueries(877_854_167) { emit ->
            emit("ClipboardFormats")
            emit("ClipboardItems")
        }
    }

    public fun togglePinStatus(id: Long) {
        // The CASE maps 0 to 1 and any other value to 0. A NULL isPinned fails the test isPinned =
        // 0, so it becomes 0, and a value such as 2 also becomes 0.
        driver.execute(1_433_459_226, """UPDATE ClipboardItems SET isPinned = CASE WHEN isPinned = 0 THEN 1 ELSE 0 END WHERE id = ?""", 1) {
            bindLong(0, id)
        }
        notifyQueries(1_433_459_226) { emit ->
            emit("ClipboardItems")
        }
    }

    /**
     * Trims history by removing up to limit unpinned rows with the oldest createdAt text. For
     * example, with 5 and only 3 unpinned rows, those 3 are deleted. In SQLite, a negative limit
     * means no bound, so every unpinned row is removed.
     */
    public fun deleteOldestItems(limit: Long) {
        // The subquery selects the ids first, because the outer DELETE has no ORDER BY or LIMIT of
        // its own. Pinned rows and rows with a NULL isPinned are never chosen.
        driver.execute(138_387_901, """
            |DELETE FROM ClipboardItems
            |WHERE id IN (
            |    SELECT id FROM ClipboardItems
            |    WHERE isPinned = 0
            |    ORDER BY createdAt ASC
            |    LIMIT ?
            |)
            """.trimMargin(), 1) {
            bindLong(0, limit)
        }
        // ClipboardFormats is notified as well as ClipboardItems, so format queries re-run after
        // the bulk delete.
        notifyQueries(138_387_901) { emit ->
            emit("ClipboardFormats")
            emit("ClipboardItems")
        }
    }

    /**
     * Compacts the database file. No rows change, so no listeners are notified. SQLite refuses
     * VACUUM inside an open transaction, so this must be called outside transaction blocks.
     */
    public fun vacuum() {
        driver.execute(1_176_765_102, """VACUUM""", 0)
    }

    /**
     * limit and offset are stored in the object and bound on every execute, so each re-run after a
     * notification pages the same window.
     */
    private inner class GetAllItemsQuery<out T : Any>(
        public val limit: Long,
        public val offset: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Registering on the table name is what lets notifyQueries("ClipboardItems") from any
         * write method reach this query's listeners.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("ClipboardItems", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("ClipboardItems", listener = listener)
        }

        /**
         * SQLite sorts NULL as the smallest value, so with isPinned DESC the rows with 1 come
         * first, then 0, then NULL. Ties are broken by createdAt text, newest first.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(2_146_701_500, """
        |SELECT ClipboardItems.id, ClipboardItems.contentType, ClipboardItems.searchable, ClipboardItems.displayText, ClipboardItems.plainText, ClipboardItems.isPinned, ClipboardItems.createdAt, ClipboardItems.sourceApp, ClipboardItems.appIcon, ClipboardItems.windowTitle, ClipboardItems.contentHash, ClipboardItems.bgColor, ClipboardItems.availableFormats, ClipboardItems.thumbnail, ClipboardItems.filePaths FROM ClipboardItems
        |ORDER BY isPinned DESC, createdAt DESC
        |LIMIT ? OFFSET ?
        """.trimMargin(), mapper, 2) {
            bindLong(0, limit)
            bindLong(1, offset)
        }

        /**
         * Gives a readable label naming the source file and query, for logs and debugging.
         */
        override fun toString(): String = "ClipboardDatabase.sq:getAllItems"
    }

    private inner class GetItemByIdQuery<out T : Any>(
        public val id: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("ClipboardItems", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("ClipboardItems", listener = listener)
        }

        /**
         * The column list matches the other full-row queries, so the same fifteen-position mapper
         * layout applies.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_545_748_386, """
        |SELECT ClipboardItems.id, ClipboardItems.contentType, ClipboardItems.searchable, ClipboardItems.displayText, ClipboardItems.plainText, ClipboardItems.isPinned, ClipboardItems.createdAt, ClipboardItems.sourceApp, ClipboardItems.appIcon, ClipboardItems.windowTitle, ClipboardItems.contentHash, ClipboardItems.bgColor, ClipboardItems.availableFormats, ClipboardItems.thumbnail, ClipboardItems.filePaths FROM ClipboardItems WHERE id = ?
        """.trimMargin(), mapper, 1) {
            bindLong(0, id)
        }

        override fun toString(): String = "ClipboardDatabase.sq:getItemById"
    }

    private inner class GetFormatsForItemQuery<out T : Any>(
        public val itemId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Listens on ClipboardFormats rather than ClipboardItems, so it re-runs after
         * insertFormat, deleteItem and deleteOldestItems but not after item-only updates.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("ClipboardFormats", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("ClipboardFormats", listener = listener)
        }

        /**
         * Rows come back in no stated order, because the statement has no ORDER BY.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_105_351_459, """SELECT formatName, formatData FROM ClipboardFormats WHERE itemId = ?""", mapper, 1) {
            bindLong(0, itemId)
        }

        override fun toString(): String = "ClipboardDatabase.sq:getFormatsForItem"
    }

    private inner class GetFormatNamesForItemQuery<out T : Any>(
        public val itemId: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("ClipboardFormats", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("ClipboardFormats", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_375_471_992, """SELECT formatName FROM ClipboardFormats WHERE itemId = ?""", mapper, 1) {
            bindLong(0, itemId)
        }

        override fun toString(): String = "ClipboardDatabase.sq:getFormatNamesForItem"
    }

    private inner class SearchItemsQuery<out T : Any>(
        public val term: String,
        public val limit: Long,
        public val offset: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("ClipboardItems", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("ClipboardItems", listener = listener)
        }

        /**
         * The term is wrapped in % on both sides, so it matches anywhere in searchable, and
         * SQLite's LIKE ignores ASCII case. Any % or _ inside the term also acts as a wildcard. An
         * empty term matches every row with a non-null searchable.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(2_026_263_455, """
        |SELECT ClipboardItems.id, ClipboardItems.contentType, ClipboardItems.searchable, ClipboardItems.displayText, ClipboardItems.plainText, ClipboardItems.isPinned, ClipboardItems.createdAt, ClipboardItems.sourceApp, ClipboardItems.appIcon, ClipboardItems.windowTitle, ClipboardItems.contentHash, ClipboardItems.bgColor, ClipboardItems.availableFormats, ClipboardItems.thumbnail, ClipboardItems.filePaths FROM ClipboardItems
        |WHERE searchable LIKE '%' || ? || '%'
        |ORDER BY isPinned DESC, createdAt DESC
        |LIMIT ? OFFSET ?
        """.trimMargin(), mapper, 3) {
            bindString(0, term)
            bindLong(1, limit)
            bindLong(2, offset)
        }

        override fun toString(): String = "ClipboardDatabase.sq:searchItems"
    }

    private inner class DeepSearchItemsQuery<out T : Any>(
        public val term: String,
        public val limit: Long,
        public val offset: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("ClipboardItems", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("ClipboardItems", listener = listener)
        }

        /**
         * Has the same shape as SearchItemsQuery but filters on plainText, so a match can be found
         * in text that searchable does not hold.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(503_662_483, """
        |SELECT ClipboardItems.id, ClipboardItems.contentType, ClipboardItems.searchable, ClipboardItems.displayText, ClipboardItems.plainText, ClipboardItems.isPinned, ClipboardItems.createdAt, ClipboardItems.sourceApp, ClipboardItems.appIcon, ClipboardItems.windowTitle, ClipboardItems.contentHash, ClipboardItems.bgColor, ClipboardItems.availableFormats, ClipboardItems.thumbnail, ClipboardItems.filePaths FROM ClipboardItems
        |WHERE plainText LIKE '%' || ? || '%'
        |ORDER BY isPinned DESC, createdAt DESC
        |LIMIT ? OFFSET ?
        """.trimMargin(), mapper, 3) {
            bindString(0, term)
            bindLong(1, limit)
            bindLong(2, offset)
        }

        override fun toString(): String = "ClipboardDatabase.sq:deepSearchItems"
    }

    private inner class FindDuplicateByHashQuery<out T : Any>(
        public val hash: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("ClipboardItems", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("ClipboardItems", listener = listener)
        }

        /**
         * The SQL text depends on whether hash is null, because "= NULL" never matches in SQL
         * while "IS NULL" does. Since the text varies, the identifier is null, so the driver does
         * not cache the statement under one key.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """SELECT id FROM ClipboardItems WHERE contentHash ${ if (hash == null) "IS" else "=" } ? LIMIT 1""", mapper, 1) {
            bindString(0, hash)
        }

        override fun toString(): String = "ClipboardDatabase.sq:findDuplicateByHash"
    }

    private inner class GetItemsBetweenDatesQuery<out T : Any>(
        public val startDate: String,
        public val endDate: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("ClipboardItems", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("ClipboardItems", listener = listener)
        }

        /**
         * The bounds are bound as strings, so the range works on text comparison of createdAt. The
         * results are newest first and carry no pinned ordering.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-418_421_312, """
        |SELECT ClipboardItems.id, ClipboardItems.contentType, ClipboardItems.searchable, ClipboardItems.displayText, ClipboardItems.plainText, ClipboardItems.isPinned, ClipboardItems.createdAt, ClipboardItems.sourceApp, ClipboardItems.appIcon, ClipboardItems.windowTitle, ClipboardItems.contentHash, ClipboardItems.bgColor, ClipboardItems.availableFormats, ClipboardItems.thumbnail, ClipboardItems.filePaths FROM ClipboardItems
        |WHERE createdAt >= ? AND createdAt <= ?
        |ORDER BY createdAt DESC
        """.trimMargin(), mapper, 2) {
            bindString(0, startDate)
            bindString(1, endDate)
        }

        override fun toString(): String = "ClipboardDatabase.sq:getItemsBetweenDates"
    }
}
