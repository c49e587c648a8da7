package biz.torsano.clipboard.platform.startup

import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.platform.StartupRegistrationManager
import java.io.File
import java.lang.management.ManagementFactory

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

    /**
     * The jpackage launcher when there is one, else this JVM with its options, an absolute class
     * path and the main class (or jar) it was started with.
     */
    private fun launchCommand(): String {
        val appPath = System.getProperty("jpackage.app-path", "")
        if (appPath.isNotEmpty()) return quote(appPath)
        val java = File(System.getProperty("java.home"), "bin/java").absolutePath
        val jvmOptions = ManagementFactory.getRuntimeMXBean().inputArguments
        val command = System.getProperty("sun.java.command", "").split(" ").filter { it.isNotEmpty() }
        val main = command.firstOrNull() ?: ""
        val launch = if (main.endsWith(".jar")) {
            listOf("-jar", File(main).absolutePath)
        } else {
            val classPath = System.getProperty("java.class.path", "").split(File.pathSeparator)
                .filter { it.isNotEmpty() }.joinToString(File.pathSeparator) { File(it).absolutePath }
            listOf("-cp", classPath, main)
        }
        return (listOf(java) + jvmOptions + launch + command.drop(1)).joinToString(" ") { quote(it) }
    }

    /** Quoting of the Exec key (Desktop Entry spec): reserved characters in double quotes, % doubled. */
    private fun quote(arg: String): String {
        val escaped = arg.replace("%", "%%")
        if (escaped.none { it.isWhitespace() || it in "\"'\\><~|&;$*?#()`" }) return escaped
        return "\"" + escaped.replace(Regex("[\"`$\\\\]")) { "\\" + it.value } + "\""
    }

    companion object {
        fun defaultAutostartDir(): File {
            val configHome = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotEmpty() }
                ?: (System.getProperty("user.home") + "/.config")
            return File(configHome, "autostart")
        }
    }
}
