package biz.torsano.clipboard.platform.startup

import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.platform.StartupRegistrationManager
import java.io.File

/**
 * Start with the user's session through an XDG autostart entry
 * (~/.config/autostart/cunningclipboard.desktop, or under $XDG_CONFIG_HOME) that runs the command
 * line of this process.
 */
class DesktopStartupRegistrationManager(
    private val autostartDir: File = defaultAutostartDir()
) : StartupRegistrationManager {
    private val logger = CunningLogger.of(this)
    private val entryFile get() = File(autostartDir, "cunningclipboard.desktop")

    override fun register(): Boolean = try {
        autostartDir.mkdirs()
        entryFile.writeText(
            """
            [Desktop Entry]
            Type=Application
            Name=Cunning Clipboard
            Exec=${launchCommand()}
            X-GNOME-Autostart-enabled=true
            """.trimIndent() + "\n"
        )
        true
    } catch (e: Exception) {
        logger.warn("Failed to write autostart entry: ${e.message}", e)
        false
    }

    override fun unregister(): Boolean = !entryFile.exists() || entryFile.delete()

    override fun isRegistered(): Boolean = entryFile.exists()

    private fun launchCommand(): String {
        val appPath = System.getProperty("jpackage.app-path", "")
        if (appPath.isNotEmpty()) return quote(appPath)
        val info = ProcessHandle.current().info()
        val command = info.command().orElse("java")
        val args = info.arguments().orElse(emptyArray())
        return (listOf(command) + args).joinToString(" ") { quote(it) }
    }

    private fun quote(arg: String): String =
        if (arg.none { it.isWhitespace() || it == '"' || it == '\\' }) arg
        else "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    companion object {
        fun defaultAutostartDir(): File {
            val configHome = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotEmpty() }
                ?: (System.getProperty("user.home") + "/.config")
            return File(configHome, "autostart")
        }
    }
}
