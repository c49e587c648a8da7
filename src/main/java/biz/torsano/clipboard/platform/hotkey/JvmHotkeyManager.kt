package biz.torsano.clipboard.platform.hotkey

import biz.torsano.clipboard.util.TextUtils
import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.platform.HotkeyManager
import com.tulskiy.keymaster.common.HotKey
import com.tulskiy.keymaster.common.Provider
import javax.swing.KeyStroke

/**
 * JVM implementation Hotkey service using Keymaster library
 */
class JvmHotkeyManager : HotkeyManager {
    private val logger = CunningLogger.of(this)
    /**
     * Holds (key, modifiers) pairs exactly as passed in, so isRegistered is case-sensitive on key
     * even though the keycode lookup uppercases it.
     */
    private val registeredHotkeys: MutableSet<Pair<Char, Int>> = mutableSetOf()
    private val keymaster: Provider = Provider.getCurrentProvider(false)
    private val callbacks = mutableMapOf<String, () -> Unit>()
    private val slots = mutableMapOf<String, HotkeySlot>()

    // Track registration order to maintain clipboard/scratchpad semantics
    private var currentSlot = HotkeySlot.CLIPBOARD

    private enum class HotkeySlot {
        CLIPBOARD,
        SCRATCHPAD
    }


    companion object {
        private fun onHotkeyTriggered(
            jvmManager: JvmHotkeyManager,
            key: Char,
            modifiers: Int,
            callback: () -> Unit,
            item: HotKey?
        ) {
            jvmManager.logger.info(
                "Hotkey triggered: key=$key, modifiers=$modifiers"
            )
            callback()
        }
    }

    /**
     * Returns false without touching state or the slot when the key has no mapping, so a failed
     * call does not shift later calls onto the other slot.
     */
    // Synchronized with applySettings: a settings save on another thread must not reset the
    // provider between a registration and the recording of its callback.
    @Synchronized
    override fun registerHotkey(modifiers: Int, key: Char, callback: () -> Unit): Boolean {
        logger.info(
            "Registering hotkey: key=$key, modifiers=$modifiers"
        )

        // Keymaster uses KeyStroke, where the key code is derived from the Char
        val keyCode = VirtualKeyMap.map[key.uppercaseChar()]

        if (keyCode == null) {
            logger.warn("Failed to register hotkey: no virtual key mapping for $key")
            return false
        }

        // The lambda captures key, modifiers and callback from this call, so the log on trigger
        // reports the values given at registration.
        keymaster.register(KeyStroke.getKeyStroke(keyCode, modifiers)) { item: HotKey ->
            onHotkeyTriggered(this, key, modifiers, callback, item)
        }

        registeredHotkeys.add(Pair(key, modifiers))

        // Store the callback and slot information
        val hotkeyId = "${modifiers}_${key}"
        callbacks[hotkeyId] = callback
        slots[hotkeyId] = currentSlot

        logger.debug("Hotkey registered for ${currentSlot}: key=$key, modifiers=$modifiers")

        // Alternate slots for the next registration
        currentSlot =
            if (currentSlot == HotkeySlot.CLIPBOARD) HotkeySlot.SCRATCHPAD else HotkeySlot.CLIPBOARD

        return true
    }

    override fun isRegistered(modifiers: Int, key: Char): Boolean =
        registeredHotkeys.any { (registeredKey, registeredModifiers) ->
            registeredKey == key && registeredModifiers == modifiers
        }


    /**
     * reset runs before stop, and the local set is cleared, but callbacks and slots are kept.
     */
    override fun dispose() {
        logger.debug(
            "Disposing JvmHotkeyManager, clearing ${registeredHotkeys.size} registered hotkeys"
        )
        keymaster.reset()
        registeredHotkeys.clear()
        keymaster.stop()
    }

    // Apply settings method that handles hotkey re-registration
    @Synchronized
    override fun applySettings(settings: AppSettings) {
        logger.debug("Updating hotkeys with new settings")
        // The slot a later registerHotkey from main takes is kept across this re-registration.
        val resumeSlot = currentSlot

        // Store the existing callbacks before clearing
        val clipboardCallback =
            callbacks.entries.firstOrNull { slots[it.key] == HotkeySlot.CLIPBOARD }?.value
        val scratchPadCallback =
            callbacks.entries.firstOrNull { slots[it.key] == HotkeySlot.SCRATCHPAD }?.value

        // For safety, completely reset the hotkey provider to avoid duplicate registrations
        logger.info("Resetting hotkey provider for clean re-registration")
        // If reset throws, the clears after it are skipped, so the old entries stay and new ones
        // are added beside them.
        try {
            keymaster.reset()
            registeredHotkeys.clear()
            callbacks.clear()
            slots.clear()
        } catch (e: Exception) {
            logger.warn("Error resetting hotkey provider: ${e.message}", e)
        }

        val clipMod = TextUtils.parseModifierMask(settings.hotkeyModifiersClipboard)
        val spMod = TextUtils.parseModifierMask(settings.hotkeyModifiersScratchPad)

        // IMPORTANT: Re-register in the same order as initial registration
        // First clipboard, then scratchpad
        currentSlot = HotkeySlot.CLIPBOARD
        // A space key turns that hotkey off; its callback is not stored again, so a later
        // applySettings cannot restore it.
        if (clipboardCallback != null && settings.hotkeyKeyClipboard != ' ') {
            val success = registerHotkey(clipMod, settings.hotkeyKeyClipboard, clipboardCallback)
            if (success) {
                logger.debug("Re-registered clipboard hotkey: ${settings.hotkeyModifiersClipboard}+${settings.hotkeyKeyClipboard}")
            } else {
                logger.warn("Failed to re-register clipboard hotkey")
            }
        }

        currentSlot = HotkeySlot.SCRATCHPAD
        if (scratchPadCallback != null && settings.hotkeyKeyScratchPad != ' ') {
            val success =
                registerHotkey(spMod, settings.hotkeyKeyScratchPad, scratchPadCallback)
            if (success) {
                logger.debug("Re-registered scratchpad hotkey: ${settings.hotkeyModifiersScratchPad}+${settings.hotkeyKeyScratchPad}")
            } else {
                logger.warn("Failed to re-register scratchpad hotkey")
            }
        }

        // Check if we're missing callbacks
        if (clipboardCallback == null || scratchPadCallback == null) {
            logger.error("Some hotkey callbacks were not found. Hotkeys may need to be re-registered from main.")
        }
        currentSlot = resumeSlot
    }
}
