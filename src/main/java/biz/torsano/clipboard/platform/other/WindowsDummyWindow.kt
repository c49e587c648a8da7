/*
 * Keeps a hidden Win32 window alive on its own thread that pumps its messages, so other code can
 * run work on that thread and hook window messages. It also reports which program owns the
 * foreground window and names the formats on the clipboard. Other threads hand work over by
 * queueing a task and posting a custom message to the window; the window procedure pops one task
 * per message and counts down that task's latch, so callers can wait with a timeout. The
 * foreground-app lookup goes from window to process image path, then to window class, then to
 * title, and turns native icon handles into ARGB images through GDI. Format enumeration expects
 * the clipboard to be open on the calling thread.
 */
package biz.torsano.clipboard.platform.other

import biz.torsano.clipboard.icons.CunningLogger
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.win32.GDI32
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinDef.HBITMAP
import com.sun.jna.platform.win32.WinDef.HDC
import com.sun.jna.platform.win32.WinDef.HICON
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinDef.LPARAM
import com.sun.jna.platform.win32.WinDef.LRESULT
import com.sun.jna.platform.win32.WinDef.WPARAM
import com.sun.jna.platform.win32.WinGDI
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.platform.win32.WinUser.MSG
import com.sun.jna.platform.win32.WinUser.WNDCLASSEX
import com.sun.jna.platform.win32.WinUser.WindowProc
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.W32APIOptions
import java.awt.Image
import java.awt.image.BufferedImage
import java.io.File
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.swing.filechooser.FileSystemView

/**
 * Hidden Windows window running its own message loop thread, with helpers for:
 * - Running tasks on the window thread
 * - Clipboard format enumeration
 * - Source application identification
 */
class WindowsDummyWindow {
    private val logger = CunningLogger.getLogger(this)

    /**
     * Binding for the process-status library; it is loaded on demand in getModuleFileName rather
     * than kept as a singleton.
     */
    interface Psapi : Library {
        // Writes the module path into filename, at most size chars, and returns the count written;
        // zero means failure.
        fun GetModuleFileNameExW(process: WinNT.HANDLE, module: Pointer?, filename: CharArray, size: Int): Int
    }

    // Extended User32 interface
    interface User32Ext : User32 {
        companion object {
            /**
             * DEFAULT_OPTIONS lets unsuffixed names such as GetClassName bind to the
             * wide-character entry points and map Java strings to UTF-16; the binding is created
             * once, when the companion is first touched.
             */
            val INSTANCE: User32Ext = Native.load(
                "user32", User32Ext::class.java, W32APIOptions.DEFAULT_OPTIONS
            )

            // Window messages
            const val WM_CLIPBOARDUPDATE = 0x031D
        }

        // Clipboard functions
        fun AddClipboardFormatListener(hwnd: HWND): Boolean
        fun RemoveClipboardFormatListener(hwnd: HWND): Boolean
        /**
         * The system bumps this counter on each clipboard change, so comparing two reads tells
         * whether the contents changed in between.
         */
        fun GetClipboardSequenceNumber(): Int
        /**
         * Passing this window's handle makes it the clipboard's opener; only one opener is allowed
         * at a time, and each successful open needs a matching CloseClipboard.
         */
        fun OpenClipboard(hwnd: HWND?): Boolean
        fun CloseClipboard(): Boolean
        fun IsClipboardFormatAvailable(format: Int): Boolean
        fun EmptyClipboard(): Boolean
        fun GetClipboardData(format: Int): WinNT.HANDLE
        fun SetClipboardData(format: Int, data: WinNT.HANDLE): WinNT.HANDLE


        // Format enumeration
        fun CountClipboardFormats(): Int
        /**
         * Walks the formats in the clipboard's own order: pass 0 to get the first, then the
         * previous result; 0 marks the end or a failure, and the call needs the clipboard open on
         * this thread.
         */
        fun EnumClipboardFormats(format: Int): Int
        /**
         * Returns names only for registered formats, not predefined ones, which is why
         * getClipboardFormatName keeps its own CF_ table.
         */
        fun GetClipboardFormatName(format: Int, buffer: CharArray, maxCount: Int): Int

        // Window identification
        fun GetClipboardOwner(): HWND
        /**
         * Fills lpdwProcessId[0] with the owning process id and returns the owning thread id.
         */
        fun GetWindowThreadProcessId(hWnd: HWND, lpdwProcessId: IntArray): Int

        fun DrawIcon(hDC: HDC, x: Int, y: Int, hIcon: WinDef.HICON): Boolean
        /**
         * Overrides the inherited signature to take a CharArray buffer; returns the chars copied,
         * excluding the terminator.
         */
        override fun GetClassName(hWnd: HWND, lpClassName: CharArray, maxCount: Int): Int
        fun GetWindowTextW(hWnd: HWND, lpString: CharArray, nMaxCount: Int): Int
        /**
         * The length excludes the terminating null, so buffers need one extra char.
         */
        fun GetWindowTextLengthW(hWnd: HWND): Int
    }

    // Extended Shell32 interface
    interface Shell32Ext : Shell32 {
        companion object {
            const val SHGFI_ICON = 0x100
            const val SHGFI_SYSICONINDEX = 0x4000  // Get instead the index into the system image list
            const val SHGFI_LARGEICON = 0x0          // get large icon
            /**
             * With this flag SHGetFileInfoW answers from the given attributes and the name's
             * extension alone, so the path need not exist.
             */
            const val SHGFI_USEFILEATTRIBUTES = 0x10
            const val FILE_ATTRIBUTE_NORMAL = 0x80
            const val ILD_TRANSPARENT = 0x00000001   // Draw with transparency

            val INSTANCE: Shell32Ext = Native.load(
                "shell32", Shell32Ext::class.java, W32APIOptions.DEFAULT_OPTIONS
            )
        }

        /**
         * Fills psfi and returns non-zero on success; with SHGFI_ICON the caller owns psfi.hIcon
         * and must destroy it.
         */
        fun SHGetFileInfoW(
            pszPath: String,
            dwFileAttributes: Int,
            psfi: SHFILEINFO,
            cbSizeFileInfo: Int,
            uFlags: Int
        ): Long

