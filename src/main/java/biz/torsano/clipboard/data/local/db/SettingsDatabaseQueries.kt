/*
 * Reads and writes key-value rows in the Settings table through the driver. Each write notifies
 * listeners registered under "Settings", so live getSetting queries learn that their results
 * changed.
 */
package biz.torsano.clipboard.data.local.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SettingsDatabaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A missing key gives an empty result, but a stored NULL value fails at the !!.
   */
  public fun getSetting(key: String): Query<String> = GetSettingQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  public fun lastInsertRowId(): ExecutableQuery<Long> = Query(-1540674092, driver, "SettingsDatabase.sq", "lastInsertRowId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertOrUpdateSetting(id: String, `value`: String) {
    // INSERT OR REPLACE overwrites the existing row when id collides with the table's key.
    driver.execute(-908756327, """INSERT OR REPLACE INTO Settings(id, value) VALUES (?, ?)""", 2) {
          bindString(0, id)
          bindString(1, value)
        }
    // Runs after the write so listeners only re-query once the row has changed.
    notifyQueries(-908756327) { emit ->
      emit("Settings")
    }
  }

  private inner class GetSettingQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // The listener is keyed by the same table name that insertOrUpdateSetting emits, so setting
      // writes reach it.
      driver.addListener("Settings", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Settings", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1175242860, """SELECT value FROM Settings WHERE id = ?""", mapper, 1) {
          bindString(0, key)
        }

    override fun toString(): String = "SettingsDatabase.sq:getSetting"
  }
}
