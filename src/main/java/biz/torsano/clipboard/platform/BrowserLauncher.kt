package biz.torsano.clipboard.platform

import biz.torsano.clipboard.icons.CunningLogger
import java.awt.Desktop
import java.net.URI

/**
 * Opens web pages in the user's browser: java.awt.Desktop where it can browse, else xdg-open.
 */
class BrowserLauncher {
    private val logger = CunningLogger.of(this)

    fun openUrl(url: String) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
            } else {
                ProcessBuilder("xdg-open", url).start()
            }
        } catch (e: Exception) {
            logger.warn("Failed to open $url: ${e.message}", e)
        }
    }
}
