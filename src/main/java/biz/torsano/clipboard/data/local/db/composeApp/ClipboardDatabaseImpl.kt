/*
 * Builds the SQL schema and the database object for the clipboard, safe, scratch pad and settings
 * stores. ClipboardDatabaseImpl hands one SqlDriver to TransacterImpl and to each of its four
 * query objects, so statements from every query group go through the same driver and can share its
 * transactions. ClipboardSchema holds the schema version and the create step, which issues all
 * table statements and then all index statements on the driver it is given. Callers reach both the
 * schema and a database instance through the functions in ClipboardDatabaseFactoryKt.
 */
package biz.torsano.clipboard.data.local.db.composeApp

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.data.local.db.ClipboardDatabaseQueries
import biz.torsano.clipboard.data.local.db.ScratchPadDatabaseQueries
import biz.torsano.clipboard.data.local.db.SettingsDatabaseQueries
import biz.torsano.clipboard.data.local.db.safe.SafeDatabaseQueries

/**
 * Internal, so code outside the module sees it only as ClipboardDatabase. The driver is not kept
 * as a field here; it is passed on to the superclass and to each query object.
 */
internal class ClipboardDatabaseImpl(
    driver: SqlDriver,
) : TransacterImpl(driver), ClipboardDatabase {
  /**
   * Each query object is built eagerly when the database is constructed and keeps this driver, so
   * one ClipboardDatabaseImpl has one fixed instance per query group.
   */
  override val clipboardDatabaseQueries: ClipboardDatabaseQueries =
      ClipboardDatabaseQueries(driver)

  override val safeDatabaseQueries: SafeDatabaseQueries = SafeDatabaseQueries(driver)

  override val scratchPadDatabaseQueries: ScratchPadDatabaseQueries =
      ScratchPadDatabaseQueries(driver)

  override val settingsDatabaseQueries: SettingsDatabaseQueries = SettingsDatabaseQueries(driver)

  /**
   * Holds no state, so the same object serves every driver it is handed.
   */
  public object ClipboardSchema : SqlSchema<QueryResult.Value<Unit>> {
    // Drivers compare this number with the version recorded in the database to decide whether to
    // call create or migrate.
    override val version: Long
      get() = 1

    // Runs each statement separately and in a fixed order: all tables first, then all indexes,
    // because CREATE INDEX fails when its table does not exist yet. No statement uses IF NOT
    // EXISTS, so calling create on a database that already has these tables fails on the first
    // statement.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // A null identifier tells the driver not to cache this prepared statement, and parameters =
      // 0 means no binder is needed. trimMargin strips everything up to each leading '|', so the
      // SQL arrives without the Kotlin indentation. isPinned has no NOT NULL: an insert that omits
      // it stores 0, while an explicit NULL stays NULL.
      driver.execute(
          identifier = null,
          sql =
              """
          |CREATE TABLE ClipboardItems (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    contentType TEXT NOT NULL,
          |    searchable TEXT NOT NULL,
          |    displayText TEXT NOT NULL,
          |    plainText TEXT NOT NULL,
          |    isPinned INTEGER DEFAULT 0,
          |    createdAt TEXT NOT NULL,
          |    sourceApp TEXT NOT NULL,
          |    appIcon BLOB,
          |    windowTitle TEXT,
          |    contentHash TEXT,
          |    bgColor INTEGER,
          |    availableFormats Text NOT NULL,
          |    thumbnail BLOB,
          |    filePaths TEXT
          |)
          """
              .trimMargin(),
          parameters = 0,
      )
      // Each format row belongs to one ClipboardItems row. When foreign key enforcement is
      // switched on for the connection, SQLite deletes an item's formats along with the item.
      // AUTOINCREMENT keeps the ids of deleted rows from being reused.
      driver.execute(
          identifier = null,
          sql =
              """
          |CREATE TABLE ClipboardFormats (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    itemId INTEGER NOT NULL,
          |    formatName TEXT NOT NULL,
          |    formatData BLOB NOT NULL,
          |    FOREIGN KEY (itemId) REFERENCES ClipboardItems(id) ON DELETE CASCADE
          |)
          """
              .trimMargin(),
          parameters = 0,
      )
      // Safe ids are TEXT primary keys, so the caller supplies them, and inserting an id that
      // already exists fails. The defaults fill in description, timeout and colour when an insert
      // omits them, while last_accessed may stay NULL.
      driver.execute(
          identifier = null,
          sql =
              """
          |CREATE TABLE Safes (
          |    id TEXT PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    description TEXT NOT NULL DEFAULT '',
          |    created_at INTEGER NOT NULL,
          |    last_modified INTEGER NOT NULL,
          |    last_accessed INTEGER,
          |    timeout_minutes INTEGER NOT NULL DEFAULT 15, -- Session timeout in minutes (-1 = infinite)
          |    icon_color TEXT NOT NULL DEFAULT '#2196F3',
          |    password_hash TEXT NOT NULL, -- SHA-256 hash of master password + salt
          |    salt TEXT NOT NULL -- Unique salt for this safe
          |)
          """
              .trimMargin(),
          parameters = 0,
      )
      // Items cascade from Safes, so deleting a safe removes its items and, through the next
      // table, their attachments, provided foreign key enforcement is on. is_favorite has no NOT
      // NULL, so it can hold NULL as well as its default 0.
      driver.execute(
          identifier = null,
          sql =
              """
          |CREATE TABLE SafeItems (
          |    id TEXT PRIMARY KEY,
          |    safe_id TEXT NOT NULL,
          |    title TEXT NOT NULL, -- Unencrypted for search/display
          |    item_type TEXT NOT NULL, -- PASSWORD, SECURE_NOTE, CREDIT_CARD, etc.
          |    encrypted_data TEXT NOT NULL, -- JSON encrypted with AES
          |    created_at INTEGER NOT NULL,
          |    modified_at INTEGER NOT NULL,
          |    is_favorite INTEGER DEFAULT 0,
          |    FOREIGN KEY (safe_id) REFERENCES Safes(id) ON DELETE CASCADE
          |)
          """
              .trimMargin(),
          parameters = 0,
      )
      // This is the second cascade level, Safes to SafeItems to SafeAttachments. file_size sits in
      // its own column, so the size can be read without loading encrypted_data.
      driver.execute(
          identifier = null,
          sql =
              """
          |CREATE TABLE SafeAttachments (
          |    id TEXT PRIMARY KEY,
          |    safe_item_id TEXT NOT NULL,
          |    filename TEXT NOT NULL, -- Original filename (unencrypted)
          |    mime_type TEXT NOT NULL, -- File type (unencrypted)
          |    encrypted_data BLOB NOT NULL, -- File content encrypted with AES
          |    file_size INTEGER NOT NULL, -- Original file size
          |    uploaded_at INTEGER NOT NULL,
          |    FOREIGN KEY (safe_item_id) REFERENCES SafeItems(id) ON DELETE CASCADE
          |)
          """
              .trimMargin(),
          parameters = 0,
      )
      // Log rows get increasing integer ids from AUTOINCREMENT and are removed together with their
      // safe through the cascade.
      driver.execute(
          identifier = null,
          sql =
              """
          |CREATE TABLE SafeAccessLog (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    safe_id TEXT NOT NULL,
          |    access_type TEXT NOT NULL, -- UNLOCK, LOCK, ITEM_VIEW, ITEM_EDIT, etc.
          |    timestamp INTEGER NOT NULL,
          |    details TEXT, -- Additional context (item_id, etc.)
          |    FOREIGN KEY (safe_id) REFERENCES Safes(id) ON DELETE CASCADE
          |)
          """
              .trimMargin(),
          parameters = 0,
      )
      // Backup rows record a path, size and checksum, not the backup content itself. Like the
      // other safe tables, they are removed when their safe is deleted.
      driver.execute(
          identifier = null,
          sql =
              """
          |CREATE TABLE SafeBackups (
          |    id TEXT PRIMARY KEY,
          |    safe_id TEXT NOT NULL,
          |    backup_path TEXT NOT NULL,
          |    backup_timestamp INTEGER NOT NULL,
          |    backup_size INTEGER NOT NULL,
          |    checksum TEXT NOT NULL, -- SHA-256 of backup file
          |    FOREIGN KEY (safe_id) REFERENCES Safes(id) ON DELETE CASCADE
          |)
          """
              .trimMargin(),
          parameters = 0,
      )
      // Dates here are TEXT, while lastSyncTimestamp is INTEGER. The flag columns default to 0 and
      // tokenType defaults to 'OWNER', so an insert needs only the NOT NULL columns without a
      // default: id, title, content, crdtState, crdtVersion, createdAt, lastModified,
      // collaborationKey and creatorUserId.
      driver.execute(
          identifier = null,
          sql =
              """
          |CREATE TABLE ScratchPadItems (
          |    id TEXT PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    crdtState BLOB NOT NULL,
          |    crdtVersion TEXT NOT NULL,
          |    createdAt TEXT NOT NULL,
          |    lastModified TEXT NOT NULL,
          |    lastSyncTimestamp INTEGER,
          |    isCollaborationEnabled INTEGER NOT NULL DEFAULT 0,
          |    collaborationKey TEXT NOT NULL,
          |    creatorUserId TEXT NOT NULL,
          |    roomToken TEXT,
          |    viewerToken TEXT,
          |    tokenType TEXT NOT NULL DEFAULT 'OWNER',
          |    isReadOnly INTEGER NOT NULL DEFAULT 0,
          |    isImported INTEGER NOT NULL DEFAULT 0
          |)
          """
              .trimMargin(),
          parameters = 0,
      )
      // documentId is a plain TEXT column with no foreign key, so deleting a ScratchPadItems row
      // leaves its pending updates in place. Rows get increasing ids from AUTOINCREMENT.
      driver.execute(
          identifier = null,
          sql =
              """
          |CREATE TABLE PendingUpdates (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    documentId TEXT NOT NULL,
          |    updateData BLOB NOT NULL,
          |    stateVector BLOB NOT NULL,
          |    timestamp INTEGER NOT NULL
          |)
          """
              .trimMargin(),
          parameters = 0,
      )
      // Key-value table in which id is the key. A second plain insert with the same id fails on
      // the primary key, and values stored in the TEXT column take text affinity.
      driver.execute(
          identifier = null,
          sql =
              """
          |CREATE TABLE Settings (
          |    id TEXT PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """
              .trimMargin(),
          parameters = 0,
      )
      // A DESC index on a TEXT date orders rows by string comparison. createdAt therefore sorts by
      // time only if the stored text sorts that way, as a zero-padded, year-first format does.
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_clipboarditems_createdat ON ClipboardItems(createdAt DESC)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_clipboarditems_searchable ON ClipboardItems(searchable)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_clipboarditems_ispinned ON ClipboardItems(isPinned)",
          parameters = 0,
      )
      // The index is not UNIQUE, so several items may share a hash and NULL hashes are allowed; it
      // only speeds up lookups by hash.
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_clipboarditems_contenthash ON ClipboardItems(contentHash)",
          parameters = 0,
      )
      // Indexing the foreign key column lets lookups and cascaded deletes find an item's formats
      // without scanning all of ClipboardFormats.
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_clipboardformats_itemid ON ClipboardFormats(itemId)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql =
              "CREATE INDEX idx_clipboardformats_formatName ON ClipboardFormats(formatName)",
          parameters = 0,
      )
      // This index covers ClipboardItems.plainText. Index names must be unique across the
      // database, so a new index needs a name not already used here.
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_clipboardformats_plainText ON ClipboardItems(plainText)",
          parameters = 0,
      )
      // last_accessed can be NULL, and SQLite treats NULL as smaller than any value, so under DESC
      // order safes that have never been accessed come last.
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_safes_last_modified ON Safes(last_modified DESC)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_safes_name ON Safes(name)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_safes_last_accessed ON Safes(last_accessed DESC)",
          parameters = 0,
      )
      // Each safe child table is indexed on its parent-id column, so per-safe or per-item queries
      // and cascaded deletes avoid a full table scan.
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_safeitems_safe_id ON SafeItems(safe_id)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_safeitems_title ON SafeItems(title)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_safeitems_type ON SafeItems(item_type)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_safeitems_modified ON SafeItems(modified_at DESC)",
          parameters = 0,
      )
      // is_favorite may hold 0, 1 or NULL, and a filter on is_favorite = 0 does not match NULL
      // rows.
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_safeitems_favorite ON SafeItems(is_favorite)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_safeattachments_item_id ON SafeAttachments(safe_item_id)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_safeattachments_filename ON SafeAttachments(filename)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_safeaccesslog_safe_id ON SafeAccessLog(safe_id)",
          parameters = 0,
      )
      // Timestamps in the safe tables are INTEGER, so DESC order here is numeric, unlike the TEXT
      // dates of the clipboard and scratch pad tables.
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_safeaccesslog_timestamp ON SafeAccessLog(timestamp DESC)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql =
              "CREATE INDEX idx_safeaccesslog_access_type ON SafeAccessLog(access_type)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_safebackups_safe_id ON SafeBackups(safe_id)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql =
              "CREATE INDEX idx_safebackups_timestamp ON SafeBackups(backup_timestamp DESC)",
          parameters = 0,
      )
      // ScratchPadItems dates are TEXT, so these DESC indexes order by string comparison, just as
      // idx_clipboarditems_createdat does.
      driver.execute(
          identifier = null,
          sql =
              "CREATE INDEX idx_scratchPaditems_createdat ON ScratchPadItems(createdAt DESC)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql =
              "CREATE INDEX idx_scratchPaditems_lastModified ON ScratchPadItems(lastModified DESC)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_scratchPaditems_id ON ScratchPadItems(id)",
          parameters = 0,
      )
      // Pending updates are found by document id. With the ascending timestamp index that follows,
      // the oldest updates come first when read in index order.
      driver.execute(
          identifier = null,
          sql = "CREATE INDEX idx_pendingupdates_documentid ON PendingUpdates(documentId)",
          parameters = 0,
      )
      driver.execute(
          identifier = null,
          sql =
              "CREATE INDEX idx_pendingupdates_timestamp ON PendingUpdates(timestamp ASC)",
          parameters = 0,
      )
      // QueryResult.Unit is the immediate value that the QueryResult.Value<Unit> return type
      // needs; create yields no data beyond the schema it builds.
      return QueryResult.Unit
    }

    // With version at 1 there is no earlier schema to upgrade from. This migrate runs no SQL,
    // ignores its callbacks and returns QueryResult.Unit at once.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
