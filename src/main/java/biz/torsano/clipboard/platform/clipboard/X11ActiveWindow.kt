package biz.torsano.clipboard.platform.clipboard

import biz.torsano.clipboard.icons.CunningLogger
import java.util.concurrent.TimeUnit

/**
 * The application (WM_CLASS) and title of the focused X11 window, as the window manager tells them
 * through _NET_ACTIVE_WINDOW, read with xprop (x11-utils). Null without an X display, without
 * xprop, or when no window has the focus; Linux clipboard captures are tagged with it so work time
 * can be grouped per application and window title.
 */
object X11ActiveWindow {
    data class Info(val application: String, val title: String?)

    private val logger = CunningLogger.of(this)
    private val windowId = Regex("window id # (0x[0-9a-fA-F]+)")
    private val quoted = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"")

    fun current(): Info? {
        if (System.getenv("DISPLAY").isNullOrEmpty()) return null
        val id = xprop("-root", "_NET_ACTIVE_WINDOW")
            ?.let { windowId.find(it)?.groupValues?.get(1) }
            ?.takeIf { it.removePrefix("0x").toLong(16) != 0L }
            ?: return null
        val properties = xprop("-id", id, "WM_CLASS", "_NET_WM_NAME", "WM_NAME") ?: return null
        fun values(name: String): List<String> = properties.lineSequence()
            .firstOrNull { it.startsWith("$name(") }
            ?.let { line -> quoted.findAll(line).map { unescape(it.groupValues[1]) }.toList() }
            ?: emptyList()
        // WM_CLASS holds instance and class name; the class name reads best ("Firefox", "Gedit").
        val application = values("WM_CLASS").lastOrNull()?.takeIf { it.isNotBlank() } ?: return null
        val title = (values("_NET_WM_NAME").firstOrNull() ?: values("WM_NAME").firstOrNull())?.takeIf { it.isNotBlank() }
        return Info(application, title)
    }

    private fun unescape(value: String): String = value.replace(Regex("\\\\(.)"), "$1")

    private fun xprop(vararg args: String): String? = try {
        val process = ProcessBuilder(listOf("xprop") + args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor(2, TimeUnit.SECONDS) && process.exitValue() == 0) output else null
    } catch (e: Exception) {
        logger.debug("xprop unavailable: ${e.message}")
        null
    }
}
