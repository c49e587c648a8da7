/*
 * Registers system-wide hotkeys through the Win32 RegisterHotKey call via JNA, using the shared
 * WindowsDummyWindow as the window that receives WM_HOTKEY messages. initialize() must run first:
 * it hooks handleWindowMessage into that window's procedure and sets the flag that registerHotkey
 * requires. Registration and the native availability probe run on the window's thread through
 * executeOnWindowThreadWithResult. Each successful registration is stored in registrations under
 * an id taken from nextId. A WM_HOTKEY carrying a known id launches the stored callback on
 * Dispatchers.Main, and dispose posts a task that unregisters every stored id and clears the
 * state.
 */
package biz.torsano.clipboard.platform.hotkey

import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.platform.HotkeyManager
import biz.torsano.clipboard.platform.other.WindowsDummyWindow
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import java.awt.event.InputEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Windows-specific implementation using JNA
 */
class WindowsHotkeyManager : HotkeyManager {
    private val logger = CunningLogger.of(this)
    /**
     * Starts at 1 and is consumed once a key has a valid virtual key, so a failed RegisterHotKey
     * still uses up its id and ids never repeat within one instance.
     */
    private val nextId = AtomicInteger(1)
    /**
     * Written on the window thread in registerNative but read from the caller's thread in
     * isRegistered; only successful registrations are added.
     */
    private val registrations = ConcurrentHashMap<Int, HotkeyInfo>()
    /**
     * Set by initialize and cleared by disposeNative, so registerHotkey throws again after a
     * dispose until initialize runs.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Used only to move hotkey callbacks off the window procedure and onto Dispatchers.Main.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Touching the instance here makes the shared window exist as soon as a manager is
     * constructed.
     */
    init {
        // Obtain the shared window instance up front
        WindowsDummyWindow.instance
    }

    fun initialize() {
        // The lambda captures this manager so the static handler can reach its registrations and
        // scope.
        WindowsDummyWindow.instance.addWindowProc { hwnd, msg, wParam, lParam ->
            handleWindowMessage(this, hwnd, msg, wParam, lParam)
        }
        initialized.set(true)
    }

    companion object {
        private fun handleWindowMessage(
            windowsHotkeyMgr: WindowsHotkeyManager,
            hwnd: WinDef.HWND,
            uMsg: Int,
            wParam: WinDef.WPARAM,
            lParam: WinDef.LPARAM
        ): WinDef.LRESULT? {
            // wParam carries the id given to RegisterHotKey, so a message with wParam 3 looks up
            // registrations[3]; unknown ids and other messages fall through to the null return.
            if (uMsg == WinUser.WM_HOTKEY) {
                val id = wParam.toInt()
                val hotkeyInfo = windowsHotkeyMgr.registrations[id]
                if (hotkeyInfo != null) {
                    windowsHotkeyMgr.logger.info(
                        "Hotkey triggered: $id"
                    )
                    // Execute callback on main thread
                    windowsHotkeyMgr.scope.launch(Dispatchers.Main) {
                        hotkeyInfo.callback()
                    }
                    return WinDef.LRESULT(1)
                }
            }

            return null // Not handled
        }

        private fun registerNative(
            hotkeyManager: WindowsHotkeyManager,
            modifiers: Int,
            key: Char,
            callback: () -> Unit
        ): Boolean {
            try {
                hotkeyManager.logger.info("Executing on main windows window thread")
                // Without a window handle there is nothing to bind to, so the call returns false
                // before an id is taken.
                val hwnd = WindowsDummyWindow.instance.getWindowHandle() ?: return false

                // Convert modifiers and key
                val nativeModifiers = hotkeyManager.toNativeModifiers(modifiers)
                val virtualKey = hotkeyManager.toVirtualKey(key)

                // 0 is the value toVirtualKey returns for characters it cannot map.
                if (virtualKey == 0) {
                    hotkeyManager.logger.warn("Invalid key: $key")
                    return false
                }

                val id = hotkeyManager.nextId.getAndIncrement()

                // Log the current thread and HWND for debugging
                val currentThreadId = Kernel32.INSTANCE.GetCurrentThreadId()
                hotkeyManager.logger.info(
                    "Registering hotkey with HWND: ${hwnd.pointer} on thread: $currentThreadId"
                )

                // RegisterHotKey returns false when the combination cannot be claimed, for example
                // when it is already held elsewhere.
                val registered = User32.INSTANCE.RegisterHotKey(
                    hwnd,
                    id,
                    nativeModifiers,
                    virtualKey
                )

                if (registered) {
                    hotkeyManager.logger.info("Hotkey registered successfully with ID: $id")
                    hotkeyManager.registrations[id] = HotkeyInfo(
                        modifiers = modifiers,
                        key = key,
                        callback = callback,
                        id = id,
                    )
                } else {
                    // Read straight after the failed call so the code belongs to RegisterHotKey.
                    val errorCode = Kernel32.INSTANCE.GetLastError()
                    hotkeyManager.logger.info("Failed to register hotkey. Error code: $errorCode")
                }

                return registered
            } catch (e: Exception) {
                hotkeyManager.logger.warn("Error registering hotkey: ${e.message}")
                e.printStackTrace()
                return false
            }
        }

        /**
         * Probes availability by registering under the fixed id -999 and releasing it at once; a
         * refusal means the combination is taken.
         */
        private fun isNativeKeyTaken(
            hotkeyManager: WindowsHotkeyManager,
            modifiers: Int,
            key: Char
        ): Boolean {
            // A missing handle or unmapped key reports "not taken", not an error.
            val hwnd = WindowsDummyWindow.instance.getWindowHandle() ?: return false
            val nativeModifiers = hotkeyManager.toNativeModifiers(modifiers)
            val virtualKey = hotkeyManager.toVirtualKey(key)

            if (virtualKey == 0) {
                return false
            }

            // Try to register
            val testId = -999
            val registered = User32.INSTANCE.RegisterHotKey(
                hwnd,
                testId,
                nativeModifiers,
                virtualKey
            )
            if (registered) {
                User32.INSTANCE.UnregisterHotKey(hwnd.pointer, testId)
            }

            return !registered
        }

        private fun disposeNative(hotkeyManager: WindowsHotkeyManager) {
            try {
                hotkeyManager.logger.debug("Disposing Windows hotkey manager")
                val hwnd = WindowsDummyWindow.instance.getWindowHandle()

                // Unregister all hotkeys
                if (hwnd != null) {
                    // A failure for one id is logged and the loop goes on, so the remaining ids
                    // are still released.
                    for (id in hotkeyManager.registrations.keys) {
                        try {
                            hotkeyManager.logger.info("Unregistering hotkey ID: $id")
                            User32.INSTANCE.UnregisterHotKey(hwnd.pointer, id)
                        } catch (e: Exception) {
                            hotkeyManager.logger.warn("Error unregistering hotkey: ${e.message}", e)
                        }
                    }
                }

                // Clear registrations
                hotkeyManager.registrations.clear()
                hotkeyManager.initialized.set(false)
                hotkeyManager.logger.debug("Windows hotkey manager disposed")
            } catch (e: Exception) {
                hotkeyManager.logger.warn("Error in dispose: ${e.message}", e)
            }
        }
    }

