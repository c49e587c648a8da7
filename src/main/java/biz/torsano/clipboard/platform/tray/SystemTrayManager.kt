/*
 * Places an icon with a popup menu in the desktop system tray and later removes it, wiring each
 * menu entry to a callback supplied by the caller. install checks tray support and then queues
 * buildTrayIcon on the Swing event thread; dispose queues removeTrayIcon there too, so both touch
 * the shared trayIcon field on that one thread. buildTrayIcon picks the image: on Linux with an
 * X11 session it tries a bundled PNG rescaled to the tray's reported size, elsewhere it loads
 * another bundled PNG through the toolkit, and a drawn 16-pixel square stands in when the Linux
 * load fails. Errors while building or removing are logged, not thrown.
 */
package biz.torsano.clipboard.platform.tray

import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.platform.PlatformMonitor
import java.awt.Color
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.Image
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.SwingUtilities

/**
 * System tray integration for Cunning Clipboard Manager
 * 
 * Provides a tray icon with a popup menu for quick access to common actions.
 * 
 * Icon loading priority:
 *    - Linux X11: cunningtray-fixed.png -> default
 *    - Other platforms: cunningtray.png -> default
 * X11 detection via XDG_SESSION_TYPE or DISPLAY
 */
class SystemTrayManager : PlatformMonitor {
    private val log = CunningLogger.factory.getLogger(this)
    /**
     * Null until buildTrayIcon creates the icon and again after removeTrayIcon clears it.
     */
    private var trayIcon: TrayIcon? = null
    
    override fun install(
        onShowCunningClipboard: () -> Unit,
        onExit: () -> Unit,
        onScratchPad: () -> Unit,
        onWorkTimeEstimator: () -> Unit
    ) {
        // When the tray is unsupported nothing is queued, so no callbacks are attached and a later
        // dispose finds trayIcon null.
        if (!SystemTray.isSupported()) {
            log.warn("System tray is not supported on this platform")
            return
        }
        
        // Building is queued rather than run inline, so install returns before the icon exists.
        SwingUtilities.invokeLater {
            buildTrayIcon(
                onShowCunningClipboard = onShowCunningClipboard,
                onScratchPad = onScratchPad,
                onWorkTimeEstimator = onWorkTimeEstimator,
                onExit = onExit
            )
        }
    }
    
    override fun dispose() {
        // invokeLater runs tasks in the order queued, so a dispose issued right after install runs
        // after the icon has been built.
        SwingUtilities.invokeLater {
            removeTrayIcon()
        }
    }
    
    /**
     * Check if running on Linux X11 environment
     */
    private fun isLinuxX11(): Boolean {
        val osName = System.getProperty("os.name")
        return if (osName.contains("Linux", ignoreCase = true)) {
            // Check for X11 session
            val sessionType = System.getenv("XDG_SESSION_TYPE")
            val display = System.getenv("DISPLAY")
            // DISPLAY alone is enough, so a Linux session that sets DISPLAY counts as X11 here
            // even when its session type says otherwise.
            sessionType == "x11" || display != null
        } else {
            false
        }
    }
    
