/*
 * Inspects a Linux session to learn which display server is running and which command-line
 * clipboard tools can be found, and maps a missing tool to a package-manager install command.
 * detectCapabilities drives the probe: it calls detectDisplayServer and isCommandAvailable, packs
 * the answers into ClipboardCapabilities, and logs install hints for whatever the detected server
 * lacks. preferredTool then names the single tool to install, and getInstallCommand turns that
 * tool into a command for the distribution read from /etc/os-release. The object keeps no state
 * between calls, so each call repeats the environment checks and starts fresh `which` processes.
 */
package biz.torsano.clipboard.platform.clipboard

import biz.torsano.clipboard.icons.CunningLogger
import java.io.File

/**
 * Linux clipboard environment probe for detecting available clipboard tools
 */
object LinuxClipboardProbe {
    private val log = CunningLogger.factory.getLogger(this)

    /**
     * UNKNOWN means neither a Wayland nor an X11 marker was found; preferredTool suggests no tool
     * for it.
     */
    enum class DisplayServer { X11, WAYLAND, UNKNOWN }
    enum class Distro { UBUNTU, DEBIAN, FEDORA, REDHAT, ARCH, MANJARO, OPENSUSE, UNKNOWN }
    enum class ClipboardTool { WL_CLIPBOARD, XCLIP, XSEL }

    /**
     * hasWlClipboard is true only when both wl-copy and wl-paste were found; the X11 flags are
     * independent of each other.
     */
    data class ClipboardCapabilities(
        val displayServer: DisplayServer,
        val hasWlClipboard: Boolean,
        val hasXClip: Boolean,
        val hasXSel: Boolean
    ) {
        /**
         * Returns the tool that should be installed when the display server
         * has no usable clipboard tool, or null if nothing is missing
         */
        fun preferredTool(): ClipboardTool? {
            // On X11 one tool is enough, so a session with xsel but no xclip gets null; XCLIP is
            // suggested only when both are absent.
            return when (displayServer) {
                DisplayServer.WAYLAND -> if (!hasWlClipboard) ClipboardTool.WL_CLIPBOARD else null
                DisplayServer.X11 -> if (!hasXClip && !hasXSel) ClipboardTool.XCLIP else null
                DisplayServer.UNKNOWN -> null
            }
        }
    }

    /**
     * Detect available clipboard tools and display server
     */
    fun detectCapabilities(): ClipboardCapabilities {
        val displayServer = detectDisplayServer()
        // Both halves of wl-clipboard must be present, so having only wl-copy counts as not
        // installed.
        val hasWlClipboard = isCommandAvailable("wl-copy") && isCommandAvailable("wl-paste")
        val hasXClip = isCommandAvailable("xclip")
        val hasXSel = isCommandAvailable("xsel")
        
        val capabilities = ClipboardCapabilities(displayServer, hasWlClipboard, hasXClip, hasXSel)
        
        log.debug("Linux Clipboard Capabilities:")
        log.debug("  Display Server: ${displayServer.name}")
        log.debug("  wl-clipboard: ${if (hasWlClipboard) "Available" else "Not installed"}")
        log.debug("  xclip: ${if (hasXClip) "Available" else "Not installed"}")
        log.debug("  xsel: ${if (hasXSel) "Available" else "Not installed"}")
        
        // Provide setup instructions based on detected environment
        when (displayServer) {
            // These hints repeat preferredTool's conditions but use fixed text, independent of the
            // distro detection in getInstallCommand.
            DisplayServer.WAYLAND -> {
                if (!hasWlClipboard) {
                    log.error("Wayland detected but wl-clipboard not installed.")
                    log.error("Install with: sudo apt install wl-clipboard (Debian/Ubuntu)")
                    log.error("            : sudo dnf install wl-clipboard (Fedora)")
                    log.error("            : sudo pacman -S wl-clipboard (Arch)")
                }
            }
            DisplayServer.X11 -> {
                if (!hasXClip && !hasXSel) {
                    log.error("X11 detected but neither xclip nor xsel installed.")
                    log.error("Install with: sudo apt install xclip (Debian/Ubuntu)")
                    log.error("            : sudo dnf install xclip (Fedora)")
                    log.error("            : sudo pacman -S xclip (Arch)")
                }
            }
            // UNKNOWN is logged as an error whatever tools are installed, since no tool can be
            // matched to an unknown server.
            DisplayServer.UNKNOWN -> {
                log.error("Could not detect display server. Clipboard functionality may be limited.")
            }
        }
        
        return capabilities
    }

