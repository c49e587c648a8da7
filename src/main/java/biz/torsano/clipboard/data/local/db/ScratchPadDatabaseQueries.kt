/*
 * Wraps a SqlDriver with typed reads and writes over two SQLite tables, ScratchPadItems and
 * PendingUpdates. Reads return query objects whose SQL runs only when a caller executes or
 * observes them. Most reads come in two overloads: one takes a mapper that receives the columns of
 * a row, and one builds ScratchPadItems or PendingUpdates rows directly. Every write runs one
 * statement through the driver and then calls notifyQueries with the table it touched. That
 * emitted table name is the same key the read queries use in addListener, so observers of a table
 * re-run after each write to it; a new statement must emit the table it changes, or those
 * observers will not refresh.
 */
package biz.torsano.clipboard.data.local.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extending TransacterImpl gives callers transaction blocks, so several writes below can be
 * grouped; notifyQueries called inside such a block waits until the outermost transaction ends
 * before listeners fire.
 */
public class ScratchPadDatabaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the 16 columns by position in SELECT order, which puts creatorUserId at index 10, before
   * roomToken; insertItem binds creatorUserId last, so the two orders must not be confused.
   * Indexes 7, 11 and 12 are read without !! and may be null. Every other column is asserted
   * non-null, so a NULL stored there throws NullPointerException while that row is mapped.
   */
  public fun <T : Any> getAllItems(
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      title: String,
      content: String,
      crdtState: ByteArray,
      crdtVersion: String,
      createdAt: String,
      lastModified: String,
      lastSyncTimestamp: Long?,
      isCollaborationEnabled: Long,
      collaborationKey: String,
      creatorUserId: String,
      roomToken: String?,
      viewerToken: String?,
      tokenType: String,
      isReadOnly: Long,
      isImported: Long,
    ) -> T,
  ): Query<T> = AllItemsQuery(limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!
    )
  }

  /**
   * Passes the columns straight into ScratchPadItems in mapper order, so this argument list must
   * follow that class's parameter order.
   */
  public fun getAllItems(limit: Long, offset: Long): Query<ScratchPadItems> = getAllItems(limit, offset) { id, title, content, crdtState, crdtVersion, createdAt, lastModified, lastSyncTimestamp, isCollaborationEnabled, collaborationKey, creatorUserId, roomToken, viewerToken, tokenType, isReadOnly, isImported ->
    ScratchPadItems(id, title, content, crdtState, crdtVersion, createdAt, lastModified, lastSyncTimestamp, isCollaborationEnabled, collaborationKey, creatorUserId, roomToken, viewerToken, tokenType, isReadOnly, isImported)
  }

  /**
   * Uses the same 16-column mapping as getAllItems and searchItems; a column added to the shared
   * SELECT list must be added at the same index in all three mappers.
   */
  public fun <T : Any> getItemById(id: String, mapper: (
    id: String,
    title: String,
    content: String,
    crdtState: ByteArray,
    crdtVersion: String,
    createdAt: String,
    lastModified: String,
    lastSyncTimestamp: Long?,
    isCollaborationEnabled: Long,
    collaborationKey: String,
    creatorUserId: String,
    roomToken: String?,
    viewerToken: String?,
    tokenType: String,
    isReadOnly: Long,
    isImported: Long,
  ) -> T): Query<T> = ItemByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!
    )
  }

  /**
   * The lambda's first parameter is named id_ so it does not shadow the function's id argument; it
   * holds the id read back from the row.
   */
  public fun getItemById(id: String): Query<ScratchPadItems> = getItemById(id) { id_, title, content, crdtState, crdtVersion, createdAt, lastModified, lastSyncTimestamp, isCollaborationEnabled, collaborationKey, creatorUserId, roomToken, viewerToken, tokenType, isReadOnly, isImported ->
    ScratchPadItems(id_, title, content, crdtState, crdtVersion, createdAt, lastModified, lastSyncTimestamp, isCollaborationEnabled, collaborationKey, creatorUserId, roomToken, viewerToken, tokenType, isReadOnly, isImported)
  }

  /**
   * Matches searchText against content only, not title; paging and ordering work as in
   * getAllItems.
   */
  public fun <T : Any> searchItems(
    searchText: String,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      title: String,
      content: String,
      crdtState: ByteArray,
      crdtVersion: String,
      createdAt: String,
      lastModified: String,
      lastSyncTimestamp: Long?,
      isCollaborationEnabled: Long,
      collaborationKey: String,
      creatorUserId: String,
      roomToken: String?,
      viewerToken: String?,
      tokenType: String,
      isReadOnly: Long,
      isImported: Long,
    ) -> T,
  ): Query<T> = SearchItemsQuery(searchText, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!
    )
  }

  /**
   * Convenience overload that maps each matching row to ScratchPadItems.
   */
  public fun searchItems(
    searchText: String,
    limit: Long,
    offset: Long,
  ): Query<ScratchPadItems> = searchItems(searchText, limit, offset) { id, title, content, crdtState, crdtVersion, createdAt, lastModified, lastSyncTimestamp, isCollaborationEnabled, collaborationKey, creatorUserId, roomToken, viewerToken, tokenType, isReadOnly, isImported ->
    ScratchPadItems(id, title, content, crdtState, crdtVersion, createdAt, lastModified, lastSyncTimestamp, isCollaborationEnabled, collaborationKey, creatorUserId, roomToken, viewerToken, tokenType, isReadOnly, isImported)
  }

  /**
   * Registered on ScratchPadItems, so an observed count re-runs after any item write. COUNT(*)
   * returns exactly one row even for an empty table, where it yields 0, so the !! on the result
   * holds.
   */
  public fun countItems(): Query<Long> = Query(517697369, arrayOf("ScratchPadItems"), driver,
      "ScratchPadDatabase.sq", "countItems", "SELECT COUNT(*) FROM ScratchPadItems") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists no tables, so this is an ExecutableQuery that cannot be observed. SQLite's
   * last_insert_rowid() reports the rowid of the most recent successful INSERT on the same
   * connection, so it belongs on the connection that ran the insert, for example inside the same
   * transaction.
   */
  public fun lastInsertRowId(): ExecutableQuery<Long> = Query(-630885762, driver,
      "ScratchPadDatabase.sq", "lastInsertRowId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns a document's pending updates oldest first (timestamp ascending); all five columns are
   * asserted non-null.
   */
  public fun <T : Any> getPendingUpdatesForDocument(documentId: String,
      mapper: (
    id: Long,
    documentId: String,
    updateData: ByteArray,
    stateVector: ByteArray,
    timestamp: Long,
  ) -> T): Query<T> = PendingUpdatesForDocumentQuery(documentId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getBytes(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Names the lambda parameter documentId_ so it does not shadow the function argument.
   */
  public fun getPendingUpdatesForDocument(documentId: String): Query<PendingUpdates> =
      getPendingUpdatesForDocument(documentId) { id, documentId_, updateData, stateVector, timestamp ->
    PendingUpdates(id, documentId_, updateData, stateVector, timestamp)
  }

  /**
   * Yields zero or one row, the update with the largest timestamp for the document.
   */
  public fun <T : Any> getLatestPendingUpdateForDocument(documentId: String,
      mapper: (
    id: Long,
    documentId: String,
    updateData: ByteArray,
    stateVector: ByteArray,
    timestamp: Long,
  ) -> T): Query<T> = LatestPendingUpdateQuery(documentId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getBytes(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Convenience overload that maps the single latest row, if any, to PendingUpdates.
   */
  public fun getLatestPendingUpdateForDocument(documentId: String): Query<PendingUpdates> =
      getLatestPendingUpdateForDocument(documentId) { id, documentId_, updateData, stateVector, timestamp ->
    PendingUpdates(id, documentId_, updateData, stateVector, timestamp)
  }

  /**
   * Yields exactly one row; the count is 0 when the document has no pending updates.
   */
  public fun countPendingUpdatesForDocument(documentId: String): Query<Long> =
      CountPendingUpdatesQuery(documentId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Covers every document, oldest first; rows with equal timestamps have no defined order relative
   * to each other. Passing PendingUpdates in the table array makes observers re-run after writes
   * that emit that table.
   */
  public fun <T : Any> getAllPendingUpdates(mapper: (
    id: Long,
    documentId: String,
    updateData: ByteArray,
    stateVector: ByteArray,
    timestamp: Long,
  ) -> T): Query<T> = Query(-377783322, arrayOf("PendingUpdates"), driver, "ScratchPadDatabase.sq",
      "getAllPendingUpdates",
      "SELECT PendingUpdates.id, PendingUpdates.documentId, PendingUpdates.updateData, PendingUpdates.stateVector, PendingUpdates.timestamp FROM PendingUpdates ORDER BY timestamp ASC")
      { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getBytes(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * Convenience overload that maps each row to PendingUpdates.
   */
  public fun getAllPendingUpdates(): Query<PendingUpdates> = getAllPendingUpdates { id,
      documentId, updateData, stateVector, timestamp ->
    PendingUpdates(id, documentId, updateData, stateVector, timestamp)
  }

  /**
   * Parameter order follows the INSERT column list, not the SELECT order: creatorUserId comes last
   * here.
   */
  public fun insertItem(
    id: String,
    title: String,
    content: String,
    crdtState: ByteArray,
    crdtVersion: String,
    createdAt: String,
    lastModified: String,
    lastSyncTimestamp: Long?,
    isCollaborationEnabled: Long,
    collaborationKey: String,
    roomToken: String?,
    viewerToken: String?,
    tokenType: String,
    isReadOnly: Long,
    isImported: Long,
    creatorUserId: String,
  ) {
    // The 16 passed with the SQL is the parameter count and must equal both the number of ?
    // placeholders and the bind calls below.
    driver.execute(-1755962156,
        """
    |INSERT INTO ScratchPadItems(
    |    id, title, content, crdtState, crdtVersion, createdAt, lastModified, lastSyncTimestamp, isCollaborationEnabled, collaborationKey, roomToken, viewerToken, tokenType, isReadOnly, isImported, creatorUserId
    |) VALUES (
    |    ?,?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?
    |)
    """.trimMargin(), 16) {
          // Bind indexes are zero-based positions of the ? placeholders, so index 15 is
          // creatorUserId.
          bindString(0, id)
          bindString(1, title)
          bindString(2, content)
          bindBytes(3, crdtState)
          bindString(4, crdtVersion)
          bindString(5, createdAt)
          bindString(6, lastModified)
          // A null lastSyncTimestamp is bound as SQL NULL, as are null roomToken and viewerToken
          // below.
          bindLong(7, lastSyncTimestamp)
          bindLong(8, isCollaborationEnabled)
          bindString(9, collaborationKey)
          bindString(10, roomToken)
          bindString(11, viewerToken)
          bindString(12, tokenType)
          bindLong(13, isReadOnly)
          bindLong(14, isImported)
          bindString(15, creatorUserId)
        }
    // Emitting ScratchPadItems refreshes observers of getAllItems, getItemById, searchItems and
    // countItems.
    notifyQueries(-1755962156) { emit ->
      emit("ScratchPadItems")
    }
  }

  /**
   * Changes only lastModified. Because listings sort by lastModified descending, this can move the
   * item to a different page. An unknown id updates zero rows without error, and listeners are
   * still notified.
   */
  public fun updateItemTimestamp(lastModified: String, id: String) {
    driver.execute(-914606446, """UPDATE ScratchPadItems SET lastModified = ? WHERE id = ?""", 2) {
          bindString(0, lastModified)
          bindString(1, id)
        }
    notifyQueries(-914606446) { emit ->
      emit("ScratchPadItems")
    }
  }

  /**
   * Writes content and crdtState in one statement so the stored text and state change together;
   * crdtVersion and lastSyncTimestamp are left as they are.
   */
  public fun updateItemContent(
    content: String,
    crdtState: ByteArray,
    lastModified: String,
    id: String,
  ) {
    driver.execute(302477557,
        """
    |UPDATE ScratchPadItems SET 
    |    content = ?,
    |    crdtState = ?,
    |    lastModified = ?
    |WHERE id = ?
    """.trimMargin(), 4) {
          bindString(0, content)
          bindBytes(1, crdtState)
          bindString(2, lastModified)
          bindString(3, id)
        }
    notifyQueries(302477557) { emit ->
      emit("ScratchPadItems")
    }
  }

  /**
   * Rewrites every column except content, crdtState, crdtVersion, createdAt and lastSyncTimestamp.
   */
  public fun updateItemMetadata(
    title: String,
    lastModified: String,
    isCollaborationEnabled: Long,
    collaborationKey: String,
    roomToken: String?,
    viewerToken: String?,
    tokenType: String,
    isReadOnly: Long,
    isImported: Long,
    creatorUserId: String,
    id: String,
  ) {
    // The 11 parameters are the ten SET values plus the WHERE id, which is bound last at index 10.
    driver.execute(904187443,
        """
    |UPDATE ScratchPadItems SET 
    |    title = ?,
    |    lastModified = ?,
    |    isCollaborationEnabled = ?,
    |    collaborationKey = ?,
    |    roomToken = ?,
    |    viewerToken = ?,
    |    tokenType = ?,
    |    isReadOnly = ?,
    |    isImported = ?,
    |    creatorUserId = ?
    |WHERE id = ?
    """.trimMargin(), 11) {
          bindString(0, title)
          bindString(1, lastModified)
          bindLong(2, isCollaborationEnabled)
          bindString(3, collaborationKey)
          bindString(4, roomToken)
          bindString(5, viewerToken)
          bindString(6, tokenType)
          bindLong(7, isReadOnly)
          bindLong(8, isImported)
          bindString(9, creatorUserId)
          bindString(10, id)
        }
    notifyQueries(904187443) { emit ->
      emit("ScratchPadItems")
    }
  }

  /**
   * Toggles isReadOnly and stamps lastModified; no other column changes.
   */
  public fun updateItemReadOnly(
    isReadOnly: Long,
    lastModified: String,
    id: String,
  ) {
    driver.execute(486507878,
        """
    |UPDATE ScratchPadItems SET 
    |    isReadOnly = ?,
    |    lastModified = ?
    |WHERE id = ?
    """.trimMargin(), 3) {
          bindLong(0, isReadOnly)
          bindString(1, lastModified)
          bindString(2, id)
        }
    notifyQueries(486507878) { emit ->
      emit("ScratchPadItems")
    }
  }

  /**
   * Unlike updateItemMetadata, leaves title and creatorUserId untouched.
   */
  public fun updateItemCollaboration(
    isCollaborationEnabled: Long,
    collaborationKey: String,
    roomToken: String?,
    viewerToken: String?,
    tokenType: String,
    isReadOnly: Long,
    isImported: Long,
    lastModified: String,
    id: String,
  ) {
    driver.execute(1324083649,
        """
    |UPDATE ScratchPadItems SET 
    |    isCollaborationEnabled = ?,
    |    collaborationKey = ?,
    |    roomToken = ?,
    |    viewerToken = ?,
    |    tokenType = ?,
    |    isReadOnly = ?,
    |    isImported = ?,
    |    lastModified = ?
    |WHERE id = ?
    """.trimMargin(), 9) {
          bindLong(0, isCollaborationEnabled)
          bindString(1, collaborationKey)
          bindString(2, roomToken)
          bindString(3, viewerToken)
          bindString(4, tokenType)
          bindLong(5, isReadOnly)
          bindLong(6, isImported)
          bindString(7, lastModified)
          bindString(8, id)
        }
    notifyQueries(1324083649) { emit ->
      emit("ScratchPadItems")
    }
  }

  /**
   * Overwrites every column except id and createdAt. Callers must pass the current value for any
   * field they do not mean to change, and a null lastSyncTimestamp, roomToken or viewerToken
   * clears the stored value.
   */
  public fun updateItem(
    title: String,
    content: String,
    crdtState: ByteArray,
    crdtVersion: String,
    lastModified: String,
    lastSyncTimestamp: Long?,
    isCollaborationEnabled: Long,
    collaborationKey: String,
    roomToken: String?,
    viewerToken: String?,
    tokenType: String,
    isReadOnly: Long,
    isImported: Long,
    creatorUserId: String,
    id: String,
  ) {
    // 15 parameters: 14 SET values followed by the id.
    driver.execute(1276908260,
        """
    |UPDATE ScratchPadItems SET
    |    title = ?,
    |    content = ?,
    |    crdtState = ?,
    |    crdtVersion = ?,
    |    lastModified = ?,
    |    lastSyncTimestamp = ?,
    |    isCollaborationEnabled = ?,
    |    collaborationKey = ?,
    |    roomToken = ?,
    |    viewerToken = ?,
    |    tokenType = ?,
    |    isReadOnly = ?,
    |    isImported = ?,
    |    creatorUserId = ?
    |WHERE id = ?
    """.trimMargin(), 15) {
          bindString(0, title)
          bindString(1, content)
          bindBytes(2, crdtState)
          bindString(3, crdtVersion)
          bindString(4, lastModified)
          bindLong(5, lastSyncTimestamp)
          bindLong(6, isCollaborationEnabled)
          bindString(7, collaborationKey)
          bindString(8, roomToken)
          bindString(9, viewerToken)
          bindString(10, tokenType)
          bindLong(11, isReadOnly)
          bindLong(12, isImported)
          bindString(13, creatorUserId)
          bindString(14, id)
        }
    notifyQueries(1276908260) { emit ->
      emit("ScratchPadItems")
    }
  }

  /**
   * Touches only ScratchPadItems and emits only that table; rows in PendingUpdates stay as they
   * are.
   */
  public fun deleteItem(id: String) {
    driver.execute(-957538618, """DELETE FROM ScratchPadItems WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-957538618) { emit ->
      emit("ScratchPadItems")
    }
  }

  /**
   * id is left out of the column list, so its value comes from the table definition;
   * lastInsertRowId can read the new rowid afterwards on the same connection.
   */
  public fun insertPendingUpdate(
    documentId: String,
    updateData: ByteArray,
    stateVector: ByteArray,
    timestamp: Long,
  ) {
    driver.execute(-190865249,
        """
    |INSERT INTO PendingUpdates(
    |    documentId, updateData, stateVector, timestamp
    |) VALUES (
    |    ?, ?, ?, ?
    |)
    """.trimMargin(), 4) {
          bindString(0, documentId)
          bindBytes(1, updateData)
          bindBytes(2, stateVector)
          bindLong(3, timestamp)
        }
    notifyQueries(-190865249) { emit ->
      emit("PendingUpdates")
    }
  }

  /**
   * Removes one update by its row id; an id that matches nothing deletes zero rows without error.
   */
  public fun deletePendingUpdate(id: Long) {
    driver.execute(1245558509, """DELETE FROM PendingUpdates WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(1245558509) { emit ->
      emit("PendingUpdates")
    }
  }

  /**
   * With no parameters, the count is 0 and no binder is passed; this empties PendingUpdates for
   * every document.
   */
  public fun deleteAllPendingUpdates() {
    driver.execute(941348449, """DELETE FROM PendingUpdates""", 0)
    notifyQueries(941348449) { emit ->
      emit("PendingUpdates")
    }
  }

  /**
   * Removes all queued updates for one document; updates for other documents stay.
   */
  public fun deletePendingUpdatesForDocument(documentId: String) {
    driver.execute(562599422, """DELETE FROM PendingUpdates WHERE documentId = ?""", 1) {
          bindString(0, documentId)
        }
    notifyQueries(562599422) { emit ->
      emit("PendingUpdates")
    }
  }

  /**
   * Holds limit and offset fixed from construction; each execute re-runs the SQL with those
   * values, so a different page needs a new query. Example: limit 20 and offset 40 return the 41st
   * to 60th rows by lastModified descending. lastModified is a String, so rows are ordered as
   * text.
   */
  private inner class AllItemsQuery<out T : Any>(
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes to the same table name that item writes pass to notifyQueries.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("ScratchPadItems", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ScratchPadItems", listener = listener)
    }

    /**
     * The mapper passed here wraps the row mapper from getAllItems, and the 2 is the parameter
     * count for LIMIT and OFFSET.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1084100013,
        """
    |SELECT ScratchPadItems.id, ScratchPadItems.title, ScratchPadItems.content, ScratchPadItems.crdtState, ScratchPadItems.crdtVersion, ScratchPadItems.createdAt, ScratchPadItems.lastModified, ScratchPadItems.lastSyncTimestamp, ScratchPadItems.isCollaborationEnabled, ScratchPadItems.collaborationKey, ScratchPadItems.creatorUserId, ScratchPadItems.roomToken, ScratchPadItems.viewerToken, ScratchPadItems.tokenType, ScratchPadItems.isReadOnly, ScratchPadItems.isImported FROM ScratchPadItems
    |ORDER BY lastModified DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, limit)
      bindLong(1, offset)
    }

    /**
     * Names the query by source file and label, which shows up when the query is printed.
     */
    override fun toString(): String = "ScratchPadDatabase.sq:getAllItems"
  }

  /**
   * Matches id by equality, so an unknown id yields no rows.
   */
  private inner class ItemByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ScratchPadItems", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ScratchPadItems", listener = listener)
    }

    /**
     * Uses the same column list as the other two item queries, so indexes in the shared mapper
     * line up.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(483146899,
        """
    |SELECT ScratchPadItems.id, ScratchPadItems.title, ScratchPadItems.content, ScratchPadItems.crdtState, ScratchPadItems.crdtVersion, ScratchPadItems.createdAt, ScratchPadItems.lastModified, ScratchPadItems.lastSyncTimestamp, ScratchPadItems.isCollaborationEnabled, ScratchPadItems.collaborationKey, ScratchPadItems.creatorUserId, ScratchPadItems.roomToken, ScratchPadItems.viewerToken, ScratchPadItems.tokenType, ScratchPadItems.isReadOnly, ScratchPadItems.isImported FROM ScratchPadItems WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ScratchPadDatabase.sq:getItemById"
  }

  /**
   * Keeps searchText, limit and offset fixed for the life of the query object.
   */
  private inner class SearchItemsQuery<out T : Any>(
    public val searchText: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ScratchPadItems", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ScratchPadItems", listener = listener)
    }

    /**
     * SQLite's LIKE is case-insensitive for ASCII by default. Any % or _ in searchText acts as a
     * wildcard, because it is concatenated into the pattern. For example, "abc" becomes '%abc%';
     * an empty searchText becomes '%%' and matches every row with non-NULL content.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(963661968,
        """
    |SELECT ScratchPadItems.id, ScratchPadItems.title, ScratchPadItems.content, ScratchPadItems.crdtState, ScratchPadItems.crdtVersion, ScratchPadItems.createdAt, ScratchPadItems.lastModified, ScratchPadItems.lastSyncTimestamp, ScratchPadItems.isCollaborationEnabled, ScratchPadItems.collaborationKey, ScratchPadItems.creatorUserId, ScratchPadItems.roomToken, ScratchPadItems.viewerToken, ScratchPadItems.tokenType, ScratchPadItems.isReadOnly, ScratchPadItems.isImported FROM ScratchPadItems
    |WHERE content LIKE '%' || ? || '%'
    |ORDER BY lastModified DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3) {
      // Bind order follows the placeholders: the search text first, then limit, then offset.
      bindString(0, searchText)
      bindLong(1, limit)
      bindLong(2, offset)
    }

    override fun toString(): String = "ScratchPadDatabase.sq:searchItems"
  }

  /**
   * Registered on PendingUpdates, so inserts and deletes of queued updates re-run this query for
   * observers.
   */
  private inner class PendingUpdatesForDocumentQuery<out T : Any>(
    public val documentId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PendingUpdates", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PendingUpdates", listener = listener)
    }

    /**
     * Ascending timestamp order gives callers the updates oldest first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(654370435,
        """
    |SELECT PendingUpdates.id, PendingUpdates.documentId, PendingUpdates.updateData, PendingUpdates.stateVector, PendingUpdates.timestamp FROM PendingUpdates
    |WHERE documentId = ?
    |ORDER BY timestamp ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, documentId)
    }

    override fun toString(): String = "ScratchPadDatabase.sq:getPendingUpdatesForDocument"
  }

  /**
   * Shares the listener key with the other pending-update queries, so any PendingUpdates write
   * re-runs it.
   */
  private inner class LatestPendingUpdateQuery<out T : Any>(
    public val documentId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PendingUpdates", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PendingUpdates", listener = listener)
    }

    /**
     * DESC with LIMIT 1 keeps only the newest row; on a timestamp tie, which row wins is not
     * defined.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(14781145,
        """
    |SELECT PendingUpdates.id, PendingUpdates.documentId, PendingUpdates.updateData, PendingUpdates.stateVector, PendingUpdates.timestamp FROM PendingUpdates
    |WHERE documentId = ?
    |ORDER BY timestamp DESC
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, documentId)
    }

    override fun toString(): String = "ScratchPadDatabase.sq:getLatestPendingUpdateForDocument"
  }

  /**
   * Wraps COUNT(*) for one document; its mapper reads the single count column.
   */
  private inner class CountPendingUpdatesQuery<out T : Any>(
    public val documentId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PendingUpdates", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PendingUpdates", listener = listener)
    }

    /**
     * Unlike the other per-document queries, this has no ORDER BY, since it returns one aggregate
     * row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-649224982,
        """SELECT COUNT(*) FROM PendingUpdates WHERE documentId = ?""", mapper, 1) {
      bindString(0, documentId)
    }

    override fun toString(): String = "ScratchPadDatabase.sq:countPendingUpdatesForDocument"
  }
}