    override fun registerHotkey(modifiers: Int, key: Char, callback: () -> Unit): Boolean {
        if (!initialized.get()) {
            throw IllegalStateException("HotkeyManager not initialized")
        }

        // Execute on the Windows proc event dedicated thread
        return WindowsDummyWindow.instance.executeOnWindowThreadWithResult({
            registerNative(this, modifiers, key, callback)
        }) ?: false
    }

    override fun isRegistered(modifiers: Int, key: Char): Boolean {
        // The local map is checked first, so keys this manager already holds answer without a
        // native call.
        val alreadyRegistered =
            registrations.values.any { it.key == key && it.modifiers == modifiers }

        if (alreadyRegistered) return true;

        // Before initialize, only local registrations count, and the native probe is skipped.
        if (!initialized.get()) return false;

        return WindowsDummyWindow.instance.executeOnWindowThreadWithResult({
            isNativeKeyTaken(this, modifiers, key)
        }) ?: false

    }

    override fun dispose() {
        if (!initialized.get()) {
            // Nothing to dispose
            return
        }
        // The unregistering runs on the window thread through postTask, the same thread that made
        // the registrations.
        WindowsDummyWindow.instance.postTask { disposeNative(this) }
    }

    override fun applySettings(settings: AppSettings) {
        // Hotkeys are not re-registered here on settings changes
    }

    /**
     * Only the *_DOWN_MASK bits are read, and other bits are dropped; for example CTRL_DOWN_MASK |
     * SHIFT_DOWN_MASK gives MOD_CONTROL | MOD_SHIFT.
     */
    private fun toNativeModifiers(modifiers: Int): Int {
        var nativeModifiers = 0

        if (modifiers and InputEvent.SHIFT_DOWN_MASK != 0) {
            nativeModifiers = nativeModifiers or User32.MOD_SHIFT
        }
        if (modifiers and InputEvent.ALT_DOWN_MASK != 0) {
            nativeModifiers = nativeModifiers or User32.MOD_ALT
        }
        if (modifiers and InputEvent.CTRL_DOWN_MASK != 0) {
            nativeModifiers = nativeModifiers or User32.MOD_CONTROL
        }
        if (modifiers and InputEvent.META_DOWN_MASK != 0) {
            nativeModifiers = nativeModifiers or User32.MOD_WIN
        }

        return nativeModifiers
    }

    /**
     * Letters use their uppercase code ('a' gives 65, as 'A' does) and digits their own code ('5'
     * gives 53); anything else gives 0.
     */
    private fun toVirtualKey(key: Char): Int {
        return when {
            key.isLetter() -> key.uppercaseChar().code
            key.isDigit() -> key.code
            else -> 0
        }
    }

    /**
     * Keeps the caller's AWT modifiers and char, not the native values, so isRegistered compares
     * in the caller's terms.
     */
    private data class HotkeyInfo(
        val modifiers: Int,
        val key: Char,
        val callback: () -> Unit,
        val id: Int
    )

}
