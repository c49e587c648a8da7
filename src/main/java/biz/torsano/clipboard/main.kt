package biz.torsano.clipboard

import androidx.compose.ui.window.application
import biz.torsano.clipboard.di.appModule
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.platform.ClipboardSync
import biz.torsano.clipboard.platform.HotkeyManager
import biz.torsano.clipboard.platform.InstanceGuard
import java.io.File
import java.time.Instant
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import org.apache.logging.log4j.LogManager
import org.koin.core.context.startKoin
import org.koin.java.KoinJavaComponent

/**
 * Setup order matters: native paths and system properties are set before Koin creates any
 * component, and the single-instance check runs before hotkeys or clipboard watching start.
 */
fun main(args: Array<String>) {

    // Disable Jansi console support in Log4j
    System.setProperty("log4j.skipJansi", "true")

    // Configure native library path for jpackage
    configureNativeLibraryPath()

    // Failures of this Log4j setup call are ignored
    try {
        LogManager.getContext(false)
    } catch (ignored: Exception) {
    }

    // Hide from dock on macOS
    System.setProperty("apple.awt.UIElement", "true")
    // These properties are read when AWT starts, so they only take effect if set before any window
    // or toolkit class loads.
    System.setProperty("apple.laf.useScreenMenuBar", "false")
    System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Cunning Clipboard")

    // Installed before Koin starts so failures during component creation also produce a crash log
    // and exit.
    installExceptionHandler()

    startKoin {
        modules(appModule)
    }

    val koin = KoinJavaComponent.getKoin()

    val instanceGuard = koin.get<InstanceGuard>()

    // A second launch exits with status 0 without touching hotkeys or the clipboard.
    if (!instanceGuard.tryAcquire()) {
        exitProcess(0) // Exit early if already running
    }

    // The shutdown hook also frees the guard when exiting through exitProcess, which skips the
    // onExit path.
    Runtime.getRuntime().addShutdownHook(Thread {
        instanceGuard.release()
    })

    val hotkeyManager = koin.get<HotkeyManager>()
    val clipboardManager = koin.get<biz.torsano.clipboard.platform.ClipboardManager>()
    val importer = koin.get<biz.torsano.clipboard.viewmodel.ClipboardImporter>()
    val startupSettingsService = koin.get<biz.torsano.clipboard.domain.services.StartupSettingsService>()
    val clipboardSync = koin.get<ClipboardSync>()

    // Syncing first means the import sees the current system clipboard rather than a stale copy.
    val handleScratchPadHotkey = {
        clipboardSync.captureFocus()  // Sync before import
        importer.toggleWorkTimeWindow()
    }

    val handleClipboardHotkey = {
        clipboardSync.captureFocus()  // Sync before import
        importer.toggleStatusWindow()
    }

    // Load hotkey config from settings
    val cachedSettings = startupSettingsService.settings
    val scratchPadModifiers = biz.torsano.clipboard.util.TextUtils.parseModifierMask(cachedSettings.hotkeyModifiersScratchPad)
    val clipboardModifiers = biz.torsano.clipboard.util.TextUtils.parseModifierMask(cachedSettings.hotkeyModifiersClipboard)

    (hotkeyManager as? biz.torsano.clipboard.platform.hotkey.DesktopHotkeyManager)?.initialize()

    // Started before hotkeys register, so clipboard state is tracked by the time a hotkey can
    // fire.
    clipboardManager.startMonitoring()
    // Resolving the service starts collecting captures now, not on the panel's first opening.
    koin.get<biz.torsano.clipboard.domain.services.ClipboardService>()

    // Sync startup registration with OS
    startupSettingsService.syncStartupRegistration()

    val clipboardHotkeyRegistered = hotkeyManager.registerHotkey(
        clipboardModifiers,
        cachedSettings.hotkeyKeyClipboard,
        handleClipboardHotkey
    )

    // A failed registration aborts startup; the uncaught exception handler then writes a crash log
    // and exits with status 1.
    if (!clipboardHotkeyRegistered) {
        throw RuntimeException("Hotkey not registered")
    }

    val scratchPadHotkeyRegistered = hotkeyManager.registerHotkey(
        scratchPadModifiers,
        cachedSettings.hotkeyKeyScratchPad,
        handleScratchPadHotkey
    )

    if (!scratchPadHotkeyRegistered) {
        throw RuntimeException("Hotkey not registered")
    }



    // Blocks until the window closes; the exit callback disposes hotkeys and frees the guard
    // before the application ends.
    application {
        App(
            onExit = {
                hotkeyManager.dispose()
                instanceGuard.release()
                exitApplication()
            }
        )
    }
}