        /**
         * Returns the icon at nIconIndex from an executable, library or icon file; a null or zero
         * handle means none was found.
         */
        fun ExtractIcon(
            hInst: WinDef.HINSTANCE?,
            pszExeFileName: String,
            nIconIndex: Int
        ): WinDef.HICON

        class SHFILEINFO : Structure() {
            @JvmField var hIcon: HICON? = null
            @JvmField var iIcon: Int = 0
            @JvmField var dwAttributes: Int = 0
            @JvmField var szDisplayName: CharArray = CharArray(260)
            @JvmField var szTypeName: CharArray = CharArray(80)

            override fun getFieldOrder(): List<String> {
                return listOf("hIcon", "iIcon", "dwAttributes", "szDisplayName", "szTypeName")
            }
        }
    }

    // Extended Kernel32 interface
    interface Kernel32Ext : Kernel32 {
        companion object {
            const val GMEM_MOVEABLE = 0x0002
            const val GMEM_ZEROINIT = 0x0040

            val INSTANCE: Kernel32Ext = Native.load(
                "kernel32", Kernel32Ext::class.java, W32APIOptions.DEFAULT_OPTIONS
            )
        }

        /**
         * lpdwSize is in/out: it holds the buffer size in chars on entry and the chars written,
         * excluding the terminator, on success; dwFlags 0 asks for a Win32-style path.
         */
        fun QueryFullProcessImageName(
            hProcess: WinNT.HANDLE,
            dwFlags: Int,
            lpExeName: CharArray,
            lpdwSize: IntArray
        ): Boolean
    }

    // Add GDI32 extension for drawing to HDC
    interface GDI32Ext : GDI32 {
        /**
         * Typed overload so a bitmap can be selected into a DC and the previously selected one
         * returned for restoring.
         */
        fun SelectObject(hdc: HDC, hgdiobj: HBITMAP): HBITMAP
        /**
         * Copies the bitmap header (width, height, bits per pixel) into pv; c is the struct size.
         */
        fun GetObject(h: HBITMAP, c: Int, pv: WinGDI.BITMAP): Int
        /**
         * Copies cScanLines rows of hbm into lpvBits in the layout lpbmi describes; a negative
         * biHeight asks for the rows top-down.
         */
        fun GetDIBits(hdc: HDC, hbm: HBITMAP, uStartScan: Int, cScanLines: Int,
                      lpvBits: IntArray?, lpbmi: WinGDI.BITMAPINFO, uUsage: Int): Int

        companion object {
            val INSTANCE: GDI32Ext = Native.load(
                "gdi32", GDI32Ext::class.java, W32APIOptions.DEFAULT_OPTIONS
            )
        }
    }

    // Add Shell32 imagelist interface
    interface Shell32ImageList : Library {
        fun SHGetImageList(iImageList: Int, riid: Pointer, ppv: IntByReference): Int
    }

    // Window management
    private val windowHandle = AtomicReference<HWND?>()
    /**
     * Loop condition of the message pump; it is set true only after the window exists.
     */
    private val running = AtomicBoolean(false)
    private val messageThread: AtomicReference<Thread?> = AtomicReference(null)
    /**
     * Native id of the pump thread, recorded before the window is created.
     */
    private val threadId = AtomicReference<Int?>(null)

    // Task queue for thread-safe operations
    private data class WindowThreadTask(
        val block: () -> Unit,
        val completionLatch: CountDownLatch
    )
    /**
     * Lock-free FIFO shared between caller threads, which offer, and the pump thread, which polls;
     * each offer is followed by one PostMessage, so one message runs one task.
     */
    private val taskQueue = ConcurrentLinkedQueue<WindowThreadTask>()

    // Callbacks and handlers
    private val windowProcs = mutableListOf<(HWND, Int, WPARAM, LPARAM) -> LRESULT?>()

