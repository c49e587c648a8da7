/*
 * Declares a transactional database handle that exposes four groups of queries. Its companion
 * supplies the schema and builds an instance from a driver, and both pass the interface's class to
 * the imported helpers.
 */
package biz.torsano.clipboard.data.local.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import biz.torsano.clipboard.data.local.db.composeApp.clipboardSchema
import biz.torsano.clipboard.data.local.db.composeApp.createClipboardDatabase
import biz.torsano.clipboard.data.local.db.safe.SafeDatabaseQueries

public interface ClipboardDatabase : Transacter {
  public val clipboardDatabaseQueries: ClipboardDatabaseQueries

  public val scratchPadDatabaseQueries: ScratchPadDatabaseQueries

  public val settingsDatabaseQueries: SettingsDatabaseQueries

  public val safeDatabaseQueries: SafeDatabaseQueries

  public companion object {
    /**
     * This is a getter with no backing field, so every access calls clipboardSchema again.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = clipboardSchema(ClipboardDatabase::class)

    /**
     * Lets callers write ClipboardDatabase(driver) as if calling a constructor.
     */
    public operator fun invoke(driver: SqlDriver): ClipboardDatabase =
        createClipboardDatabase(ClipboardDatabase::class, driver)
  }
}
