/*
 * Builds the app's windows: a full-width panel at the bottom of the screen, a taller expanded
 * panel, and one decorated window per item in the window stack. Services come from Koin, and each
 * panel's visibility follows a flow on the importer that is collected both as it is and debounced
 * by 10 ms. When a panel turns shown, an effect sizes and places it for the current screen, brings
 * it to the front, and adds a focus listener that hides it again when focus leaves. Dismissing a
 * panel also calls restoreFocus on the clipboard sync.
 */
package biz.torsano.clipboard

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import biz.torsano.clipboard.viewmodel.ClipboardImporter
import biz.torsano.clipboard.ui.screens.ClipboardPanel
import biz.torsano.clipboard.ui.dialog.ScratchPadScreen
import biz.torsano.clipboard.ui.window.Window2
import biz.torsano.clipboard.ui.window.WindowStack
import biz.torsano.clipboard.platform.ClipboardSync
import biz.torsano.clipboard.platform.PlatformMonitor
import com.sun.jna.Platform
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import kotlinx.coroutines.flow.debounce
import org.koin.java.KoinJavaComponent

/**
 * Root composable: the panel window at the bottom of the screen, the expanded panel window
 * and one window per [Window2] entry.
 */
@Composable
fun App(onExit: () -> Unit) {
    val importManager = KoinJavaComponent.getKoin().get<ClipboardImporter>()
    val windowStack = KoinJavaComponent.getKoin().get<WindowStack>()
    val trayManager = KoinJavaComponent.getKoin().get<PlatformMonitor>()
    val clipboardSync = KoinJavaComponent.getKoin().get<ClipboardSync>()

    // Raw flags make a window visible at once; the debounced copies below decide when content is
    // composed and when the show effects run.
    val panelVisible by importManager.statusWindowVisible.collectAsState(false)
    val scratchPadVisible by importManager.workTimeWindowVisible.collectAsState(false)

    // Window visibility is raw OR debounced, so after a hide the window stays up until the
    // debounced value drops about 10 ms later. A show/hide pair shorter than 10 ms may never reach
    // the debounced value, so the content is never composed.
    val panelShown by importManager.statusWindowVisible.debounce(10L).collectAsState(false)
    val scratchPadShown by importManager.workTimeWindowVisible.debounce(10L).collectAsState(false)

    // Keyed on Unit, so the tray is installed once while App stays composed. The tray is disposed
    // only through the exit action, not in onDispose.
    DisposableEffect(Unit) {
        trayManager.install(
            { importManager.showStatusWindow() },
            {
                // The tray is torn down before control goes to onExit.
                trayManager.dispose()
                onExit()
            },
            { importManager.showWorkTimeWindow() },
            { windowStack.showWorkTimeWindow() }
        )
        onDispose { }
    }

    // Used as a dp height and as a pixel offset from the screen bottom. On a 1080-pixel-high
    // screen the panel's top edge is placed at y = 760.
    val panelHeight = 320

    var isMouseInside by remember {
        mutableStateOf(false)
    }
    // Read again each time a panel is shown, so a change of screen size since startup is picked
    // up. The stack windows also use it to centre themselves.
    var screenSize by remember {
        mutableStateOf(Toolkit.getDefaultToolkit().screenSize)
    }

    val panelWindowState = rememberWindowState(
        placement = WindowPlacement.Floating,
        width = screenSize.width.dp,
        height = panelHeight.dp
    )
    // Height is the screen height minus 500. On a 1080-pixel screen that is 580, and the window is
    // placed at y = 500, so it reaches down to the screen bottom.
    val expandedWindowState = rememberWindowState(
        placement = WindowPlacement.Floating,
        width = screenSize.width.dp,
        height = (screenSize.height - 500).dp
    )

    // One requester is shared by both panels' content.
    val focusRequester = remember { FocusRequester() }
    val restoreFocus = { clipboardSync.restoreFocus(null) }

    val isPanelWindowVisible = panelVisible || panelShown
    val isMacOs = Platform.isMac()
    val logo = painterResource("icons/cunning.png")

    Window(
        onCloseRequest = { restoreFocus() },
        state = panelWindowState,
        visible = isPanelWindowVisible,
        title = "",
        icon = logo,
        undecorated = true,
        transparent = isMacOs,
        resizable = false,
        alwaysOnTop = true,
        onPreviewKeyEvent = { false }
    ) {
        // The effect is keyed on the debounced flag, so each show or hide disposes the previous
        // run before the next one starts.
        DisposableEffect(panelShown) {
            if (panelShown) {
                screenSize = Toolkit.getDefaultToolkit().screenSize
                panelWindowState.size = panelWindowState.size.copy(width = screenSize.width.dp)
                window.setLocation(0, screenSize.height - panelHeight)
            }
            if (panelShown) {
                window.toFront()
                window.requestFocus()
                // requestForeground is not available on every JDK, so it is looked up reflectively
                try {
                    val desktop = Desktop.getDesktop()
                    // Any failure here is ignored, so showing the panel still works when the
                    // method is absent.
                    desktop.javaClass.getMethod("requestForeground", Boolean::class.java).invoke(desktop, true)
                } catch (e: Exception) {
                }
                val focusListener = object : WindowFocusListener {
                    override fun windowGainedFocus(e: WindowEvent?) {
                    }

                    override fun windowLostFocus(e: WindowEvent?) {
                        // Focus moving to another window hides the panel, so clicking elsewhere
                        // dismisses it.
                        importManager.hideStatusWindow()
                    }
                }
                window.addWindowFocusListener(focusListener)
                // Disposal runs when panelShown changes, so each show adds exactly one listener and
                // each hide removes it.
                onDispose {
                    window.removeWindowFocusListener(focusListener)
                }
            } else {
                onDispose { }
            }
        }

        // Content exists only while the debounced flag is true, so its remembered state is dropped
        // on every hide.
        if (panelShown) {
            ClipboardPanel(
                {
                    importManager.hideStatusWindow()
                    restoreFocus()
                },
                panelShown,
                Modifier.fillMaxSize(),
                isMouseInside,
                { isMouseInside = false },
                focusRequester = focusRequester
            )
        }
    }

    val isMacOsExpanded = Platform.isMac()
    val isExpandedVisible = scratchPadVisible || scratchPadShown
    val expandedLogo = painterResource("icons/cunning.png")

    Window(
        onCloseRequest = {
            importManager.hideWorkTimeWindow()
            restoreFocus()
        },
        state = expandedWindowState,
        visible = isExpandedVisible,
        title = "",
        icon = expandedLogo,
        undecorated = true,
        transparent = isMacOsExpanded,
        resizable = false,
        alwaysOnTop = false,
        onPreviewKeyEvent = { false }
    ) {
        DisposableEffect(scratchPadShown) {
            if (scratchPadShown) {
                // The same refresh happens for the bottom panel, so whichever panel opened last
                // sets the size the stack windows use.
                screenSize = Toolkit.getDefaultToolkit().screenSize
                expandedWindowState.size = expandedWindowState.size.copy(
                    screenSize.width.dp,
                    (screenSize.height - 500).dp
                )
                window.setLocation(0, 500)
            }
            if (scratchPadShown) {
                window.toFront()
                window.requestFocus()
                // requestForeground is not available on every JDK, so it is looked up reflectively
                try {
                    val desktop = Desktop.getDesktop()
                    desktop.javaClass.getMethod("requestForeground", Boolean::class.java).invoke(desktop, true)
                } catch (e: Exception) {
                }
                val focusListener = object : WindowFocusListener {
                    override fun windowGainedFocus(e: WindowEvent?) {
                    }

                    // Losing focus hides the expanded panel the same way as the bottom panel,
                    // but not to the pad's own file dialog (upload / save).
                    override fun windowLostFocus(e: WindowEvent?) {
                        if (java.awt.Window.getWindows().any { it is java.awt.FileDialog && it.isVisible }) return
                        importManager.hideWorkTimeWindow()
                    }
                }
                window.addWindowFocusListener(focusListener)
                onDispose {
                    window.removeWindowFocusListener(focusListener)
                }
            } else {
                onDispose { }
            }
        }

        // Like the bottom panel, this content is composed only while the debounced flag is true.
        if (scratchPadShown) {
            ScratchPadScreen(
                {
                    importManager.hideWorkTimeWindow()
                    restoreFocus()
                },
                Modifier.fillMaxSize(),
                isMouseInside,
                { isMouseInside = false },
                focusRequester = focusRequester,
                isVisible = scratchPadShown
            )
        }
    }

    // key(k) ties each window's remembered state to its item, so removing one item does not pass
    // its state to the next.
    for (k in windowStack.getItems) key(k) {
        val title = k.title
        // 900 x 600 window centred on the screen
        val screenWindowState = rememberWindowState(
            position = WindowPosition(
                ((screenSize.width - 900) / 2).dp,
                ((screenSize.height - 600) / 2).dp
            ),
            width = 900.dp,
            height = 600.dp
        )
        val windowLogo = painterResource("icons/cunning.png")

        Window(
            onCloseRequest = { windowStack.closeItem(k) },
            state = screenWindowState,
            title = title,
            icon = windowLogo,
            alwaysOnTop = false,
            onPreviewKeyEvent = {
                if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
                    windowStack.closeItem(k)
                    // Returning true consumes Escape, so the window content never receives it.
                    true
                } else {
                    false
                }
            }
        ) {
            k.Content { windowStack.removeItem(k) }
        }
    }
}
