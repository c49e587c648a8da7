/*
 * Captures which application or window holds focus and later brings it back, choosing a strategy
 * from JNA's Platform checks. captureFocus stores its result in savedFocus, and restoreFocus uses
 * that stored value when its argument is null, so a capture must come first for a null-argument
 * restore to do anything. On macOS both directions send Objective-C messages through objc_msgSend,
 * with toNSString and nsStringToJava carrying strings across. On Windows, capture reads the
 * foreground window through user32; elsewhere AWT's KeyboardFocusManager supplies the active
 * window. Native libraries load lazily and become null on failure, so platform paths return null
 * or false instead of throwing.
 */
package biz.torsano.clipboard.platform.focus

import biz.torsano.clipboard.icons.AppLogger
import biz.torsano.clipboard.platform.ClipboardSync
import biz.torsano.clipboard.platform.ClipboardSync.Focus
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import java.awt.KeyboardFocusManager
import java.awt.Window

/**
 * Desktop implementation of ClipboardSync that captures and restores native window focus.
 */
class DesktopNativeFocusManager : ClipboardSync {

    /**
     * Holds the latest captureFocus result, overwritten on every capture, including with null when
     * capture fails.
     */
    private var savedFocus: Focus? = null
    private val logger = AppLogger.factory.getLogger(this)

    /**
     * Loaded on first access and only on macOS; another platform or a load exception yields null,
     * which the lazy delegate caches, so loading is not retried.
     */
    private val objcRuntime: ObjC? by lazy {
        try {
            if (Platform.isMac()) Native.load("objc", ObjC::class.java) else null
        } catch (e: Exception) {
            logger.warn("Failed to load Objective-C runtime: ${e.message}")
            null
        }
    }

    /**
     * Same lazy pattern as objcRuntime, loaded only on Windows; a cached null makes
     * captureWindowsFocus return null at once.
     */
    private val user32Ext: User32Ext? by lazy {
        try {
            if (Platform.isWindows()) Native.load("user32", User32Ext::class.java) else null
        } catch (e: Exception) {
            logger.warn("Failed to load user32: ${e.message}")
            null
        }
    }

    /**
     * The pointers from these lookups become the receiver and selector, the first two arguments of
     * every objc_msgSend call in this class.
     */
    interface ObjC : Library {
        fun objc_getClass(name: String): Pointer?
        fun sel_registerName(name: String): Pointer?
    }

    /**
     * Redeclares User32 functions with nullable or explicit signatures; of these, only
     * GetForegroundWindow and GetWindowThreadProcessId are called here.
     */
    interface User32Ext : User32 {
        override fun GetForegroundWindow(): WinDef.HWND?
        override fun SetForegroundWindow(hWnd: WinDef.HWND): Boolean
        override fun ShowWindow(hWnd: WinDef.HWND, nCmdShow: Int): Boolean
        override fun BringWindowToTop(hWnd: WinDef.HWND): Boolean
        override fun GetWindowThreadProcessId(hWnd: WinDef.HWND, lpdwProcessId: IntByReference): Int
    }

    /**
     * Because null is stored too, a failed capture erases any earlier saved value.
     */
    override fun captureFocus(): Focus? {
        savedFocus = when {
            Platform.isMac() -> captureMacFocus()
            Platform.isWindows() -> captureWindowsFocus()
            else -> captureGenericFocus()
        }
        return savedFocus
    }

    /**
     * An explicit focusData takes precedence over savedFocus; with neither, false is returned
     * before any native call.
     */
    override fun restoreFocus(focusData: Focus?): Boolean {
        val focusToRestore = focusData ?: savedFocus
        if (focusToRestore == null) {
            return false
        }

        return when {
            Platform.isMac() -> restoreMacFocus(focusToRestore)
            Platform.isWindows() -> true
            else -> restoreGenericFocus(focusToRestore)
        }
    }

