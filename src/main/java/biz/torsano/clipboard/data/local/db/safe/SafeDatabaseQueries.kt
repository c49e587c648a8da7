/*
 * Wraps a SqlDriver with typed reads and writes over five tables: Safes, SafeItems,
 * SafeAttachments, SafeAccessLog and SafeBackups. Each read comes in two forms. A generic one
 * hands the raw columns to a caller's mapper, and a plain one builds the row class from them. A
 * read runs only when the returned Query is executed, and it runs again for its listeners when a
 * table it registered on is reported changed. Each insert, update and delete runs one statement
 * through the driver and then calls notifyQueries with the tables whose rows may have changed,
 * which is what wakes those listeners. Reads that take arguments go through private inner Query
 * classes that hold the arguments, bind them in placeholder order and listen on one table.
 */
package biz.torsano.clipboard.data.local.db.safe

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Only compiler warnings are suppressed here; the queries behave the same without it.
 */
@Suppress("EXPERIMENTAL_API_USAGE","UNCHECKED_CAST","RUNTIME_ANNOTATION_NOT_SUPPORTED")
public class SafeDatabaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * This read takes no parameters, so it uses the library's Query factory directly instead of an
   * inner class. The factory takes the statement identifier, the tables to listen on, the file
   * name and label that name the query, and the SQL. The mapper reads columns by position, so the
   * indexes must follow the SELECT list. Every column except last_accessed is read with !!, which
   * throws if a NULL comes back in it. Rows come newest-modified first, so a safe moves up only
   * when last_modified is written.
   */
  public fun <T : Any> getAllSafes(mapper: (
    id: String,
    name: String,
    description: String,
    created_at: Long,
    last_modified: Long,
    last_accessed: Long?,
    timeout_minutes: Long,
    icon_color: String,
    password_hash: String,
    salt: String,
  ) -> T): Query<T> = Query(1_495_862_514, arrayOf("Safes"), driver, "SafeDatabase.sq",
      "getAllSafes",
      "SELECT Safes.id, Safes.name, Safes.description, Safes.created_at, Safes.last_modified, Safes.last_accessed, Safes.timeout_minutes, Safes.icon_color, Safes.password_hash, Safes.salt FROM Safes ORDER BY last_modified DESC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * Builds a Safes row from the ten columns in the generic form's order. A change to the SELECT
   * list has to be carried into both the mapper above and this constructor call.
   */
  public fun getAllSafes(): Query<Safes> = getAllSafes { id, name, description, created_at,
      last_modified, last_accessed, timeout_minutes, icon_color, password_hash, salt ->
    Safes(
      id,
      name,
      description,
      created_at,
      last_modified,
      last_accessed,
      timeout_minutes,
      icon_color,
      password_hash,
      salt
    )
  }

  /**
   * The id is captured by GetSafeByIdQuery and bound each time the query executes, not at this
   * call. An unknown id yields zero rows rather than a null row, so executeAsOneOrNull is the
   * reading that returns null for it.
   */
  public fun <T : Any> getSafeById(id: String, mapper: (
    id: String,
    name: String,
    description: String,
    created_at: Long,
    last_modified: Long,
    last_accessed: Long?,
    timeout_minutes: Long,
    icon_color: String,
    password_hash: String,
    salt: String,
  ) -> T): Query<T> = GetSafeByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * The first lambda parameter is named id_ because id is already the outer parameter. The value
   * passed on is the row's id, which equals the argument for any row that matched.
   */
  public fun getSafeById(id: String): Query<Safes> = getSafeById(id) { id_, name, description,
      created_at, last_modified, last_accessed, timeout_minutes, icon_color, password_hash, salt
    ->
    Safes(
      id_,
      name,
      description,
      created_at,
      last_modified,
      last_accessed,
      timeout_minutes,
      icon_color,
      password_hash,
      salt
    )
  }

  /**
   * Matches name exactly with =, so case and spacing must agree. Whether names are unique depends
   * on the table definition, and if several rows match, all of them are returned.
   */
  public fun <T : Any> getSafeByName(name: String, mapper: (
    id: String,
    name: String,
    description: String,
    created_at: Long,
    last_modified: Long,
    last_accessed: Long?,
    timeout_minutes: Long,
    icon_color: String,
    password_hash: String,
    salt: String,
  ) -> T): Query<T> = GetSafeByNameQuery(name) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * name_ avoids shadowing the name argument. It carries the row's own name into Safes.
   */
  public fun getSafeByName(name: String): Query<Safes> = getSafeByName(name) { id, name_, description,
      created_at, last_modified, last_accessed, timeout_minutes, icon_color, password_hash, salt ->
    Safes(
      id,
      name_,
      description,
      created_at,
      last_modified,
      last_accessed,
      timeout_minutes,
      icon_color,
      password_hash,
      salt
    )
  }

  /**
   * COUNT(*) always yields exactly one row, 0 for an empty table, so the !! cannot fail here. It
   * listens on Safes, so it counts again after any write that notifies that table.
   */
  public fun countSafes(): Query<Long> = Query(-1_954_481_728, arrayOf("Safes"), driver,
      "SafeDatabase.sq", "countSafes", "SELECT COUNT(*) FROM Safes") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the items of one safe in GetSafeItemsQuery's order. is_favorite is the only nullable
   * column and is read at index 7 without !!. encrypted_data arrives as the stored String and is
   * not decoded here.
   */
  public fun <T : Any> getSafeItems(safeId: String, mapper: (
    id: String,
    safe_id: String,
    title: String,
    item_type: String,
    encrypted_data: String,
    created_at: Long,
    modified_at: Long,
    is_favorite: Long?,
  ) -> T): Query<T> = GetSafeItemsQuery(safeId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Wraps each row in SafeItems, with the same column order as the generic form.
   */
  public fun getSafeItems(safeId: String): Query<SafeItems> = getSafeItems(safeId) { id, safe_id,
      title, item_type, encrypted_data, created_at, modified_at, is_favorite ->
    SafeItems(
      id,
      safe_id,
      title,
      item_type,
      encrypted_data,
      created_at,
      modified_at,
      is_favorite
    )
  }

  /**
   * Looks up a single item by id. As with getSafeById, an unknown id gives no row at all.
   */
  public fun <T : Any> getSafeItemById(id: String, mapper: (
    id: String,
    safe_id: String,
    title: String,
    item_type: String,
    encrypted_data: String,
    created_at: Long,
    modified_at: Long,
    is_favorite: Long?,
  ) -> T): Query<T> = GetSafeItemByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun getSafeItemById(id: String): Query<SafeItems> = getSafeItemById(id) { id_, safe_id,
      title, item_type, encrypted_data, created_at, modified_at, is_favorite ->
    SafeItems(
      id_,
      safe_id,
      title,
      item_type,
      encrypted_data,
      created_at,
      modified_at,
      is_favorite
    )
  }

  /**
   * Uses the same filter and sort as getSafeItems, plus an exact item_type match. The two values
   * are bound in the order safeId, then itemType.
   */
  public fun <T : Any> getSafeItemsByType(
    safeId: String,
    itemType: String,
    mapper: (
      id: String,
      safe_id: String,
      title: String,
      item_type: String,
      encrypted_data: String,
      created_at: Long,
      modified_at: Long,
      is_favorite: Long?,
    ) -> T,
  ): Query<T> = GetSafeItemsByTypeQuery(safeId, itemType) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun getSafeItemsByType(safeId: String, itemType: String): Query<SafeItems> =
      getSafeItemsByType(safeId, itemType) { id, safe_id, title, item_type, encrypted_data,
      created_at, modified_at, is_favorite ->
    SafeItems(
      id,
      safe_id,
      title,
      item_type,
      encrypted_data,
      created_at,
      modified_at,
      is_favorite
    )
  }

  /**
   * Searches title only; encrypted_data is not searched. The term is joined between % signs inside
   * the SQL, so % and _ in the term act as LIKE wildcards, and an empty term matches every item
   * whose title is not NULL. SQLite's LIKE ignores case for ASCII letters by default, so "Bank"
   * finds "my bank card".
   */
  public fun <T : Any> searchSafeItems(
    safeId: String,
    searchTerm: String,
    mapper: (
      id: String,
      safe_id: String,
      title: String,
      item_type: String,
      encrypted_data: String,
      created_at: Long,
      modified_at: Long,
      is_favorite: Long?,
    ) -> T,
  ): Query<T> = SearchSafeItemsQuery(safeId, searchTerm) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  /**
   * Builds SafeItems rows from the search, keeping the favorites-first order.
   */
  public fun searchSafeItems(safeId: String, searchTerm: String): Query<SafeItems> =
      searchSafeItems(safeId, searchTerm) { id, safe_id, title, item_type, encrypted_data, created_at,
      modified_at, is_favorite ->
    SafeItems(
      id,
      safe_id,
      title,
      item_type,
      encrypted_data,
      created_at,
      modified_at,
      is_favorite
    )
  }

  /**
   * Counts with COUNT(*), so a safe with no items, or a safeId that matches nothing, gives 0
   * rather than no row.
   */
  public fun countSafeItems(safeId: String): Query<Long> = CountSafeItemsQuery(safeId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts only the rows whose safe_id and item_type both match. For example, 3 notes and 2 cards
   * in a safe give 2 for the card type and 5 from countSafeItems.
   */
  public fun countSafeItemsByType(safeId: String, itemType: String): Query<Long> =
      CountSafeItemsByTypeQuery(safeId, itemType) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The payload column is read with getBytes, so the mapper receives the whole blob in memory for
   * every row returned. file_size is the stored value, not a length measured from the bytes.
   */
  public fun <T : Any> getSafeAttachments(safeItemId: String, mapper: (
    id: String,
    safe_item_id: String,
    filename: String,
    mime_type: String,
    encrypted_data: ByteArray,
    file_size: Long,
    uploaded_at: Long,
  ) -> T): Query<T> = GetSafeAttachmentsQuery(safeItemId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBytes(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun getSafeAttachments(safeItemId: String): Query<SafeAttachments> =
      getSafeAttachments(safeItemId) { id, safe_item_id, filename, mime_type, encrypted_data, file_size,
      uploaded_at ->
    SafeAttachments(
      id,
      safe_item_id,
      filename,
      mime_type,
      encrypted_data,
      file_size,
      uploaded_at
    )
  }

  /**
   * Looks up a single attachment by id, including its full blob. An unknown id gives no row.
   */
  public fun <T : Any> getSafeAttachmentById(id: String, mapper: (
    id: String,
    safe_item_id: String,
    filename: String,
    mime_type: String,
    encrypted_data: ByteArray,
    file_size: Long,
    uploaded_at: Long,
  ) -> T): Query<T> = GetSafeAttachmentByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBytes(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun getSafeAttachmentById(id: String): Query<SafeAttachments> =
      getSafeAttachmentById(id) { id_, safe_item_id, filename, mime_type, encrypted_data, file_size,
      uploaded_at ->
    SafeAttachments(
      id_,
      safe_item_id,
      filename,
      mime_type,
      encrypted_data,
      file_size,
      uploaded_at
    )
  }

  public fun countSafeAttachments(safeItemId: String): Query<Long> =
      CountSafeAttachmentsQuery(safeItemId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * SUM over no rows is NULL in SQL, so the mapper takes Long? and getLong(0) is read without !!.
   * For example, attachments of 100 and 250 give 350, and an item with none gives null rather than
   * 0.
   */
  public fun <T : Any> getTotalAttachmentSize(safeItemId: String, mapper: (Long?) -> T): Query<T> =
      GetTotalAttachmentSizeQuery(safeItemId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * The wrapper type GetTotalAttachmentSize holds the nullable sum, so null still means no
   * attachments.
   */
  public fun getTotalAttachmentSize(safeItemId: String): Query<GetTotalAttachmentSize> =
      getTotalAttachmentSize(safeItemId) { SUM ->
    GetTotalAttachmentSize(
      SUM
    )
  }

  /**
   * Returns the newest entries first, at most limit rows. In SQLite, LIMIT 0 returns nothing and a
   * negative limit removes the cap. The id is read as a Long, unlike the String ids of the other
   * tables, and details is the one nullable column.
   */
  public fun <T : Any> getAccessLog(
    safeId: String,
    limit: Long,
    mapper: (
      id: Long,
      safe_id: String,
      access_type: String,
      timestamp: Long,
      details: String?,
    ) -> T,
  ): Query<T> = GetAccessLogQuery(safeId, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)
    )
  }

  /**
   * Wraps each log row in SafeAccessLog. details stays null where none was stored.
   */
  public fun getAccessLog(safeId: String, limit: Long): Query<SafeAccessLog> =
      getAccessLog(safeId, limit) { id, safe_id, access_type, timestamp, details ->
    SafeAccessLog(
      id,
      safe_id,
      access_type,
      timestamp,
      details
    )
  }

  /**
   * Returns only entries strictly after since. With since = 1000, an entry at 1000 is left out and
   * one at 1001 is included. The column order and mapping match getAccessLog.
   */
  public fun <T : Any> getRecentAccess(
    safeId: String,
    since: Long,
    mapper: (
      id: Long,
      safe_id: String,
      access_type: String,
      timestamp: Long,
      details: String?,
    ) -> T,
  ): Query<T> = GetRecentAccessQuery(safeId, since) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)
    )
  }

  public fun getRecentAccess(safeId: String, since: Long): Query<SafeAccessLog> =
      getRecentAccess(safeId, since) { id, safe_id, access_type, timestamp, details ->
    SafeAccessLog(
      id,
      safe_id,
      access_type,
      timestamp,
      details
    )
  }

  /**
   * Lists a safe's backups, newest backup_timestamp first. backup_path and checksum are returned
   * exactly as stored.
   */
  public fun <T : Any> getBackupsForSafe(safeId: String, mapper: (
    id: String,
    safe_id: String,
    backup_path: String,
    backup_timestamp: Long,
    backup_size: Long,
    checksum: String,
  ) -> T): Query<T> = GetBackupsForSafeQuery(safeId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  public fun getBackupsForSafe(safeId: String): Query<SafeBackups> =
      getBackupsForSafe(safeId) { id, safe_id, backup_path, backup_timestamp, backup_size, checksum ->
    SafeBackups(
      id,
      safe_id,
      backup_path,
      backup_timestamp,
      backup_size,
      checksum
    )
  }

  /**
   * Looks up one backup record by id. An unknown id gives zero rows.
   */
  public fun <T : Any> getBackupById(id: String, mapper: (
    id: String,
    safe_id: String,
    backup_path: String,
    backup_timestamp: Long,
    backup_size: Long,
    checksum: String,
  ) -> T): Query<T> = GetBackupByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  public fun getBackupById(id: String): Query<SafeBackups> = getBackupById(id) { id_, safe_id,
      backup_path, backup_timestamp, backup_size, checksum ->
    SafeBackups(
      id_,
      safe_id,
      backup_path,
      backup_timestamp,
      backup_size,
      checksum
    )
  }

  /**
   * MAX runs over the single row that WHERE id = ? can match. Because it is an aggregate, it
   * returns one row even when nothing matches, so getLong(0) may be null and is read without !!.
   */
  public fun <T : Any> getLastAccessTime(safeId: String, mapper: (Long?) -> T): Query<T> =
      GetLastAccessTimeQuery(safeId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * The wrapper type GetLastAccessTime holds the nullable MAX, and callers cannot tell a missing
   * safe from one that was never opened.
   */
  public fun getLastAccessTime(safeId: String): Query<GetLastAccessTime> =
      getLastAccessTime(safeId) { MAX ->
    GetLastAccessTime(
      MAX
    )
  }

  /**
   * This is a plain column select, not an aggregate. A safeId that matches nothing gives zero
   * rows, so the !! is never reached for it and the caller gets no result instead of a null.
   */
  public fun getSafeTimeout(safeId: String): Query<Long> = GetSafeTimeoutQuery(safeId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * last_accessed is not in the column list, so a new safe starts with whatever that column
   * defaults to. updateSafeAccess is the only method here that writes it.
   */
  public fun insertSafe(
    id: String,
    name: String,
    description: String,
    created_at: Long,
    last_modified: Long,
    timeout_minutes: Long,
    icon_color: String,
    password_hash: String,
    salt: String,
  ) {
    // The number passed to execute identifies this statement to the driver and is reused in
    // notifyQueries below. Every statement in this class has its own number. The final 9 is the
    // placeholder count and must equal the number of ? marks.
    driver.execute(58_435_823, """
        |INSERT INTO Safes(id, name, description, created_at, last_modified, timeout_minutes, icon_color, password_hash, salt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          // Bind indexes are zero-based and follow the column list, so index 0 is id and index 8
          // is salt. Reordering the column list without reordering the binds would store values in
          // the wrong columns.
          bindString(0, id)
          bindString(1, name)
          bindString(2, description)
          bindLong(3, created_at)
          bindLong(4, last_modified)
          bindLong(5, timeout_minutes)
          bindString(6, icon_color)
          bindString(7, password_hash)
          bindString(8, salt)
        }
    // Runs after the statement, so listeners on Safes, such as queries from getAllSafes or
    // countSafes, run again and see the new row.
    notifyQueries(58_435_823) { emit -> emit("Safes") }
  }

  /**
   * Only last_accessed changes. last_modified is left alone, so recording an access does not move
   * the safe in getAllSafes. Passing null stores NULL and clears the time.
   */
  public fun updateSafeAccess(last_accessed: Long?, id: String) {
    driver.execute(-803_553_981, """UPDATE Safes SET last_accessed = ? WHERE id = ?""", 2) {
          bindLong(0, last_accessed)
          bindString(1, id)
        }
    notifyQueries(-803_553_981) { emit -> emit("Safes") }
  }

  /**
   * Writes the name, description, timeout and icon in one statement but leaves password_hash and
   * salt untouched. The caller supplies last_modified, which decides the safe's place in
   * getAllSafes.
   */
  public fun updateSafeSettings(
    name: String,
    description: String,
    timeout_minutes: Long,
    icon_color: String,
    last_modified: Long,
    id: String,
  ) {
    driver.execute(164_841_538, """
        |UPDATE Safes SET name = ?, description = ?, timeout_minutes = ?, 
        |                 icon_color = ?, last_modified = ? WHERE id = ?
        """.trimMargin(), 6) {
          bindString(0, name)
          bindString(1, description)
          bindLong(2, timeout_minutes)
          bindString(3, icon_color)
          bindLong(4, last_modified)
          bindString(5, id)
        }
    notifyQueries(164_841_538) { emit -> emit("Safes") }
  }

  /**
   * The hash and salt are written by the same statement, so the row never holds a new hash paired
   * with the old salt. last_modified is updated along with them.
   */
  public fun updateSafePassword(
    password_hash: String,
    salt: String,
    last_modified: Long,
    id: String,
  ) {
    driver.execute(-52_803_910, """UPDATE Safes SET password_hash = ?, salt = ?, last_modified = ? WHERE id = ?""", 4) {
          bindString(0, password_hash)
          bindString(1, salt)
          bindLong(2, last_modified)
          bindString(3, id)
        }
    notifyQueries(-52_803_910) { emit -> emit("Safes") }
  }

  /**
   * Deletes the Safes row by id. An id that matches nothing deletes nothing and raises no error.
   */
  public fun deleteSafe(id: String) {
    driver.execute(856_859_361, """DELETE FROM Safes WHERE id = ?""", 1) {
          bindString(0, id)
        }
    // Four tables are notified, so queries over a safe's items, access log and backups run again
    // along with the safe list.
    notifyQueries(856_859_361) { emit ->
      emit("SafeAccessLog")
      emit("SafeBackups")
      emit("SafeItems")
      emit("Safes")
    }
  }

  /**
   * safe_id links the item to a safe. Nothing in this method checks that the safe exists.
   */
  public fun insertSafeItem(
    id: String,
    safe_id: String,
    title: String,
    item_type: String,
    encrypted_data: String,
    created_at: Long,
    modified_at: Long,
    is_favorite: Long?,
  ) {
    driver.execute(447_908_002, """
        |INSERT INTO SafeItems(id, safe_id, title, item_type, encrypted_data, created_at, modified_at, is_favorite)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, safe_id)
          bindString(2, title)
          bindString(3, item_type)
          bindString(4, encrypted_data)
          bindLong(5, created_at)
          bindLong(6, modified_at)
          // bindLong takes the nullable is_favorite, so null stores NULL. Under ORDER BY
          // is_favorite DESC, SQLite sorts such items after both 1 and 0.
          bindLong(7, is_favorite)
        }
    notifyQueries(447_908_002) { emit -> emit("SafeItems") }
  }

  /**
   * Leaves item_type, safe_id and is_favorite as they were. The new modified_at moves the item
   * within its favorite group, because the item lists sort by modified_at descending.
   */
  public fun updateSafeItem(
    title: String,
    encrypted_data: String,
    modified_at: Long,
    id: String,
  ) {
    driver.execute(-5_050_702, """
        |UPDATE SafeItems SET title = ?, encrypted_data = ?, modified_at = ? 
        |WHERE id = ?
        """.trimMargin(), 4) {
          bindString(0, title)
          bindString(1, encrypted_data)
          bindLong(2, modified_at)
          bindString(3, id)
        }
    notifyQueries(-5_050_702) { emit -> emit("SafeItems") }
  }

  /**
   * The flip happens inside SQL in one statement. A value of 0 or NULL becomes 1, while 1 or any
   * other value becomes 0, because COALESCE reads NULL as 0.
   */
  public fun toggleSafeItemFavorite(id: String) {
    driver.execute(-131_311_879, """UPDATE SafeItems SET is_favorite = CASE WHEN COALESCE(is_favorite, 0) = 0 THEN 1 ELSE 0 END WHERE id = ?""",
        1) {
          bindString(0, id)
        }
    notifyQueries(-131_311_879) { emit -> emit("SafeItems") }
  }

  /**
   * Deletes a single item by id. An id that matches nothing deletes nothing.
   */
  public fun deleteSafeItem(id: String) {
    driver.execute(1_366_768_020, """DELETE FROM SafeItems WHERE id = ?""", 1) {
          bindString(0, id)
        }
    // SafeAttachments is notified along with SafeItems, so attachment lists, counts and totals for
    // the removed item run again.
    notifyQueries(1_366_768_020) { emit ->
      emit("SafeAttachments")
      emit("SafeItems")
    }
  }

  /**
   * The payload goes in as bytes, while file_size is a number the caller supplies. The two are not
   * compared here, and getTotalAttachmentSize sums file_size rather than the blob lengths.
   */
  public fun insertSafeAttachment(
    id: String,
    safe_item_id: String,
    filename: String,
    mime_type: String,
    encrypted_data: ByteArray,
    file_size: Long,
    uploaded_at: Long,
  ) {
    driver.execute(1_045_806_962, """
        |INSERT INTO SafeAttachments(id, safe_item_id, filename, mime_type, encrypted_data, file_size, uploaded_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, safe_item_id)
          bindString(2, filename)
          bindString(3, mime_type)
          // bindBytes stores the array as a blob in the encrypted_data column.
          bindBytes(4, encrypted_data)
          bindLong(5, file_size)
          bindLong(6, uploaded_at)
        }
    notifyQueries(1_045_806_962) { emit -> emit("SafeAttachments") }
  }

  public fun deleteSafeAttachment(id: String) {
    driver.execute(-1_669_696_796, """DELETE FROM SafeAttachments WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1_669_696_796) { emit -> emit("SafeAttachments") }
  }

  /**
   * No id is bound, because the id column is left out of the insert. Its value comes from the
   * table, and getAccessLog later reads it back as a Long.
   */
  public fun insertAccessLog(
    safe_id: String,
    access_type: String,
    timestamp: Long,
    details: String?,
  ) {
    driver.execute(36_531_998, """
        |INSERT INTO SafeAccessLog(safe_id, access_type, timestamp, details)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, safe_id)
          bindString(1, access_type)
          bindLong(2, timestamp)
          // bindString accepts the nullable details and stores NULL when it is null.
          bindString(3, details)
        }
    notifyQueries(36_531_998) { emit -> emit("SafeAccessLog") }
  }

  /**
   * Uses strict less-than. With before_timestamp = 1000, an entry at 999 is removed and one at
   * 1000 is kept. There is no safe_id filter, so the cutoff applies to every safe at once.
   */
  public fun deleteOldAccessLog(before_timestamp: Long) {
    driver.execute(2_018_609_197, """DELETE FROM SafeAccessLog WHERE timestamp < ?""", 1) {
          bindLong(0, before_timestamp)
        }
    notifyQueries(2_018_609_197) { emit -> emit("SafeAccessLog") }
  }

  /**
   * Records a backup's metadata only. backup_path and checksum are stored as given, and nothing
   * here reads or checks the file.
   */
  public fun insertBackup(
    id: String,
    safe_id: String,
    backup_path: String,
    backup_timestamp: Long,
    backup_size: Long,
    checksum: String,
  ) {
    driver.execute(-164_524_380, """
        |INSERT INTO SafeBackups(id, safe_id, backup_path, backup_timestamp, backup_size, checksum)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, safe_id)
          bindString(2, backup_path)
          bindLong(3, backup_timestamp)
          bindLong(4, backup_size)
          bindString(5, checksum)
        }
    notifyQueries(-164_524_380) { emit -> emit("SafeBackups") }
  }

  /**
   * Removes the database record only; no file at backup_path is touched.
   */
  public fun deleteBackup(id: String) {
    driver.execute(-1_678_650_346, """DELETE FROM SafeBackups WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1_678_650_346) { emit -> emit("SafeBackups") }
  }

  /**
   * Uses the same strict cutoff as deleteOldAccessLog, but on backup_timestamp and across all
   * safes.
   */
  public fun deleteOldBackups(before_timestamp: Long) {
    driver.execute(2_066_044_702, """DELETE FROM SafeBackups WHERE backup_timestamp < ?""", 1) {
          bindLong(0, before_timestamp)
        }
    notifyQueries(2_066_044_702) { emit -> emit("SafeBackups") }
  }

  /**
   * No notifyQueries follows, because VACUUM rebuilds the database file without changing any rows.
   * SQLite refuses VACUUM inside an open transaction, so this has to be called outside transaction
   * blocks.
   */
  public fun vacuum() {
    driver.execute(-364_500_162, """VACUUM""", 0)
  }

  /**
   * Holds the id for the life of the Query object. Each run after a change to Safes looks up that
   * same id.
   */
  private inner class GetSafeByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are registered per table name, so any notifyQueries call that emits Safes reaches
     * this listener.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Safes", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Safes", listener = listener)
    }

    /**
     * This identifier differs from getAllSafes' identifier, so the driver keeps the two statements
     * apart. The trailing 1 is the parameter count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_473_013_900,
        """SELECT Safes.id, Safes.name, Safes.description, Safes.created_at, Safes.last_modified, Safes.last_accessed, Safes.timeout_minutes, Safes.icon_color, Safes.password_hash, Safes.salt FROM Safes WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Gives the query a readable name when it is logged or printed.
     */
    override fun toString(): String = "SafeDatabase.sq:getSafeById"
  }

  private inner class GetSafeByNameQuery<out T : Any>(
    public val name: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Safes", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Safes", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_772_700_228,
        """SELECT Safes.id, Safes.name, Safes.description, Safes.created_at, Safes.last_modified, Safes.last_accessed, Safes.timeout_minutes, Safes.icon_color, Safes.password_hash, Safes.salt FROM Safes WHERE name = ?""",
        mapper, 1) {
      bindString(0, name)
    }

    override fun toString(): String = "SafeDatabase.sq:getSafeByName"
  }

  /**
   * Backs getSafeItems and every item-list variant's listener set. Any write that emits SafeItems
   * makes it run again.
   */
  private inner class GetSafeItemsQuery<out T : Any>(
    public val safeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeItems", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeItems", listener = listener)
    }

    /**
     * Favorites come first because 1 sorts above 0 and NULL under DESC, and newer modified_at
     * comes first within each group. For example, A (favorite, modified 5), B (not favorite, 9)
     * and C (favorite, 7) come back as C, A, B.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_574_866_362,
        """SELECT SafeItems.id, SafeItems.safe_id, SafeItems.title, SafeItems.item_type, SafeItems.encrypted_data, SafeItems.created_at, SafeItems.modified_at, SafeItems.is_favorite FROM SafeItems WHERE safe_id = ? ORDER BY is_favorite DESC, modified_at DESC""",
        mapper, 1) {
      bindString(0, safeId)
    }

    override fun toString(): String = "SafeDatabase.sq:getSafeItems"
  }

  private inner class GetSafeItemByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeItems", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeItems", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_377_610_047,
        """SELECT SafeItems.id, SafeItems.safe_id, SafeItems.title, SafeItems.item_type, SafeItems.encrypted_data, SafeItems.created_at, SafeItems.modified_at, SafeItems.is_favorite FROM SafeItems WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "SafeDatabase.sq:getSafeItemById"
  }

  private inner class GetSafeItemsByTypeQuery<out T : Any>(
    public val safeId: String,
    public val itemType: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeItems", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeItems", listener = listener)
    }

    /**
     * trimMargin strips the leading | from the second line. The first line has no margin character
     * and is kept as written.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(975_773_207,
        """SELECT SafeItems.id, SafeItems.safe_id, SafeItems.title, SafeItems.item_type, SafeItems.encrypted_data, SafeItems.created_at, SafeItems.modified_at, SafeItems.is_favorite FROM SafeItems WHERE safe_id = ? AND item_type = ? 
        |ORDER BY is_favorite DESC, modified_at DESC""".trimMargin(),
        mapper, 2) {
      bindString(0, safeId)
      bindString(1, itemType)
    }

    override fun toString(): String = "SafeDatabase.sq:getSafeItemsByType"
  }

  /**
   * Holds both search values so that each run after a change to SafeItems repeats the same search.
   */
  private inner class SearchSafeItemsQuery<out T : Any>(
    public val safeId: String,
    public val searchTerm: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeItems", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeItems", listener = listener)
    }

    /**
     * The term is bound as a parameter and joined to the % signs inside SQL with ||. Its text can
     * shape the pattern but not the statement itself.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_062_979_074,
        """SELECT SafeItems.id, SafeItems.safe_id, SafeItems.title, SafeItems.item_type, SafeItems.encrypted_data, SafeItems.created_at, SafeItems.modified_at, SafeItems.is_favorite FROM SafeItems WHERE safe_id = ? AND title LIKE '%' || ? || '%' 
        |ORDER BY is_favorite DESC, modified_at DESC""".trimMargin(),
        mapper, 2) {
      bindString(0, safeId)
      bindString(1, searchTerm)
    }

    override fun toString(): String = "SafeDatabase.sq:searchSafeItems"
  }

  /**
   * Returns a single item's attachments, newest uploaded_at first. insertSafeAttachment,
   * deleteSafeAttachment and deleteSafeItem all notify the table this listens on.
   */
  private inner class GetSafeAttachmentsQuery<out T : Any>(
    public val safeItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeAttachments", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeAttachments", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_447_745_974,
        """SELECT SafeAttachments.id, SafeAttachments.safe_item_id, SafeAttachments.filename, SafeAttachments.mime_type, SafeAttachments.encrypted_data, SafeAttachments.file_size, SafeAttachments.uploaded_at FROM SafeAttachments WHERE safe_item_id = ? ORDER BY uploaded_at DESC""",
        mapper, 1) {
      bindString(0, safeItemId)
    }

    override fun toString(): String = "SafeDatabase.sq:getSafeAttachments"
  }

  private inner class GetSafeAttachmentByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeAttachments", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeAttachments", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-262_616_113,
        """SELECT SafeAttachments.id, SafeAttachments.safe_item_id, SafeAttachments.filename, SafeAttachments.mime_type, SafeAttachments.encrypted_data, SafeAttachments.file_size, SafeAttachments.uploaded_at FROM SafeAttachments WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "SafeDatabase.sq:getSafeAttachmentById"
  }

  private inner class CountSafeAttachmentsQuery<out T : Any>(
    public val safeItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeAttachments", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeAttachments", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_652_232_035,
        """SELECT COUNT(*) FROM SafeAttachments WHERE safe_item_id = ?""", mapper, 1) {
      bindString(0, safeItemId)
    }

    override fun toString(): String = "SafeDatabase.sq:countSafeAttachments"
  }

  /**
   * Listens on SafeAttachments, so the total changes after each attachment insert or delete.
   */
  private inner class GetTotalAttachmentSizeQuery<out T : Any>(
    public val safeItemId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeAttachments", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeAttachments", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_122_479_493,
        """SELECT SUM(file_size) FROM SafeAttachments WHERE safe_item_id = ?""", mapper, 1) {
      bindString(0, safeItemId)
    }

    override fun toString(): String = "SafeDatabase.sq:getTotalAttachmentSize"
  }

  /**
   * Listens on SafeItems, so edits that leave the count unchanged, such as toggling a favorite,
   * still make it run again.
   */
  private inner class CountSafeItemsQuery<out T : Any>(
    public val safeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeItems", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeItems", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_999_338_899, """SELECT COUNT(*) FROM SafeItems WHERE safe_id = ?""",
        mapper, 1) {
      bindString(0, safeId)
    }

    override fun toString(): String = "SafeDatabase.sq:countSafeItems"
  }

  private inner class CountSafeItemsByTypeQuery<out T : Any>(
    public val safeId: String,
    public val itemType: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeItems", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeItems", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_124_204_802,
        """SELECT COUNT(*) FROM SafeItems WHERE safe_id = ? AND item_type = ?""", mapper, 2) {
      bindString(0, safeId)
      bindString(1, itemType)
    }

    override fun toString(): String = "SafeDatabase.sq:countSafeItemsByType"
  }

  /**
   * limit is fixed when the object is built, so every run returns the same maximum number of rows.
   */
  private inner class GetAccessLogQuery<out T : Any>(
    public val safeId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeAccessLog", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeAccessLog", listener = listener)
    }

    /**
     * The two parameters are bound in order, safeId then limit. LIMIT takes its bound value like
     * any other placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_756_386_643,
        """SELECT SafeAccessLog.id, SafeAccessLog.safe_id, SafeAccessLog.access_type, SafeAccessLog.timestamp, SafeAccessLog.details FROM SafeAccessLog WHERE safe_id = ? ORDER BY timestamp DESC LIMIT ?""",
        mapper, 2) {
      bindString(0, safeId)
      bindLong(1, limit)
    }

    override fun toString(): String = "SafeDatabase.sq:getAccessLog"
  }

  /**
   * since is fixed when the query is built, so a listening query keeps the same window as time
   * passes. A caller that wants a moving window has to build a new query.
   */
  private inner class GetRecentAccessQuery<out T : Any>(
    public val safeId: String,
    public val since: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeAccessLog", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeAccessLog", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_034_216_788,
        """SELECT SafeAccessLog.id, SafeAccessLog.safe_id, SafeAccessLog.access_type, SafeAccessLog.timestamp, SafeAccessLog.details FROM SafeAccessLog WHERE safe_id = ? AND timestamp > ? ORDER BY timestamp DESC""",
        mapper, 2) {
      bindString(0, safeId)
      bindLong(1, since)
    }

    override fun toString(): String = "SafeDatabase.sq:getRecentAccess"
  }

  /**
   * Listens on SafeBackups, which insertBackup, deleteBackup, deleteOldBackups and deleteSafe all
   * notify.
   */
  private inner class GetBackupsForSafeQuery<out T : Any>(
    public val safeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeBackups", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeBackups", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(995_840_402,
        """SELECT SafeBackups.id, SafeBackups.safe_id, SafeBackups.backup_path, SafeBackups.backup_timestamp, SafeBackups.backup_size, SafeBackups.checksum FROM SafeBackups WHERE safe_id = ? ORDER BY backup_timestamp DESC""",
        mapper, 1) {
      bindString(0, safeId)
    }

    override fun toString(): String = "SafeDatabase.sq:getBackupsForSafe"
  }

  private inner class GetBackupByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SafeBackups", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SafeBackups", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_178_907_391,
        """SELECT SafeBackups.id, SafeBackups.safe_id, SafeBackups.backup_path, SafeBackups.backup_timestamp, SafeBackups.backup_size, SafeBackups.checksum FROM SafeBackups WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "SafeDatabase.sq:getBackupById"
  }

  /**
   * Listens on Safes because last_accessed lives there. updateSafeAccess notifies Safes, so this
   * value changes after each recorded access.
   */
  private inner class GetLastAccessTimeQuery<out T : Any>(
    public val safeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Safes", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Safes", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_888_116_908,
        """SELECT MAX(last_accessed) FROM Safes WHERE id = ?""", mapper, 1) {
      bindString(0, safeId)
    }

    override fun toString(): String = "SafeDatabase.sq:getLastAccessTime"
  }

  /**
   * Listens on Safes, so a timeout changed through updateSafeSettings reaches anyone observing
   * this query.
   */
  private inner class GetSafeTimeoutQuery<out T : Any>(
    public val safeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Safes", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Safes", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-753_250_713, """SELECT timeout_minutes FROM Safes WHERE id = ?""",
        mapper, 1) {
      bindString(0, safeId)
    }

    override fun toString(): String = "SafeDatabase.sq:getSafeTimeout"
  }
}
