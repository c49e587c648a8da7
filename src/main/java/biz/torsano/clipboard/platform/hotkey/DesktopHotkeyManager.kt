/*
 * Wraps one platform delegate behind HotkeyManager and forwards registration, lookup, disposal and
 * settings to it. The delegate is chosen once at construction from the os.name system property.
 * Callers must call initialize() before registerHotkey, which otherwise throws. isRegistered,
 * dispose and applySettings skip that check and return false or do nothing when the delegate is
 * null.
 */
package biz.torsano.clipboard.platform.hotkey

import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.platform.HotkeyManager

class DesktopHotkeyManager : HotkeyManager {
    private val logger = CunningLogger.of(this)
    private var platform: HotkeyManager? = null

    private var initialized: Boolean = false;

    init {
        logger.debug("Initializing DesktopHotkeyManager")
        // Lowercased, with an empty default so the contains checks never see null; for example
        // "Windows 11" becomes "windows 11" and matches "win".
        val osName = System.getProperty("os.name", "").lowercase()
        // Every branch, the unsupported one included, builds a JvmHotkeyManager; only the log
        // message differs.
        platform = when {
            osName.contains("win") -> {
                logger.debug("Detected Windows platform")
                JvmHotkeyManager()
            }

            osName.contains("mac") -> {
                logger.debug("Detected Mac platform")
                JvmHotkeyManager()
            }

            osName.contains("linux") || osName.contains("unix") -> {
                logger.debug("Detected Linux/Unix platform")
                JvmHotkeyManager()
            }

            else -> {
                logger.error("Unsupported platform: $osName")
                JvmHotkeyManager()
            }
        }
    }

    fun initialize() {
        if (platform is WindowsHotkeyManager) (platform as WindowsHotkeyManager).initialize()
        // registerHotkey reads this flag, and dispose leaves it set.
        initialized = true;
        logger.debug("Hotkey manager initialized successfully")
    }

    override fun registerHotkey(modifiers: Int, key: Char, callback: () -> Unit): Boolean {
        if (!initialized) {
            logger.warn("HotkeyManager not initialized. Call initManager first.")
            throw IllegalStateException("HotkeyManager not initialized. Call initManager first.")
        }
        logger.info("Registering hotkey: $modifiers+$key")
        if (platform == null) {
            logger.warn("Platform manager is null - hotkey registration will fail")
        }
        // A null delegate gives false rather than an exception, after the warning above.
        return platform?.registerHotkey(modifiers, key, callback) ?: false
    }

    /**
     * Unlike registerHotkey, this needs no prior initialize() call.
     */
    override fun isRegistered(modifiers: Int, key: Char): Boolean =
        platform?.isRegistered(modifiers, key) ?: false

    /**
     * Releases the delegate's hotkeys.
     */
    override fun dispose() {
        logger.debug("Disposing DesktopHotkeyManager")
        platform?.dispose()
    }

    override fun applySettings(settings: AppSettings) {
        platform?.applySettings(settings)
    }
}