    /**
     * Walks from the NSWorkspace shared instance to its frontmost application, then reads bundle
     * identifier, localized name and process identifier with separate messages. A Focus is built
     * only when both strings are non-null; a missing runtime, a NULL at any step or an exception
     * gives null.
     */
    private fun captureMacFocus(): Focus? {
        val runtime = objcRuntime ?: return null
        try {
            val workspaceClass = runtime.objc_getClass("NSWorkspace")
            val sharedWorkspaceSelector = runtime.sel_registerName("sharedWorkspace")
            // objc_msgSend is looked up as a raw Function because its argument list changes per
            // selector; invokePointer or invokeInt then picks the return type for each call.
            val objcImpl = NativeLibrary.getInstance("objc").getFunction("objc_msgSend")
            val sharedWorkspace = objcImpl.invokePointer(arrayOf(workspaceClass, sharedWorkspaceSelector))
            if (sharedWorkspace == null || sharedWorkspace == Pointer.NULL) {
                logger.info("Could not get NSWorkspace shared instance")
                return null
            }
            val frontAppSelector = runtime.sel_registerName("frontmostApplication")
            val frontApp = objcImpl.invokePointer(arrayOf(sharedWorkspace, frontAppSelector))
            if (frontApp == null || frontApp == Pointer.NULL) {
                logger.info("Could not get frontmost application")
                return null
            }
            val bundleIdSelector = runtime.sel_registerName("bundleIdentifier")
            val bundleIdString = nsStringToJava(objcImpl.invokePointer(arrayOf(frontApp, bundleIdSelector)))
            val localizedNameSelector = runtime.sel_registerName("localizedName")
            val localizedNameString = nsStringToJava(objcImpl.invokePointer(arrayOf(frontApp, localizedNameSelector)))
            val processIdSelector = runtime.sel_registerName("processIdentifier")
            // The process identifier is read as a plain int, not a pointer, and is stored even
            // though it is not checked here.
            val processId = objcImpl.invokeInt(arrayOf(frontApp, processIdSelector))
            if (bundleIdString != null && localizedNameString != null) {
                logger.info("Captured macOS focus: $localizedNameString ($bundleIdString) PID: $processId")
                return Focus("macOS", localizedNameString, bundleIdString, processId = processId)
            }
        } catch (e: Exception) {
            logger.warn("Failed to capture macOS focus: ${e.message}")
        }
        return null
    }