/**
 * Configure native library path for jpackage bundled app.
 * Must be called before any native library usage (SQLite, JNA).
 */
fun configureNativeLibraryPath() {
    val logger = CunningLogger.factory.create("Main")
    // Empty when not running from a jpackage launcher, which skips all native path setup. Example:
    // "/opt/app/bin/launcher" becomes "/opt/app/bin".
    val appPath = System.getProperty("jpackage.app-path", "")
        .substringBeforeLast(File.separator)
    logger.debug("JPackage app path: $appPath")
    if (appPath.isNotEmpty()) {
        // Determine architecture from system property
        val os = System.getProperty("os.arch")
        // Unknown architectures fall back to x86_64.
        val architecture = when (os) {
            "x86_64", "amd64", "x86-64" -> "x86_64"
            "aarch64", "arm64", "darwin-aarch64" -> "aarch64"
            else -> "x86_64" // Default fallback
        }

        // Check multiple possible library locations
        val libPath = when {
            // Architecture folder next to the app path
            File(appPath + "/" + architecture).exists() -> appPath + "/" + architecture
            // Architecture folder in the sibling app/ directory
            File(appPath + "/../app/" + architecture).exists() -> appPath + "/../app/" + architecture
            // Also check app/ directly
            File(appPath + "/app/" + architecture).exists() -> appPath + "/app/" + architecture
            else -> {
                // Although the message mentions a default classpath, the process always exits with
                // -1 here.
                logger.warn("Could not find JNA resource path, using default classpath")
                exitProcess(-1)
            }
        }

        // Set JNA system properties
        System.setProperty("jna.boot.library.path", libPath)
        System.setProperty("jna.library.path", libPath)
        // These flags restrict JNA to libPath only, so the bundled folder must hold every native
        // library it needs.
        System.setProperty("jna.nosys", "true")
        System.setProperty("jna.noclasspath", "true")
        System.setProperty("jna.nounpack", "true")

        // Set SQLite JDBC lib path
        System.setProperty("org.sqlite.lib.path", libPath)

        logger.debug("Setting JNA library path to: $libPath")
    }
}

fun installExceptionHandler() {
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        handleUncaughtException(thread, throwable)
    }
}

/**
 * Always ends the process with status 1, even if logging or writing the file throws first.
 */
fun handleUncaughtException(thread: Thread, throwable: Throwable) {
    // Log the uncaught exception
    CunningLogger.factory.create("UncaughtExceptionHandler")
        .warn("Uncaught exception in thread: ${thread.name} - ${throwable.message}", throwable)

    // Write crash log to file
    val crashFile = File(System.getProperty("user.home") + "/.cunningclipboard/crash-" + System.currentTimeMillis() + ".log")
    // Ensures the .cunningclipboard folder exists so writeText does not fail on first crash.
    crashFile.parentFile.mkdirs()

    crashFile.writeText(
        """
        === APPLICATION CRASH ===
        Time: ${Instant.now()}
        Thread: ${thread.name}
        Exception: ${throwable::class.simpleName}
        Message: ${throwable.message}
        
        Stack Trace:
        ${throwable.stackTraceToString()}
        
        System Info:
        OS: ${System.getProperty("os.name")} ${System.getProperty("os.version")}
        Java: ${System.getProperty("java.version")}
        Architecture: ${System.getProperty("os.arch")}
    """.trimIndent()
    )

    // Show error dialog
    SwingUtilities.invokeLater {
        // Queued on the Swing thread, but exitProcess below may run before the dialog is shown.
        JOptionPane.showMessageDialog(
            null,
            "Application encountered an error and will exit.\n\n" +
            "Error: ${throwable.message}\n\n" +
            "Crash log saved to: ${crashFile.absolutePath}",
            "Application Error",
            JOptionPane.ERROR_MESSAGE
        )
    }

    // Exit the application
    exitProcess(1)
}