    /**
     * Load fixed PNG icon for Linux X11, scaled to the system tray icon size
     */
    private fun loadFixedIcon(): Image? {
        return try {
            log.debug("Loading fixed PNG icon for Linux X11")
            
            val fixedInputStream = this::class.java.getResourceAsStream("/icons/cunningtray-fixed.png")
            if (fixedInputStream != null) {
                // use closes the stream after decoding; ImageIO.read returns null for data it
                // cannot decode, which falls through to the error log below.
                val originalIcon = fixedInputStream.use { ImageIO.read(it) }
                if (originalIcon != null) {
                    // Get system tray icon size for proper scaling
                    val tray = SystemTray.getSystemTray()
                    val trayIconSize = tray.trayIconSize
                    // A tray that reports zero width falls back to 22, giving a 22x22 image.
                    val targetSize = if (trayIconSize.width > 0) trayIconSize.width else 22
                    
                    // Create properly scaled icon for Linux X11
                    val scaledIcon = BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_RGB)
                    // Bilinear interpolation smooths the rescale from the PNG's own size to
                    // targetSize by targetSize; the target image is RGB with no alpha channel.
                    val g2d = scaledIcon.createGraphics()
                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                    g2d.drawImage(originalIcon, 0, 0, targetSize, targetSize, null)
                    g2d.dispose()
                    
                    log.debug("Successfully loaded cunningtray-fixed.png: ${targetSize}x${targetSize}")
                    return scaledIcon
                }
            }
            
            // Reached when the resource is missing or undecodable; the null return makes
            // buildTrayIcon use createDefaultIcon.
            log.error("Could not load cunningtray-fixed.png")
            null
            
        } catch (e: Exception) {
            log.warn("Failed to load fixed icon: ${e.message}", e)
            null
        }
    }
    
    /**
     * Create default icon as fallback
     */
    private fun createDefaultIcon(): Image {
        log.info("Creating default tray icon")
        
        // The first fill paints the whole 16x16 dark, the second paints a light 12x12 square from
        // (2,2), leaving a 2-pixel dark border.
        val iconSize = 16
        val bufferedImage = BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB)
        val g2d = bufferedImage.createGraphics()
        
        // Create a simple icon - dark outline with gray fill
        g2d.color = Color(80, 80, 80)
        g2d.fillRect(0, 0, iconSize, iconSize)
        g2d.color = Color(220, 220, 220)
        g2d.fillRect(2, 2, iconSize - 4, iconSize - 4)
        
        g2d.dispose()
        return bufferedImage
    }


    private fun buildTrayIcon(
        onShowCunningClipboard: () -> Unit,
        onScratchPad: () -> Unit,
        onWorkTimeEstimator: () -> Unit,
        onExit: () -> Unit
    ) {
        try {
            val tray = SystemTray.getSystemTray()
            
            // Exit sits below a separator, after the three actions that open windows.
            val popup = PopupMenu().apply {
                add(MenuItem("Show Clipboard").apply {
                    addActionListener { onShowCunningClipboard() }
                })

                add(MenuItem("Show ScratchPad").apply {
                    addActionListener { onScratchPad() }
                })

                add(MenuItem("Work Time Estimator").apply {
                    addActionListener { onWorkTimeEstimator() }
                })

                addSeparator()

                add(MenuItem("Exit").apply {
                    addActionListener { onExit() }
                })
            }

            // Load appropriate icon based on platform
            val iconImage: Image = if (isLinuxX11()) {
                // Try fixed.png first
                loadFixedIcon() 
                    // Otherwise create a basic icon
                    ?: createDefaultIcon()
            } else {
                // Other platforms - Use default cunningtray.png
                Toolkit.getDefaultToolkit().getImage(
                    this::class.java.getResource("/icons/cunningtray.png")
                ) ?: createDefaultIcon()
            }

            // isImageAutoSize lets the tray scale the image to its slot; the icon's own action
            // listener calls the same callback as the Show Clipboard entry.
            trayIcon = TrayIcon(iconImage, "Cunning Clipboard", popup).apply {
                isImageAutoSize = true
                addActionListener { onShowCunningClipboard() }
            }

            tray.add(trayIcon)
        } catch (e: Exception) {
            log.warn("Error initializing system tray: ${e.message}", e)
        }
    }
    
    private fun removeTrayIcon() {
        try {
            // Skips removal when no icon was built; clearing the field afterwards makes a second
            // dispose do nothing.
            if (trayIcon != null && SystemTray.isSupported()) {
                SystemTray.getSystemTray().remove(trayIcon)
                trayIcon = null
            }
        } catch (e: Exception) {
            log.warn("Error disposing system tray: ${e.message}", e)
        }
    }
}