    /**
     * Window procedure for the registered class; it runs on the pump thread inside
     * DispatchMessage, so tasks and handlers execute there one at a time.
     */
    private val msgCallback = object : WindowProc {
        override fun callback(hwnd: HWND, uMsg: Int, wParam: WPARAM, lParam: LPARAM): LRESULT {
            // Execute pending tasks when the task message is received
            if (uMsg == WM_EXECUTE_TASK) {
                // Each message drains exactly one task; a task queued without a matching delivered
                // message stays queued until a later message arrives.
                processNextTask()
                return LRESULT(0)
            }

            // Process other window messages with registered handlers
            windowProcs.forEach { proc ->
                val result = proc(hwnd, uMsg, wParam, lParam)
                // Handlers run in the order they were added, and the first non-null LRESULT claims
                // the message, so later handlers and DefWindowProc never see it.
                if (result != null) return result
            }

            // Default handling for other messages
            return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam)
        }
    }

    /**
     * Creates the dummy window and sets up message processing
     */
    init {
        // Runs when the companion's instance is created, so the pump thread starts as soon as
        // WindowsDummyWindow.instance is first used.
        startMessageThread()
    }

    /**
     * Start dedicated thread for window message processing
     */
    fun startMessageThread() {
        logger.info("Opening WindowsDummyWindow")
        val windowCreatedLatch = CountDownLatch(1)

        // All window work happens on this thread, because a window's messages are delivered only
        // to the thread that created it.
        messageThread.set(Thread {
            logger.info("New Thread")
            try {
                val currentThreadId = Kernel32.INSTANCE.GetCurrentThreadId()
                threadId.set(currentThreadId)
                logger.info("Window thread started with ID: $currentThreadId")

                val msg = MSG()
                // Peeking with no filter and no removal makes Windows create this thread's message
                // queue before anything is posted to it.
                User32.INSTANCE.PeekMessage(msg, null, 0, 0, 0)
                val wincls = WNDCLASSEX()
                // cbSize must equal the native struct size, or RegisterClassEx rejects the struct.
                wincls.cbSize = wincls.size()
                // The class procedure is msgCallback, held in a field, so the JNA callback stays
                // reachable for as long as the window can call it.
                wincls.lpfnWndProc = msgCallback
                wincls.lpszClassName = "CunningClipboardHotkeyWindow"

                // Zero means failure; a second startMessageThread in the same process finds the
                // class name already taken and fails here, and the catch below logs it.
                val classAtom = User32.INSTANCE.RegisterClassEx(wincls).toInt()
                if (classAtom == 0) {
                    val error = Native.getLastError()
                    logger.info("Failed to register window class: $error")
                    throw RuntimeException("Failed to register window class: $error")
                }

                logger.info("Creating window on thread: $currentThreadId")
                // Style 0 and a zero-size rectangle give a window that is never shown; it exists
                // only as a target for PostMessage and dispatched messages.
                val handle = User32.INSTANCE.CreateWindowEx(
                    0, wincls.lpszClassName,
                    "Cunning Clipboard Hotkey Window",
                    0, 0, 0, 0, 0,
                    null, null, null, null
                )

                if (handle == null) {
                    val error = Native.getLastError()
                    logger.info("Failed to create window: $error")
                    throw RuntimeException("Failed to create window: $error")
                }
                logger.info("Window created successfully with handle: ${handle.pointer}")
                // Once this is set, executeOnWindowThread and the other task methods stop
                // returning early; messages they post before the loop starts wait in the queue.
                windowHandle.set(handle)
                running.set(true)

                windowCreatedLatch.countDown()

                val message = MSG()
                var lastMessageTime = System.currentTimeMillis()

                while (running.get()) {
                    // PeekMessage without PM_REMOVE only checks for a message; when there is none
                    // the thread sleeps 10 ms, so an idle window polls about 100 times a second.
                    if (!User32.INSTANCE.PeekMessage(message, null, 0, 0, 0)) {
                        Thread.sleep(10)
                        if (System.currentTimeMillis() - lastMessageTime > 5000) {
                            lastMessageTime = System.currentTimeMillis()
                        }
                        continue
                    }
                    // A message is known to be waiting, so GetMessage removes it; it returns 0 for
                    // WM_QUIT and -1 on error, and either one ends the loop.
                    val result = User32.INSTANCE.GetMessage(message, null, 0, 0)
                    if (result <= 0) {
                        logger.info("GetMessage returned $result, exiting message loop")
                        break
                    }
                    lastMessageTime = System.currentTimeMillis()
                    // TranslateMessage turns key messages into character messages; DispatchMessage
                    // calls msgCallback for messages aimed at this window.
                    User32.INSTANCE.TranslateMessage(message)
                    User32.INSTANCE.DispatchMessage(message)
                }
                logger.info("Message loop exited")

            } catch (e: Exception) {
                // Any failure in setup or in the loop ends the thread; if it fails before the
                // handle is stored, windowHandle stays null and later task calls return false or
                // null.
                logger.warn("Error in window thread: ${e.message}")
                logger.warn("Stack trace: ${e.stackTraceToString()}")
                // Mirrors the success-path countdown, so the latch reaches zero even when setup
                // throws.
                windowCreatedLatch.countDown()
            }
        }.apply {
            name = "WindowMessageLoopThread"
            // Non-daemon, so this thread keeps the JVM alive while the loop runs.
            isDaemon = false
            start()
        })
        logger.info("Main thread waiting for window creation...")
        logger.info("Main thread continuing after window creation")
    }

    /**
     * Add a window procedure to process messages
     */
    fun addWindowProc(proc: (HWND, Int, WPARAM, LPARAM) -> LRESULT?) {
        // msgCallback consults the handlers in this order.
        windowProcs.add(proc)
    }

    /**
     * Execute a task on the window thread with timeout
     */
    fun executeOnWindowThread(task: () -> Unit, timeoutMs: Long = 5000): Boolean {
        // Returns false at once if the window does not exist yet.
        val hwnd = windowHandle.get() ?: return false
        val completionLatch = CountDownLatch(1)
        val windowTask = WindowThreadTask(task, completionLatch)

        // The task is queued before the post, so it is already present when the message is
        // handled.
        taskQueue.offer(windowTask)

        User32.INSTANCE.PostMessage(hwnd, WM_EXECUTE_TASK, null, null)

        return try {
            // True when the task finished, even if it threw, because processNextTask counts down
            // in finally; false on timeout, in which case the task stays queued and may still run
            // later.
            completionLatch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            // An interrupted wait reports false; the task may still run.
            false
        }
    }

    fun getWindowHandle(): HWND? = windowHandle.get()

    /**
     * Queue a task on the window thread without waiting for it to run
     */
    fun <T> postTask(task: () -> T) {
        val hwnd = windowHandle.get() ?: return
        // The latch is never awaited here and the task's return value is dropped; the caller
        // learns nothing about completion.
        taskQueue.offer(WindowThreadTask({ task() }, CountDownLatch(1)))
        User32.INSTANCE.PostMessage(hwnd, WM_EXECUTE_TASK, null, null)
    }

    /**
     * Execute a task on the window thread and return a result with timeout
     */
    fun <T> executeOnWindowThreadWithResult(task: () -> T, timeoutMs: Long = 5000): T? {
        logger.info( "Execute on window thread start")
        // Returns null at once if the window does not exist yet.
        val hwnd = windowHandle.get() ?: return null
        logger.info("Got window handle")
        val result = AtomicReference<T?>()
        val completionLatch = CountDownLatch(1)
        // executeTask catches the task's exceptions, so a failing task leaves result null, exactly
        // like a task that returns null.
        val windowTask = WindowThreadTask(
            { executeTask(task, result,this) },
            completionLatch
        )
        taskQueue.offer(windowTask)
        logger.info( "Task queued")
        val postResult = User32.INSTANCE.PostMessage(hwnd, WM_EXECUTE_TASK, null, null)
        logger.info("PostMessage result: $postResult")
        return try {
            // The countdown happens after executeTask stores the value, so result.get() sees it
            // once await returns true.
            if (completionLatch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                logger.info("Task completed within timeout")
                result.get()
            } else {
                logger.info("Task timed out after ${timeoutMs}ms")
                // A timeout does not cancel the task; it may still run, and its result is then
                // discarded.
                null
            }
        } catch (e: InterruptedException) {
            logger.warn("Task interrupted: ${e.message}")
            null
        }
    }

    /**
     * Process the next task from the queue
     */
    private fun processNextTask() {
        // An empty queue means the message had no task left; nothing to do.
        val task = taskQueue.poll() ?: return
        try {
            task.block()
        } catch (e: Exception) {
            logger.warn("Error executing task on window thread: ${e.message}")
            e.printStackTrace()
        } finally {
            // Counting down in finally releases waiting callers even when the task throws.
            task.completionLatch.countDown()
        }
    }

    /**
     * Get the application of the current foreground window
     * Returns a Triple of (AppName, Icon, WindowTitle)
     */
    fun getSourceApplicationInfo(): Triple<String, Image?, String?> {
        try {
            // Uses the window in the foreground at call time, not the clipboard owner.
            val hwnd = User32Ext.INSTANCE.GetForegroundWindow()
            if (hwnd != null) {
                val (name, icon) = getProcessNameAndIcon(hwnd)
                val windowTitle = getWindowText(hwnd)
                // An 'Unknown' name falls through to the default triple, dropping any icon and
                // title that were found.
                if (name != "Unknown") {
                    return Triple(name, icon, windowTitle)
                }
            }
        } catch (e: Exception) {
            logger.warn("Error in getSourceApplicationInfo: ${e.message}")
            e.printStackTrace()
        }

        return Triple("Unknown", null, null)
    }

    /**
     * Get process name and icon for a window handle
     */
    private fun getProcessNameAndIcon(hwnd: HWND): Pair<String, Image?> {
        // Try multiple methods to identify the application behind the window

        // Method 1: Try to get process from window
        val pidArray = IntArray(1)
        // pidArray[0] stays 0 when the handle is not a valid window, which skips straight to the
        // class-name method.
        User32Ext.INSTANCE.GetWindowThreadProcessId(hwnd, pidArray)
        val pid = pidArray[0]

        if (pid != 0) {
            // Limited-information access is enough for image-path queries; OpenProcess returns
            // null when access is refused.
            val processHandle = Kernel32.INSTANCE.OpenProcess(
                WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false, pid
            )

            if (processHandle != null) {
                try {
                    // Try QueryFullProcessImageNameW first
                    val exeNameBuffer = CharArray(WinDef.MAX_PATH)
                    val size = IntArray(1)
                    // size tells the call the buffer capacity and comes back holding the path
                    // length.
                    size[0] = exeNameBuffer.size

                    if (Kernel32Ext.INSTANCE.QueryFullProcessImageName(processHandle, 0, exeNameBuffer, size)) {
                        // Native.toString stops at the first null, and take(size[0]) trims to the
                        // reported length; example: C:\Apps\tool.exe gives size 16, and
                        // getAppNameFromPath turns it into 'Tool'.
                        val exePath = Native.toString(exeNameBuffer).take(size[0])
                        val processName = getAppNameFromPath(exePath)
                        val icon = getIconForPath(exePath)
                        return Pair(processName, icon)
                    }

                    // Alternative method using GetModuleFileNameExW
                    val moduleName = getModuleFileName(processHandle)
                    if (moduleName != null) {
                        val processName = getAppNameFromPath(moduleName)
                        val icon = getIconForPath(moduleName)
                        return Pair(processName, icon)
                    }
                } finally {
                    // The handle is closed in finally on every way out of this block, including
                    // the early returns.
                    Kernel32.INSTANCE.CloseHandle(processHandle)
                }
            }
        }

        // Method 2: Try to get from window class name
        val className = getWindowClassName(hwnd)
        val windowText = getWindowText(hwnd)

        if (className != null) {
            // Matching uses fixed class-name fragments; a miss returns 'Unknown' and falls through
            // to the title.
            val result = identifyByWindowClass(className, windowText)
            if (result.first != "Unknown") {
                return result
            }
        }

        // Method 3: Use window title if available
        if (windowText.isNotEmpty()) {
            // The window's own title stands in for the app name, paired with its class icon if
            // there is one; an empty title with an unknown class ends as 'Unknown'.
            val title = windowText
            // Get the window icon
            val hIcon = getWindowIcon(hwnd)
            // The class icon belongs to the window class, so it is converted here but not
            // destroyed.
            val higherQIcon = if (hIcon != null) iconToImage(hIcon) else null
            return Pair(title, higherQIcon)
        }

        return Pair("Unknown", null)
    }


    /**
     * Get module filename using GetModuleFileNameExW
     */
    private fun getModuleFileName(processHandle: HANDLE): String? {
        try {
            // Load PSAPI dynamically
            val psapi = Native.load("psapi", Psapi::class.java)
            // MAX_PATH chars; the call truncates longer paths to fit.
            val moduleFileName = CharArray(WinDef.MAX_PATH)

            // module = null gets the main module of the process
            val result = psapi.GetModuleFileNameExW(
                processHandle,
                null,  // Use null to get the executable module
                moduleFileName,
                moduleFileName.size
            )

            if (result > 0) {
                // Native.toString already stops at the first null; trim also strips any null chars
                // left at either end.
                return Native.toString(moduleFileName).trim('\u0000')
            }
        } catch (e: Exception) {
            logger.warn("Error in getModuleFileNameExW: ${e.message}")
        }
        return null
    }

    /**
     * Get the window class name
     */
    private fun getWindowClassName(hwnd: HWND): String? {
        val className = CharArray(256)
        val length = User32Ext.INSTANCE.GetClassName(hwnd, className, className.size)
        // Returns null when GetClassName reports 0 chars.
        return if (length > 0) Native.toString(className) else null
    }

    fun getWindowText(hwnd: HWND): String {
        // Zero means an empty title or an error, and both give an empty string.
        val length = User32Ext.INSTANCE.GetWindowTextLengthW(hwnd)
        if (length == 0) return ""

        // One extra char leaves room for the terminator GetWindowTextW writes.
        val buffer = CharArray(length + 1)
        val result = User32Ext.INSTANCE.GetWindowTextW(hwnd, buffer, buffer.size)
        // Only the chars the call reports as copied are used, so the text may be shorter than
        // length if the title changed in between.
        val rawString = String(buffer, 0, result)

        return try {
            // Encoding to UTF-8 and decoding back gives the same text for well-formed UTF-16; an
            // unpaired surrogate comes back as '?'.
            val bytes = rawString.toByteArray(Charset.forName("UTF-8"))
            String(bytes, Charset.forName("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            rawString
        }
    }


    /**
     * Identify application based on window class
     */
    private fun identifyByWindowClass(windowClass: String, windowText: String): Pair<String, Image?> {
        // Check for common application window classes

        // File Explorer
        if (windowClass.startsWith("CabinetWClass")) {
            // Class names are tested in this order and the first match wins; most tests are prefix
            // or substring matches. Icons come from bare file names, which getIconForPath resolves
            // through getSystemIcon2.
            return Pair("File Explorer", getIconForPath("explorer.exe"))
        }

        // Desktop
        if (windowClass == "WorkerW" || windowClass == "Progman" || windowClass == "Shell_TrayWnd") {
            // Desktop and taskbar classes all get the same shell library icon.
            return Pair("Windows Desktop", getIconForPath("shell32.dll"))
        }

        // Chrome, Edge, etc.
        if (windowClass.contains("Chrome_WidgetWin")) {
            return Pair("Chrome", getIconForPath("chrome.exe"))
        }
        if (windowClass.contains("MozillaWindowClass")) {
            return Pair("Firefox", getIconForPath("firefox.exe"))
        }

        // Internet Explorer
        if (windowClass.startsWith("IEFrame")) {
            return Pair("Internet Explorer", getIconForPath("iexplore.exe"))
        }

        // Edge
        if (windowClass.contains("EdgeWindow")) {
            return Pair("Microsoft Edge", getIconForPath("msedge.exe"))
        }

        // Microsoft Office applications
        if (windowClass.contains("OpusApp")) {
            return Pair("Microsoft Word", getIconForPath("winword.exe"))
        }
        if (windowClass.contains("EXCEL")) {
            return Pair("Microsoft Excel", getIconForPath("excel.exe"))
        }
        if (windowClass.contains("PPTFrameClass")) {
            return Pair("Microsoft PowerPoint", getIconForPath("powerpnt.exe"))
        }

        // Common utilities
        if (windowClass == "Notepad") {
            // An exact match, unlike the substring tests around it.
            return Pair("Notepad", getIconForPath("notepad.exe"))
        }
        if (windowClass.contains("ConsoleWindowClass")) {
            return Pair("Command Prompt", getIconForPath("cmd.exe"))
        }
        if (windowClass.contains("Notepad++")) {
            return Pair("Notepad++", getIconForPath("notepad++.exe"))
        }

        // If we can't identify by class, return unknown
        return Pair("Unknown", null)
    }

    /**
     * Get application name from file path
     */
    private fun getAppNameFromPath(path: String): String {
        // Only the last path element counts, lower-cased, so directory names never match.
        val file = File(path)
        val fileName = file.name.lowercase()

        return when {
            // Substring tests run top to bottom and the first hit wins; e.g. 'myexplorer.exe' also
            // maps to this entry.
            fileName.contains("explorer.exe") -> "File Explorer"
            fileName.contains("cmd.exe") -> "Command Prompt"
            fileName.contains("powershell.exe") -> "PowerShell"
            fileName.contains("winword.exe") -> "Microsoft Word"
            fileName.contains("excel.exe") -> "Microsoft Excel"
            fileName.contains("powerpnt.exe") -> "Microsoft PowerPoint"
            fileName.contains("outlook.exe") -> "Microsoft Outlook"
            fileName.contains("chrome.exe") -> "Google Chrome"
            fileName.contains("firefox.exe") -> "Mozilla Firefox"
            fileName.contains("msedge.exe") -> "Microsoft Edge"
            fileName.contains("iexplore.exe") -> "Internet Explorer"
            fileName.contains("notepad.exe") -> "Notepad"
            fileName.contains("notepad++.exe") -> "Notepad++"
            fileName.contains("code.exe") -> "Visual Studio Code"
            fileName.contains("devenv.exe") -> "Visual Studio"
            fileName.contains("photoshop.exe") -> "Adobe Photoshop"
            fileName.contains("illustrator.exe") -> "Adobe Illustrator"
            fileName.contains("acrobat.exe") -> "Adobe Acrobat"
            fileName.contains("dwm.exe") -> "Windows Desktop Manager"
            fileName.contains("shell32.dll") -> "Windows Shell"
            fileName.contains("explorer.exe") -> "Windows Explorer"
            else -> {
                // Convert to title case
                val name = fileName.substringBeforeLast(".")
                // Example: 'c:\tools\backup.tool.exe' keeps 'backup.tool' and becomes
                // 'Backup.tool'; a name like '.exe' leaves an empty string, which is returned as
                // is.
                if (name.isNotEmpty()) {
                    (if (name[0].isLowerCase()) name[0].titlecase() else name[0].toString()) + name.substring(1)
                } else {
                    name
                }
            }
        }
    }

    /**
     * Get icon for a file path
     */
    private fun getIconForPath(path: String): Image? {
        // Plain filenames are resolved via common locations or the Windows shell
        if (!path.contains("\\") && !path.contains("/")) {
            // Bare names such as 'notepad.exe' are looked up in system and program folders;
            // getSystemIcon2 calls back here only with existing paths that contain a backslash, so
            // the recursion ends after one round.
            return getSystemIcon2(path)
        }

        try {
            val file = File(path)
            if (!file.exists()) {
                // Try to find file in common locations
                val possiblePath = file.name
                // A missing file is retried by its bare name; e.g. a stale 'D:\old\app.exe'
                // becomes a search for 'app.exe'.
                return getSystemIcon2(possiblePath)
            }

            // 1. Try the shell icon first
            val jumboIcon = getJumboIcon(path)
            if (jumboIcon != null) {
                return jumboIcon
            }

            // 2. If that fails, extract the icon from the file
            val (largeIcon, smallIcon) = extractIconFromFile(path)

            // Process large icon if available
            if (largeIcon != null) {
                val image = iconToImage(largeIcon)
                // Destroyed right after conversion, because iconToImage has already copied the
                // pixels into a Java image.
                User32.INSTANCE.DestroyIcon(largeIcon)
                if (smallIcon != null) {
                    User32.INSTANCE.DestroyIcon(smallIcon)
                }
                if (image != null) {
                    return image
                }
            } else if (smallIcon != null) {
                val image = iconToImage(smallIcon)
                User32.INSTANCE.DestroyIcon(smallIcon)
                if (image != null) {
                    return image
                }
            }

            // 3. As a last resort, use the Swing system icon
            val fileSystemView = FileSystemView.getFileSystemView()
            // The Swing icon is painted at its own reported size into a new ARGB image.
            val icon = fileSystemView.getSystemIcon(file)

            if (icon != null) {
                // Convert icon to image
                val width = icon.iconWidth
                val height = icon.iconHeight
                // A zero-sized icon makes BufferedImage throw, which the catch below turns into
                // null.
                val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
                val g = image.createGraphics()

                icon.paintIcon(null, g, 0, 0)
                g.dispose()
                return image
            }
        } catch (e: Exception) {
            logger.warn("Error in getHighResolutionIcon: ${e.message}")
        }
        return null
    }

    /**
     * Get the file's icon using SHGetFileInfoW
     */
    private fun getJumboIcon(path: String): Image? {
        try {
            val fileInfo = Shell32Ext.SHFILEINFO()

            // Without SHGFI_USEFILEATTRIBUTES the shell inspects the real file, so the path must
            // exist; the icon is the large size, since SHGFI_LARGEICON is zero.
            val result = Shell32Ext.INSTANCE.SHGetFileInfoW(
                path,
                0,
                fileInfo,
                fileInfo.size(),
                Shell32Ext.SHGFI_ICON
            )
            val hIcon = fileInfo.hIcon

            // A non-zero result together with a handle means success; the handle is owned here and
            // destroyed after conversion.
            if (result != 0L && hIcon != null) {
                val image = iconToImage(hIcon)
                User32.INSTANCE.DestroyIcon(hIcon)
                return image
            }
        } catch (e: Exception) {
            logger.warn("Error in getJumboIcon: ${e.message}")
        }
        return null
    }

    /**
     * Extract the first icon from a file using ExtractIcon
     */
    private fun extractIconFromFile(path: String): Pair<HICON?, HICON?> {
        try {
            // Use Shell32Ext's ExtractIcon method
            val hIcon = Shell32Ext.INSTANCE.ExtractIcon(null, path, 0)

            // A handle wrapping a zero pointer counts the same as no handle.
            if (hIcon != null && Pointer.nativeValue(hIcon.pointer) != 0L) {
                // Only the first slot is ever filled; the second stays null.
                return Pair(hIcon, null)
            }
        } catch (e: Exception) {
            logger.warn("Error in extractIconExW: ${e.message}")
        }
        return Pair(null,null) // Return empty pair if extraction fails
    }

    /**
     * Candidates are tried in order: the Windows folder, its System32 subfolder, then both
     * program-files folders, and the first existing file wins. An unset variable, except
     * SystemRoot in the first entry, becomes the text 'null' in the path.
     */
    private fun getSystemIcon2(path: String): Image? {
        // Try to resolve the path to a full path
        val possiblePaths = listOf(
            "${System.getenv("SystemRoot") ?: "C:\\Windows"}\\$path",
            "${System.getenv("SystemRoot")}\\System32\\$path",
            "${System.getenv("ProgramFiles")}\\$path",
            "${System.getenv("ProgramFiles(x86)")}\\$path"
        )

        // Check if any of these paths exist
        for (fullPath in possiblePaths) {
            if (File(fullPath).exists()) {
                return getIconForPath(fullPath)
            }
        }

        // If all else fails, try to get a system icon by type
        try {
            val fileInfo = Shell32Ext.SHFILEINFO()

            // FILE_ATTRIBUTE_NORMAL with SHGFI_USEFILEATTRIBUTES gets the generic icon for the
            // name's file type without touching the disk.
            val result = Shell32Ext.INSTANCE.SHGetFileInfoW(
                path,
                Shell32Ext.FILE_ATTRIBUTE_NORMAL,
                fileInfo,
                fileInfo.size(),
                Shell32Ext.SHGFI_USEFILEATTRIBUTES or Shell32Ext.SHGFI_ICON
            )
            val hIcon = fileInfo.hIcon

            if (result != 0L && hIcon != null) {
                val image = iconToImage(hIcon)
                // The handle from SHGFI_ICON is owned here, so it is destroyed once the pixels are
                // copied.
                User32.INSTANCE.DestroyIcon(hIcon)
                return image
            }
        } catch (e: Exception) {
            logger.warn("Error getting system icon: ${e.message}")
        }

        return null
    }

    /**
     * Get the window icon using GetClassLong
     */
    private fun getWindowIcon(hwnd: HWND): HICON? {
        try {
            // Reads the icon registered with the window's class, not one set later on the
            // individual window.
            val iconInt = User32Ext.INSTANCE.GetClassLong(hwnd, WinUser.GCL_HICON)
            if (iconInt != 0) {
                // The int is wrapped as a constant pointer so it can be passed back as an HICON.
                return HICON(Pointer.createConstant(iconInt))
            }
        } catch (e: Exception) {
            logger.warn("Error getting window icon: ${e.message}")
        }
        return null
    }

    /**
     * Convert an HICON to a Java Image with improved alpha handling
     */
    private fun iconToImage(hIcon: HICON): BufferedImage? {
        try {
            // First, get icon information
            val iconInfo = WinGDI.ICONINFO()
            // GetIconInfo hands back new colour and mask bitmaps that the caller must delete; the
            // outer finally does that.
            if (!User32.INSTANCE.GetIconInfo(hIcon, iconInfo)) {
                return null
            }

            // Create a device context
            val screenDC = User32.INSTANCE.GetDC(null) ?: return null
            val memDC = GDI32.INSTANCE.CreateCompatibleDC(screenDC)
            if (memDC == null) {
                User32.INSTANCE.ReleaseDC(null, screenDC)
                return null
            }

            try {
                val bitmap = WinGDI.BITMAP()
                val gdi32Ext = GDI32Ext.INSTANCE

                // Determine bitmap dimensions
                val width: Int
                val height: Int

                // Colour icons take their size from the colour bitmap.
                if (iconInfo.hbmColor != null) {
                    gdi32Ext.GetObject(iconInfo.hbmColor, bitmap.size(), bitmap)
                    width = bitmap.bmWidth.toInt()
                    height = bitmap.bmHeight.toInt()
                } else if (iconInfo.hbmMask != null) {
                    gdi32Ext.GetObject(iconInfo.hbmMask, bitmap.size(), bitmap)
                    width = bitmap.bmWidth.toInt()
                    // Mask-only icons stack the AND mask above the XOR mask in one bitmap of
                    // double height; e.g. a 32x64 mask gives a 32x32 image.
                    height = bitmap.bmHeight.toInt() / 2
                    bitmap.bmHeight.setValue(height.toLong())
                } else {
                    return null
                }

                // Create image with alpha channel
                if (width <= 0 || height <= 0 || width > 1024 || height > 1024) {
                    // Sizes outside 1..1024 in either direction give null, which bounds the pixel
                    // buffers at 1024*1024 ints.
                    return null
                }

                val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)

                // For most icons, we'll use the color bitmap directly
                if (iconInfo.hbmColor != null) {
                    // A null bitmap returns null; the outer finally still releases the DCs and the
                    // icon bitmaps.
                    val compatibleBitmap = GDI32.INSTANCE.CreateCompatibleBitmap(screenDC, width, height) ?: return null
                    try {
                        // The bitmap must be selected into the memory DC for DrawIcon to paint
                        // into it; the old one is restored afterwards.
                        val oldBitmap = gdi32Ext.SelectObject(memDC, compatibleBitmap)

                        // Draw the icon to the compatible bitmap
                        User32Ext.INSTANCE.DrawIcon(memDC, 0, 0, hIcon)

                        // Get the bitmap bits with ARGB format
                        val bmi = WinGDI.BITMAPINFO()
                        // biSize must be the header size so GDI knows which header version
                        // follows.
                        bmi.bmiHeader.biSize = bmi.bmiHeader.size()
                        bmi.bmiHeader.biWidth = width
                        bmi.bmiHeader.biHeight = -height  // top-down
                        bmi.bmiHeader.biPlanes = 1
                        bmi.bmiHeader.biBitCount = 32  // 32-bit with alpha
                        bmi.bmiHeader.biCompression = WinGDI.BI_RGB

                        // Allocate a buffer for the bitmap bits
                        val pixels = IntArray(width * height)
                        // With 32 bits per pixel and BI_RGB, each int reads, on a little-endian
                        // machine, as 0xAARRGGBB, the layout applyIconAlpha unpacks.
                        gdi32Ext.GetDIBits(memDC, compatibleBitmap, 0, height, pixels, bmi, WinGDI.DIB_RGB_COLORS)

                        // Process pixels with improved alpha channel handling
                        applyIconAlpha(pixels, iconInfo, memDC, compatibleBitmap, width, height, image)

                        gdi32Ext.SelectObject(memDC, oldBitmap)
                    } finally {
                        GDI32.INSTANCE.DeleteObject(compatibleBitmap)
                    }
                }
                // For monochrome icons
                else if (iconInfo.hbmMask != null) {
                    // Create a compatible bitmap
                    val compatibleBitmap = GDI32.INSTANCE.CreateCompatibleBitmap(screenDC, width, height) ?: return null

                    try {
                        val oldBitmap = gdi32Ext.SelectObject(memDC, iconInfo.hbmMask)

                        // Get the AND mask bits
                        val bmi = WinGDI.BITMAPINFO(2)
                        bmi.bmiHeader.biSize = bmi.bmiHeader.size()
                        bmi.bmiHeader.biWidth = width
                        bmi.bmiHeader.biHeight = -height * 2  // top-down, double height for XOR mask
                        bmi.bmiHeader.biPlanes = 1
                        bmi.bmiHeader.biBitCount = 1  // Monochrome
                        bmi.bmiHeader.biCompression = WinGDI.BI_RGB

                        // Here biBitCount is 1, so GetDIBits packs 32 pixels per int with rows
                        // padded to 32 bits. The buffer is larger than needed, and monoBit reads
                        // each pixel's bit.
                        val maskBits = IntArray(width * height * 2)  // Space for AND and XOR masks
                        // height*2 rows cover both halves; e.g. a 32-pixel-wide icon has a 4-byte
                        // row stride, so its 64 rows fill 64 ints.
                        gdi32Ext.GetDIBits(memDC, iconInfo.hbmMask, 0, height * 2, maskBits, bmi, WinGDI.DIB_RGB_COLORS)

                        // Convert monochrome bitmap to image
                        for (y in 0 until height) {
                            for (x in 0 until width) {
                                // The AND bit comes from row y and the XOR bit from row y+height
                                // of the same buffer.
                                val maskBit = monoBit(maskBits, x, y, width)
                                val colorBit = monoBit(maskBits, x, y + height, width)

                                // A set bit in the AND (top) half makes the pixel transparent;
                                // otherwise the XOR (bottom) half picks black (0) or white (1)
                                val alpha = if (maskBit == 0) 255 else 0
                                val color = if (colorBit == 0) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()

                                // Transparent pixels become 0, fully clear; opaque ones become
                                // solid black or white.
                                image.setRGB(x, y, if (alpha == 0) 0 else color)
                            }
                        }

                        gdi32Ext.SelectObject(memDC, oldBitmap)
                    } finally {
                        GDI32.INSTANCE.DeleteObject(compatibleBitmap)
                    }
                } else {
                    return null
                }

                return image
            } finally {
                // Runs on every exit, including the early returns, freeing both DCs and the
                // bitmaps GetIconInfo created.
                GDI32.INSTANCE.DeleteDC(memDC)
                User32.INSTANCE.ReleaseDC(null, screenDC)

                // Clean up icon info resources
                if (iconInfo.hbmColor != null) {
                    GDI32.INSTANCE.DeleteObject(iconInfo.hbmColor)
                }
                if (iconInfo.hbmMask != null) {
                    GDI32.INSTANCE.DeleteObject(iconInfo.hbmMask)
                }
            }
        } catch (e: Exception) {
            logger.warn("Failed to convert icon handle to image: ${e.message}")
            return null
        }
    }

    /**
     * Helper function to properly apply alpha channel from an icon
     */
    private fun applyIconAlpha(
        pixels: IntArray,
        iconInfo: WinGDI.ICONINFO,
        memDC: HDC,
        compatibleBitmap: HBITMAP,
        width: Int,
        height: Int,
        image: BufferedImage
    ) {
        // Read the mask bitmap, if any, to apply transparency
        val maskBits = if (iconInfo.hbmMask != null) {
            // Room for the two palette entries of a 1-bit colour table.
            val bmi = WinGDI.BITMAPINFO(2)
            bmi.bmiHeader.biSize = bmi.bmiHeader.size()
            bmi.bmiHeader.biWidth = width
            bmi.bmiHeader.biHeight = -height  // top-down
            bmi.bmiHeader.biPlanes = 1
            bmi.bmiHeader.biBitCount = 1  // Monochrome
            bmi.bmiHeader.biCompression = WinGDI.BI_RGB

            // The mask is selected only for the read, and oldMask is restored, leaving the memory
            // DC as iconToImage expects.
            val oldMask = GDI32Ext.INSTANCE.SelectObject(memDC, iconInfo.hbmMask)
            // With a 1-bit format the bits come back packed, 32 pixels per int with rows padded
            // to 32 bits.
            val maskData = IntArray(width * height)
            // height is the image height, so for a colour icon this reads the whole AND mask.
            GDI32Ext.INSTANCE.GetDIBits(memDC, iconInfo.hbmMask, 0, height, maskData, bmi, WinGDI.DIB_RGB_COLORS)
            GDI32Ext.INSTANCE.SelectObject(memDC, oldMask)
            maskData
        } else null

        // Copy pixels from bitmap to image with appropriate alpha handling
        for (y in 0 until height) {
            for (x in 0 until width) {
                val p = y * width + x
                // pixels is dense, width ints per row, matching the 32-bit read in iconToImage.
                val pixel = pixels[p]
                val blue = pixel and 0xFF
                val green = (pixel shr 8) and 0xFF
                val red = (pixel shr 16) and 0xFF

                // Use the pixel's alpha; coloured pixels without alpha data are made opaque
                var alpha = (pixel shr 24) and 0xFF
                // Icons without alpha data leave it zero; such pixels with any colour are made
                // opaque, e.g. 0x00FF0000 becomes 0xFFFF0000, while pure black with zero alpha
                // stays transparent.
                if (alpha == 0 && (red > 0 || green > 0 || blue > 0)) {
                    alpha = 255
                }

                // Apply mask transparency if available
                if (maskBits != null && monoBit(maskBits, x, y, width) != 0) {
                    // A set AND-mask bit overrides everything and clears the pixel.
                    alpha = 0  // Transparent
                }

                // Convert to ARGB format
                val finalPixel = (alpha shl 24) or (red shl 16) or (green shl 8) or blue
                image.setRGB(x, y, finalPixel)
            }
        }
    }

    /**
     * Read the bit for pixel (x, y) from a packed top-down 1-bit DIB
     */
    private fun monoBit(bits: IntArray, x: Int, y: Int, width: Int): Int {
        // Rows are padded to 4-byte multiples; example: width 16 gives a 4-byte row, so pixel (10,
        // 2) sits in byte 2*4+1 = 9.
        val byteIndex = y * (((width + 31) / 32) * 4) + x / 8
        // Byte 9 is found in int 2 at shift 8, since the ints were filled from memory low byte
        // first on a little-endian machine.
        val b = (bits[byteIndex / 4] ushr (8 * (byteIndex % 4))) and 0xFF
        // Bit 7 holds the leftmost pixel of each byte, so x=10 reads bit 7-2 = 5.
        return (b shr (7 - x % 8)) and 0x01
    }

    /**
     * Retrieves all clipboard format names for the current clipboard contents
     */
    fun getClipboardFormatNames(): List<String> {
        val formatNames = mutableListOf<String>()
        var format = 0

        // Enumerate all clipboard formats
        format = User32Ext.INSTANCE.EnumClipboardFormats(format)
        // Starting from 0 yields the first format; the loop stops on 0, which also covers a
        // clipboard not opened by this thread, giving an empty list.
        while (format != 0) {
            // Formats with no name show up as 'Format ' followed by their number.
            val name = getClipboardFormatName(format) ?: "Format $format"
            formatNames.add(name)
            format = User32Ext.INSTANCE.EnumClipboardFormats(format)
        }

        return formatNames
    }

    /**
     * Get the name of a clipboard format
     */
    fun getClipboardFormatName(format: Int): String? {
        // Handle standard formats
        val standardName = when (format) {
            // Predefined ids map to their CF_ names, since GetClipboardFormatName gives no names
            // for them; all other ids go to the lookup below.
            1 -> "CF_TEXT"
            2 -> "CF_BITMAP"
            3 -> "CF_METAFILEPICT"
            4 -> "CF_SYLK"
            5 -> "CF_DIF"
            6 -> "CF_TIFF"
            7 -> "CF_OEMTEXT"
            8 -> "CF_DIB"
            9 -> "CF_PALETTE"
            10 -> "CF_PENDATA"
            11 -> "CF_RIFF"
            12 -> "CF_WAVE"
            13 -> "CF_UNICODETEXT"
            14 -> "CF_ENHMETAFILE"
            15 -> "CF_HDROP"
            16 -> "CF_LOCALE"
            17 -> "CF_DIBV5"
            else -> null
        }

        if (standardName != null) return standardName

        // Try to get custom format name
        val buffer = CharArray(256)
        // A zero length means no registered name, so the caller falls back to a numeric label.
        val length = User32Ext.INSTANCE.GetClipboardFormatName(format, buffer, buffer.size)
        return if (length > 0) Native.toString(buffer) else null
    }





    companion object {
        // Message constants
        const val WM_EXECUTE_TASK = 0x0401  // WM_USER + 1, posted to run queued tasks

        /**
         * Created when the companion initialises, which builds the window object and starts its
         * pump thread; a second instance would fail to register the same class name, so this
         * shared one is the one to use.
         */
        val instance = WindowsDummyWindow()

        /**
         * Runs on the pump thread; it stores the value before processNextTask counts the latch
         * down, and on an exception it logs and leaves result unset.
         */
        private fun <T> executeTask(task: () -> T, result: AtomicReference<T?>, windowsDummyWindow: WindowsDummyWindow): Unit {
            try {
                val taskResult = task()
                result.set(taskResult)
                windowsDummyWindow.logger.info("Task executed successfully")
            } catch (e: Exception) {
                windowsDummyWindow.logger.warn("Error executing task: ${e.message}")
            }
        }
    }
}
