/*
 * Builds the database driver and the desktop services that the module binds, with a new instance
 * from every call. The parameterless createSqlDriver fixes where the database file lives and hands
 * its JDBC URL to the overload, so both paths open the database with the same settings.
 */
package biz.torsano.clipboard.di

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.platform.BrowserLauncher
import biz.torsano.clipboard.platform.ClipboardManager
import biz.torsano.clipboard.platform.ClipboardSync
import biz.torsano.clipboard.platform.HotkeyManager
import biz.torsano.clipboard.platform.InstanceGuard
import biz.torsano.clipboard.platform.PlatformMonitor
import biz.torsano.clipboard.platform.StartupRegistrationManager
import biz.torsano.clipboard.platform.clipboard.DesktopClipboardManager
import biz.torsano.clipboard.platform.focus.DesktopNativeFocusManager
import biz.torsano.clipboard.platform.hotkey.DesktopHotkeyManager
import biz.torsano.clipboard.platform.instance.SingleInstanceLock
import biz.torsano.clipboard.platform.startup.DesktopStartupRegistrationManager
import biz.torsano.clipboard.platform.tray.SystemTrayManager
import java.io.File
import java.util.Properties

/**
 * Creates the platform services and the database driver that [appModule] binds.
 */
object ServiceFactory {
    /**
     * SQLite file in the app's folder (~/.cunningclipboard); a new database (user_version 0) gets
     * the schema, and foreign keys are on for every connection.
     */
    fun createSqlDriver(): SqlDriver {
        val dir = File(System.getProperty("user.home"), ".cunningclipboard")
        // SQLite cannot create the database file in a folder that does not exist; mkdirs just
        // returns false when the folder is already there.
        dir.mkdirs()
        val dbFile = File(dir, "cunningclipboard.db")
        return createSqlDriver("jdbc:sqlite:${dbFile.absolutePath}")
    }

    /**
     * Accepts any JDBC SQLite URL, so callers can open another file or an in-memory database with
     * the same schema and foreign-key setting.
     */
    fun createSqlDriver(url: String): SqlDriver =
        JdbcSqliteDriver(url, Properties().apply { put("foreign_keys", "true") }, ClipboardDatabase.Schema)

    fun createClipboardManager(): ClipboardManager = DesktopClipboardManager()

    fun createHotkeyManager(): HotkeyManager = DesktopHotkeyManager()

    /**
     * The tray manager is what serves as the platform monitor.
     */
    fun createPlatformMonitor(): PlatformMonitor = SystemTrayManager()

    fun createBrowserLauncher(): BrowserLauncher = BrowserLauncher()

    /**
     * The native focus manager is handed out as the ClipboardSync interface.
     */
    fun createFocusManager(): ClipboardSync = DesktopNativeFocusManager()

    fun createInstanceGuard(): InstanceGuard = SingleInstanceLock()

    fun createStartupRegistrationManager(): StartupRegistrationManager = DesktopStartupRegistrationManager()
}