    /**
     * Detect the display server in use (X11 or Wayland)
     */
    fun detectDisplayServer(): DisplayServer {
        val waylandDisplay = System.getenv("WAYLAND_DISPLAY")
        val x11Display = System.getenv("DISPLAY")
        // Lowercased so a session type in any letter case matches the comparisons below; an unset
        // variable stays null and matches neither.
        val sessionType = System.getenv("XDG_SESSION_TYPE")?.lowercase()
        
        return when {
            // Wayland is tested first, so a session that exports both WAYLAND_DISPLAY=wayland-0
            // and DISPLAY=:0 resolves to WAYLAND, not X11.
            waylandDisplay != null || sessionType == "wayland" -> DisplayServer.WAYLAND
            x11Display != null || sessionType == "x11" -> DisplayServer.X11
            else -> DisplayServer.UNKNOWN
        }
    }

    /**
     * Check if a command is available in the system
     */
    fun isCommandAvailable(command: String): Boolean {
        return try {
            // Treats exit code 0 from `which` as found; stderr is merged into stdout and neither
            // stream is read, and waitFor blocks until `which` exits.
            val process = ProcessBuilder("which", command)
                .redirectErrorStream(true)
                .start()
            process.waitFor() == 0
        } catch (e: Exception) {
            // Any failure to start or wait on the process, such as `which` itself being absent, is
            // reported as the command not being available.
            false
        }
    }

    /**
     * Get installation instructions for a specific tool
     */
    fun getInstallCommand(tool: ClipboardTool): String? {
        // The distribution is read from disk again on every call; nothing is cached.
        val distro = detectDistro()
        
        // Distributions outside the four package-manager families, including UNKNOWN, yield null,
        // so callers must handle a missing command.
        return when (distro) {
            Distro.UBUNTU, Distro.DEBIAN -> when (tool) {
                ClipboardTool.WL_CLIPBOARD -> "sudo apt install wl-clipboard"
                ClipboardTool.XCLIP -> "sudo apt install xclip"
                ClipboardTool.XSEL -> "sudo apt install xsel"
            }
            Distro.FEDORA, Distro.REDHAT -> when (tool) {
                ClipboardTool.WL_CLIPBOARD -> "sudo dnf install wl-clipboard"
                ClipboardTool.XCLIP -> "sudo dnf install xclip"
                ClipboardTool.XSEL -> "sudo dnf install xsel"
            }
            Distro.ARCH, Distro.MANJARO -> when (tool) {
                ClipboardTool.WL_CLIPBOARD -> "sudo pacman -S wl-clipboard"
                ClipboardTool.XCLIP -> "sudo pacman -S xclip"
                ClipboardTool.XSEL -> "sudo pacman -S xsel"
            }
            Distro.OPENSUSE -> when (tool) {
                ClipboardTool.WL_CLIPBOARD -> "sudo zypper install wl-clipboard"
                ClipboardTool.XCLIP -> "sudo zypper install xclip"
                ClipboardTool.XSEL -> "sudo zypper install xsel"
            }
            else -> null
        }
    }
    
    /**
     * Detect the Linux distribution
     */
    private fun detectDistro(): Distro {
        return try {
            val osReleaseFile = File("/etc/os-release")
            if (osReleaseFile.exists()) {
                val content = osReleaseFile.readText()
                // Checks run in this order and the first substring found anywhere in the file
                // wins, so a file naming several distributions maps to the earliest one listed
                // here.
                when {
                    content.contains("Ubuntu", ignoreCase = true) -> Distro.UBUNTU
                    content.contains("Debian", ignoreCase = true) -> Distro.DEBIAN
                    content.contains("Fedora", ignoreCase = true) -> Distro.FEDORA
                    content.contains("Red Hat", ignoreCase = true) -> Distro.REDHAT
                    content.contains("Arch", ignoreCase = true) -> Distro.ARCH
                    content.contains("Manjaro", ignoreCase = true) -> Distro.MANJARO
                    content.contains("openSUSE", ignoreCase = true) -> Distro.OPENSUSE
                    else -> Distro.UNKNOWN
                }
            } else {
                Distro.UNKNOWN
            }
        } catch (e: Exception) {
            // Read errors are logged at info level and become UNKNOWN instead of propagating.
            log.info("Could not detect distribution: ${e.message}")
            Distro.UNKNOWN
        }
    }
}
