/*
 * Exposes the generated database to callers: clipboardSchema returns the shared ClipboardSchema
 * object, and createClipboardDatabase wraps the given driver in a new ClipboardDatabaseImpl.
 */
package biz.torsano.clipboard.data.local.db.composeApp

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import biz.torsano.clipboard.data.local.db.ClipboardDatabase

import kotlin.reflect.KClass

public fun clipboardSchema(klass: KClass<ClipboardDatabase>):
    SqlSchema<QueryResult.Value<Unit>> = ClipboardDatabaseImpl.ClipboardSchema

public fun createClipboardDatabase(klass: KClass<ClipboardDatabase>, driver: SqlDriver):
    ClipboardDatabase = ClipboardDatabaseImpl(driver)
