package biz.torsano.clipboard.platform

import biz.torsano.clipboard.domain.model.AppSettings

/**
 * Global (system-wide) hotkeys. Modifiers are java.awt.event.InputEvent masks.
 */
interface HotkeyManager {
    fun registerHotkey(modifiers: Int, key: Char, callback: () -> Unit): Boolean

    fun isRegistered(modifiers: Int, key: Char): Boolean

    fun dispose()

    /** Re-registers the hotkeys after the settings changed. */
    fun applySettings(settings: AppSettings)
}
