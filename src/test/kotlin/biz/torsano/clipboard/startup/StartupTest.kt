/*
 * Tests pieces the program uses at startup: hotkey parsing of the default settings, the
 * single-instance lock, the autostart desktop entry, and the crash handler. Tests that need
 * another home directory or launch command change JVM system properties and restore them in
 * finally. The crash test starts a child JVM with CrashProbe as its entry point. The child throws
 * on a thread so the handler's log and exit code can be checked from outside.
 */
package biz.torsano.clipboard.startup

import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.data.local.repository.AppSettingsRepository
import biz.torsano.clipboard.data.repository.SettingsRepositoryImpl
import biz.torsano.clipboard.di.ServiceFactory
import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.services.StartupSettingsService
import biz.torsano.clipboard.platform.HotkeyManager
import biz.torsano.clipboard.platform.hotkey.VirtualKeyMap
import biz.torsano.clipboard.platform.instance.SingleInstanceLock
import biz.torsano.clipboard.platform.startup.DesktopStartupRegistrationManager
import biz.torsano.clipboard.util.TextUtils
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class StartupTest {
    /**
     * Each test instance gets its own directory for the database, lock file, autostart entries and
     * crash logs.
     */
    private val tmp: File = Files.createTempDirectory("startup-test").toFile()

    private fun settingsRepository(): AppSettingsRepository {
        // Every call opens a new connection on the same file.
        val driver = ServiceFactory.createSqlDriver("jdbc:sqlite:" + File(tmp, "test.db").absolutePath)
        return AppSettingsRepository(ClipboardDatabase(driver), Json { ignoreUnknownKeys = true })
    }

    /** Hotkeys as main.kt registers them: the stored settings parsed into an AWT mask and a key code. */
    @Test
    fun defaultHotkeysParseToCtrlShiftVAndM() {
        // A new database yields the default settings.
        val settings = settingsRepository().loadSettings()
        val ctrlShift = InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK
        assertEquals(ctrlShift, TextUtils.parseModifierMask(settings.hotkeyModifiersClipboard))
        assertEquals(ctrlShift, TextUtils.parseModifierMask(settings.hotkeyModifiersScratchPad))
        // VirtualKeyMap turns the stored key character into an AWT key code.
        assertEquals(KeyEvent.VK_V, VirtualKeyMap.map[settings.hotkeyKeyClipboard])
        assertEquals(KeyEvent.VK_M, VirtualKeyMap.map[settings.hotkeyKeyScratchPad])
    }

    /** A second guard fails while the first holds the lock; after release it can be taken again. */
    @Test
    fun singleInstanceGuard() {
        val home = System.getProperty("user.home")
        // Pointing user.home at tmp puts the lock file in the test directory. The finally block
        // restores the real value.
        System.setProperty("user.home", tmp.absolutePath)
        try {
            val first = SingleInstanceLock()
            assertTrue(first.tryAcquire())
            val lockFile = File(tmp, ".cunningclipboard/CunningClipboard.lock")
            // The lock file begins with this process's id followed by a colon.
            assertTrue(lockFile.readText().startsWith("${ProcessHandle.current().pid()}:"))
            assertFalse(SingleInstanceLock().tryAcquire())
            first.release()
            val third = SingleInstanceLock()
            assertTrue(third.tryAcquire())
            // Released so the lock file doesn't stay held.
            third.release()
        } finally {
            System.setProperty("user.home", home)
        }
    }

    /** Saving startWithSystem writes or removes the XDG autostart entry; sync restores a lost one. */
    @Test
    fun startWithSystemFollowsSetting() = runBlocking {
        val autostart = File(tmp, "autostart")
        // Reports every hotkey as free and ignores applied settings.
        val noHotkeys = object : HotkeyManager {
            override fun registerHotkey(modifiers: Int, key: Char, callback: () -> Unit) = true
            override fun isRegistered(modifiers: Int, key: Char) = false
            override fun dispose() {}
            override fun applySettings(settings: AppSettings) {}
        }
        val service = StartupSettingsService(
            SettingsRepositoryImpl(settingsRepository()), noHotkeys,
            DesktopStartupRegistrationManager(autostart), CoroutineScope(Dispatchers.IO)
        )
        val entry = File(autostart, "cunningclipboard.desktop")
        // saveSettings is awaited here, so the entry is checked right after each save without
        // polling.
        service.saveSettings(service.getSettings().copy(startWithSystem = false))
        assertFalse(entry.exists())
        service.saveSettings(service.getSettings().copy(startWithSystem = true))
        assertTrue(entry.readText().contains("Exec="))
        entry.delete()
        // The setting is still on, so syncing writes the deleted entry again.
        service.syncStartupRegistration()
        assertTrue(entry.exists())
        service.saveSettings(service.getSettings().copy(startWithSystem = false))
        assertFalse(entry.exists())
    }

    /** Started as a jar from a folder with a space, the autostart entry runs that jar. */
    @Test
    fun autostartEntryRunsAJarFromAFolderWithASpace() {
        // Keeps both properties so the finally block can restore them.
        val saved = listOf("sun.java.command", "java.class.path").associateWith { System.getProperty(it) }
        System.setProperty("sun.java.command", "/tmp/dir with space/app.jar --x")
        System.setProperty("java.class.path", "/tmp/dir with space/app.jar")
        try {
            val autostart = File(tmp, "autostart-jar")
            assertTrue(DesktopStartupRegistrationManager(autostart).register())
            val exec = File(autostart, "cunningclipboard.desktop").readLines().single { it.startsWith("Exec=") }
            // The jar path with a space is quoted. The argument after the jar in sun.java.command
            // follows it.
            assertTrue(exec.endsWith(" -jar \"/tmp/dir with space/app.jar\" --x"), exec)
        } finally {
            saved.forEach { (key, value) -> System.setProperty(key, value) }
        }
    }

    /** An uncaught exception writes ~/.cunningclipboard/crash-<ms>.log and ends the process with 1. */
    @Test
    fun crashHandlerWritesLogAndExits() {
        val java = File(System.getProperty("java.home"), "bin/java").absolutePath
        // The child runs headless on this test's classpath, with its home in tmp, so the crash log
        // lands there.
        val process = ProcessBuilder(
            java, "-Duser.home=${tmp.absolutePath}", "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), CrashProbe::class.java.name
        ).redirectErrorStream(true).start()
        // Reads the merged output to the end so the child can't block on a full pipe.
        process.inputStream.readAllBytes()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        // Exit code 1 comes from the handler. If the handler didn't end the process, the child
        // would end normally after main's sleep.
        assertEquals(1, process.exitValue())
        val logs = File(tmp, ".cunningclipboard").listFiles { f -> f.name.startsWith("crash-") }!!
        assertEquals(1, logs.size)
        // Exactly one crash log exists, and it carries the thrown message.
        assertTrue(logs[0].readText().contains("Message: probe failure"))
    }
}

/** Runs in a child JVM: throws on a thread so the program's crash handler takes over. */
object CrashProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        // Installed before the thread starts, so the exception reaches the program's handler.
        biz.torsano.clipboard.installExceptionHandler()
        // join waits until the thread has thrown.
        Thread { throw IllegalStateException("probe failure") }.apply { start(); join() }
        // Keeps main running so the exit value can only come from the handler.
        Thread.sleep(30_000)
    }
}