    /**
     * Tries up to three activation routes in order and returns true at the first one whose result
     * is 1. Routes 1 and 2 need a bundleId, and route 3 needs a positive processId. For example, a
     * Focus with a null bundleId and processId 512 skips straight to route 3, while processId 0
     * with no bundleId returns false without sending any activation message.
     */
    private fun restoreMacFocus(focusData: Focus): Boolean {
        val runtime = objcRuntime ?: return false
        return try {
            logger.info("Restoring macOS focus to: ${focusData.appName}")
            val workspaceClass = runtime.objc_getClass("NSWorkspace")
            val sharedWorkspaceSelector = runtime.sel_registerName("sharedWorkspace")
            val objcImpl = NativeLibrary.getInstance("objc").getFunction("objc_msgSend")
            val sharedWorkspace = objcImpl.invokePointer(arrayOf(workspaceClass, sharedWorkspaceSelector))
            // All three routes sit inside this check, so a NULL workspace skips them and reaches
            // the false after the log below.
            if (sharedWorkspace != null && sharedWorkspace != Pointer.NULL) {
                // Method 1: launch or activate through NSWorkspace by bundle ID
                if (focusData.bundleId != null) {
                    val bundleIdNSString = toNSString(focusData.bundleId)
                    val launchSelector = runtime.sel_registerName("launchAppWithBundleIdentifier:options:additionalEventParamDescriptor:launchIdentifier:")
                    val launchOptions = 131072
                    // The result is compared with 1, so 0 or any other value moves on to route 2.
                    val launched = objcImpl.invokeInt(arrayOf(sharedWorkspace, launchSelector, bundleIdNSString, launchOptions, Pointer.NULL, Pointer.NULL))
                    logger.info("Method 1 launchAppWithBundleIdentifier result: $launched")
                    if (launched == 1) {
                        logger.debug("Successfully activated application via bundle ID")
                        return true
                    }
                    logger.info("Method 1 failed, trying Method 2")
                }
                // Method 2: activate the first running application with the bundle ID
                if (focusData.bundleId != null) {
                    val runningAppClass = runtime.objc_getClass("NSRunningApplication")
                    val runningAppsSelector = runtime.sel_registerName("runningApplicationsWithBundleIdentifier:")
                    val bundleIdNSString = toNSString(focusData.bundleId)
                    // A fresh NSString is built here because the one from route 1 is scoped to
                    // that earlier block.
                    val runningApps = objcImpl.invokePointer(arrayOf(runningAppClass, runningAppsSelector, bundleIdNSString))
                    if (runningApps != null && runningApps != Pointer.NULL) {
                        val countSelector = runtime.sel_registerName("count")
                        // Only a positive count leads to objectAtIndex:, so an empty array falls
                        // through to route 3.
                        val count = objcImpl.invokeInt(arrayOf(runningApps, countSelector))
                        logger.info("Found $count running applications with bundle ID: ${focusData.bundleId}")
                        if (count > 0) {
                            val objectAtIndexSelector = runtime.sel_registerName("objectAtIndex:")
                            // The index is passed as 0L so it is marshalled as a 64-bit argument;
                            // only the first matching application is tried, even when several
                            // instances run.
                            val runningApp = objcImpl.invokePointer(arrayOf(runningApps, objectAtIndexSelector, 0L))
                            if (runningApp != null && runningApp != Pointer.NULL) {
                                val activateSelector = runtime.sel_registerName("activateWithOptions:")
                                val options = 2
                                val activated = objcImpl.invokeInt(arrayOf(runningApp, activateSelector, options))
                                logger.info("Method 2 activateWithOptions result: $activated")
                                if (activated == 1) {
                                    logger.debug("Successfully activated running application")
                                    return true
                                }
                                // After this log, control falls through to route 3 instead of
                                // returning.
                                logger.error("Failed to activate application, result: $activated")
                            }
                        }
                    }
                }
                // Method 3: fallback using PID
                if (focusData.processId > 0) {
                    logger.info("Trying Method 3 with process ID: ${focusData.processId}")
                    val runningAppClass = runtime.objc_getClass("NSRunningApplication")
                    val runningAppWithPidSelector = runtime.sel_registerName("runningApplicationWithProcessIdentifier:")
                    // processId is a Kotlin Int, so it is passed as a 32-bit argument.
                    val runningApp = objcImpl.invokePointer(arrayOf(runningAppClass, runningAppWithPidSelector, focusData.processId))
                    if (runningApp != null && runningApp != Pointer.NULL) {
                        val activateSelector = runtime.sel_registerName("activateWithOptions:")
                        val options = 2
                        val activated = objcImpl.invokeInt(arrayOf(runningApp, activateSelector, options))
                        logger.info("Method 3 activateWithOptions result: $activated")
                        if (activated == 1) {
                            logger.debug("Successfully activated application via process ID")
                            return true
                        }
                    }
                }
                // Reached when every applicable route either was skipped or reported something
                // other than 1.
                logger.debug("Failed to restore macOS focus via native methods")
                return false
            }
            logger.info("Could not get NSWorkspace shared instance")
            false
        } catch (e: Exception) {
            logger.warn("Failed to restore macOS focus: ${e.message}")
            false
        }
    }

