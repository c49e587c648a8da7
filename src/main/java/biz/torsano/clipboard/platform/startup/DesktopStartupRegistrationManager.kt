/*
 * Turns starting with the user's session on and off on each OS, choosing the method through JNA's
 * Platform checks. register builds this process's command line, quotes it for the target format
 * and writes the entry; any failure is logged and gives false. isRegistered only checks that an
 * entry exists. unregister deletes the entries and reports success when none is left.
 */
package biz.torsano.clipboard.platform.startup

import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.platform.StartupRegistrationManager
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.lang.management.ManagementFactory

/**
 * Start with the user's session, per OS: on Linux an XDG autostart entry
 * (~/.config/autostart/cunningclipboard.desktop, or under $XDG_CONFIG_HOME); on Windows a value
 * under HKCU\Software\Microsoft\Windows\CurrentVersion\Run, or where the registry refuses a .cmd
 * launcher in the user's Startup folder; on macOS a LaunchAgent with RunAtLoad. Each runs the
 * command line of this process.
 */
class DesktopStartupRegistrationManager(
    private val autostartDir: File = defaultAutostartDir()
) : StartupRegistrationManager {
    private val logger = CunningLogger.of(this)
    /**
     * Each path is a getter, so the environment and system properties are read again on every use.
     */
    private val entryFile get() = File(autostartDir, "cunningclipboard.desktop")
    private val home get() = System.getProperty("user.home")
    private val startupCmd get() = File(
        System.getenv("APPDATA") ?: "$home\\AppData\\Roaming",
        "Microsoft\\Windows\\Start Menu\\Programs\\Startup\\CunningClipboard.cmd"
    )
    private val launchAgent get() = File(home, "Library/LaunchAgents/$LABEL.plist")

    override fun register(): Boolean = try {
        when {
            Platform.isWindows() -> registerWindows()
            Platform.isMac() -> writeLaunchAgent()
            else -> {
                // The autostart folder may not exist yet on a fresh profile.
                autostartDir.mkdirs()
                entryFile.writeText(
                    """
                    [Desktop Entry]
                    Type=Application
                    Name=Cunning Clipboard
                    Exec=${launchArguments().joinToString(" ") { quote(it) }}
                    X-GNOME-Autostart-enabled=true
                    """.trimIndent() + "\n"
                )
            }
        }
        true
    } catch (e: Exception) {
        logger.warn("Failed to register for startup: ${e.message}", e)
        false
    }

    /**
     * On Windows a failed registry delete is only logged. The final isRegistered check then turns
     * a surviving Run value or launcher into false.
     */
    override fun unregister(): Boolean = when {
        Platform.isWindows() -> {
            try {
                if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)) {
                    Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)
                }
            } catch (e: Exception) {
                logger.warn("Failed to remove the Run value: ${e.message}", e)
            }
            (!startupCmd.exists() || startupCmd.delete()) && !isRegistered()
        }
        // A missing file counts as success; delete returns false when the file cannot be removed.
        Platform.isMac() -> !launchAgent.exists() || launchAgent.delete()
        else -> !entryFile.exists() || entryFile.delete()
    }

    override fun isRegistered(): Boolean = when {
        // The Startup-folder launcher is checked first, so it still counts when the registry
        // cannot be read.
        Platform.isWindows() -> startupCmd.exists() || try {
            Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)
        } catch (e: Exception) {
            false
        }
        Platform.isMac() -> launchAgent.exists()
        else -> entryFile.exists()
    }

    /** The Run value first; where the registry refuses, a launcher in the Startup folder. */
    private fun registerWindows() {
        // Each argument is quoted for the Windows command line, so a path like C:\Program
        // Files\x.exe stays one argument.
        val command = launchArguments().joinToString(" ") { windowsQuote(it) }
        try {
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE, command)
        } catch (e: Exception) {
            logger.warn("Registry refused the Run value, using the Startup folder: ${e.message}", e)
            startupCmd.parentFile.mkdirs()
            // The % sign is doubled because cmd expands %NAME% in batch files. The empty title ""
            // keeps start from taking a quoted program path as the window title.
            startupCmd.writeText("@echo off\r\nstart \"\" ${command.replace("%", "%%")}\r\n")
        }
    }

    private fun writeLaunchAgent() {
        // Only &, < and > are escaped, which is enough for text inside a string element.
        fun xml(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val arguments = launchArguments().joinToString("") { "\n        <string>${xml(it)}</string>" }
        launchAgent.parentFile.mkdirs()
        launchAgent.writeText(
            """
            |<?xml version="1.0" encoding="UTF-8"?>
            |<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            |<plist version="1.0">
            |<dict>
            |    <key>Label</key>
            |    <string>$LABEL</string>
            |    <key>ProgramArguments</key>
            |    <array>$arguments
            |    </array>
            |    <key>RunAtLoad</key>
            |    <true/>
            |</dict>
            |</plist>
            """.trimMargin() + "\n"
        )
    }

    /**
     * The jpackage launcher when there is one, else this JVM with its options, an absolute class
     * path and the main class (or jar) it was started with.
     */
    private fun launchArguments(): List<String> {
        // When the jpackage.app-path property is set, that single executable is the whole command.
        val appPath = System.getProperty("jpackage.app-path", "")
        if (appPath.isNotEmpty()) return listOf(appPath)
        val java = File(System.getProperty("java.home"), "bin/java").absolutePath
        val jvmOptions = ManagementFactory.getRuntimeMXBean().inputArguments
        val rawCommand = System.getProperty("sun.java.command", "")
        val jarPath = System.getProperty("java.class.path", "")
        // A java -jar start is recognised when sun.java.command begins with the jar path followed
        // by a space or nothing. The split happens only after the jar path, so spaces inside it
        // survive: "/opt/My App/c.jar --min" gives ["/opt/My App/c.jar", "--min"].
        val startedFromJar = jarPath.endsWith(".jar") && rawCommand.startsWith(jarPath) &&
            rawCommand.getOrNull(jarPath.length).let { it == null || it == ' ' }
        val command = if (startedFromJar) {
            listOf(jarPath) + rawCommand.substring(jarPath.length).split(" ").filter { it.isNotEmpty() }
        } else {
            // Otherwise the main class comes first and the program arguments are split on spaces.
            rawCommand.split(" ").filter { it.isNotEmpty() }
        }
        val main = command.firstOrNull() ?: ""
        val launch = if (main.endsWith(".jar")) {
            // The jar path is made absolute, so the entry works from any working directory.
            listOf("-jar", File(main).absolutePath)
        } else {
            val classPath = System.getProperty("java.class.path", "").split(File.pathSeparator)
                .filter { it.isNotEmpty() }.joinToString(File.pathSeparator) { File(it).absolutePath }
            // Each class-path entry is made absolute for the same reason.
            listOf("-cp", classPath, main)
        }
        // The order is the java binary, the JVM options, the launch target, then the program
        // arguments.
        return listOf(java) + jvmOptions + launch + command.drop(1)
    }

    /** Windows command-line quoting: arguments with spaces or quotes in double quotes, inner quotes escaped. */
    private fun windowsQuote(arg: String): String =
        if (arg.isNotEmpty() && arg.none { it.isWhitespace() || it == '"' }) arg
        else "\"" + arg.replace("\"", "\\\"") + "\""

    /** Quoting of the Exec key (Desktop Entry spec): reserved characters in double quotes, % doubled. */
    private fun quote(arg: String): String {
        // Example: "%u" becomes "%%u" and is left bare. "/opt/My App" contains a space, so it
        // becomes "\"/opt/My App\"", with any ", `, $ or \ inside escaped by a backslash.
        val escaped = arg.replace("%", "%%")
        if (escaped.none { it.isWhitespace() || it in "\"'\\><~|&;$*?#()`" }) return escaped
        return "\"" + escaped.replace(Regex("[\"`$\\\\]")) { "\\" + it.value } + "\""
    }

    companion object {
        private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        private const val RUN_VALUE = "CunningClipboard"
        private const val LABEL = "biz.torsano.clipboard"

        fun defaultAutostartDir(): File {
            // An empty XDG_CONFIG_HOME is treated as unset, so the folder falls back to
            // ~/.config/autostart.
            val configHome = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotEmpty() }
                ?: (System.getProperty("user.home") + "/.config")
            return File(configHome, "autostart")
        }
    }
}