    /**
     * Records the foreground window handle as the string form of its pointer, plus the owning
     * process ID; the thread ID that GetWindowThreadProcessId returns is discarded. Returns null
     * when user32 is unavailable, no window is in the foreground, or a native call throws.
     */
    private fun captureWindowsFocus(): Focus? {
        val user32 = user32Ext ?: return null
        return try {
            val foregroundHwnd = user32.GetForegroundWindow()
            if (foregroundHwnd != null) {
                // IntByReference starts at 0 and is filled through the out-parameter of the next
                // call, so a failed lookup leaves processId as 0.
                val processId = IntByReference()
                user32.GetWindowThreadProcessId(foregroundHwnd, processId)
                logger.debug("Captured Windows focus: HWND=${foregroundHwnd.pointer} PID=${processId.value}")
                Focus("Windows", windowId = foregroundHwnd.pointer.toString(), processId = processId.value)
            } else {
                logger.debug("No foreground window found")
                null
            }
        } catch (e: Exception) {
            logger.warn("Failed to capture Windows focus: ${e.message}")
            null
        }
    }

    /**
     * KeyboardFocusManager tracks only AWT windows in this Java process, so activeWindow is null
     * when none of them is active, and then no Focus is produced. The Window object itself goes
     * into windowHandle so that restoreGenericFocus can call it later.
     */
    private fun captureGenericFocus(): Focus? {
        val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        val activeWindow = focusManager.activeWindow
        return if (activeWindow != null) {
            val applicationName = activeWindow.name ?: "Unknown"
            Focus("Generic", applicationName, windowHandle = activeWindow)
        } else null
    }

    /**
     * Succeeds only when windowHandle holds an AWT Window. It calls toFront and then both focus
     * requests, and it returns true without checking whether focus actually arrived. A handle that
     * is not a Window gives false, and an exception is logged and also gives false.
     */
    private fun restoreGenericFocus(focusData: Focus): Boolean = try {
        (focusData.windowHandle as? Window)?.let { window ->
            window.toFront(); window.requestFocus(); window.requestFocusInWindow(); true
        } ?: false
    } catch (e: Exception) {
        logger.warn("Failed to restore generic focus: ${e.message}")
        false
    }

    /**
     * Builds an NSString with stringWithUTF8String: from a zero-terminated UTF-8 copy in native
     * memory, and returns Pointer.NULL when the runtime is missing. For example, "héllo" encodes
     * to 6 bytes because é takes two, so 7 bytes are allocated and the zero goes at index 6.
     */
    private fun toNSString(string: String): Pointer? {
        val runtime = objcRuntime ?: return Pointer.NULL
        val objcImpl = NativeLibrary.getInstance("objc").getFunction("objc_msgSend")
        val nsStringClass = runtime.objc_getClass("NSString")
        val stringWithUTF8StringSelector = runtime.sel_registerName("stringWithUTF8String:")
        val utf8Bytes = string.toByteArray(Charsets.UTF_8)
        // Null-terminated copy for the C string argument
        val nativeMemory = Memory(utf8Bytes.size + 1L)
        nativeMemory.write(0, utf8Bytes, 0, utf8Bytes.size)
        // Index utf8Bytes.size is the final byte of the allocation, one past the copied data.
        nativeMemory.setByte(utf8Bytes.size.toLong(), 0)
        return objcImpl.invokePointer(arrayOf(nsStringClass, stringWithUTF8StringSelector, nativeMemory))
    }

    /**
     * Sends UTF8String to the NSString and copies the returned C string into a Kotlin String. A
     * null or NULL input, a missing runtime or a null C pointer gives null, which captureMacFocus
     * treats as a failed read.
     */
    private fun nsStringToJava(nsString: Pointer?): String? {
        if (nsString == null || nsString == Pointer.NULL) return null
        val runtime = objcRuntime ?: return null
        val objcImpl = NativeLibrary.getInstance("objc").getFunction("objc_msgSend")
        val utf8StringSelector = runtime.sel_registerName("UTF8String")
        val cString = objcImpl.invokePointer(arrayOf(nsString, utf8StringSelector))
        // getString(0) reads from the start of the C string up to its terminating zero byte.
        return cString?.getString(0)
    }
}
