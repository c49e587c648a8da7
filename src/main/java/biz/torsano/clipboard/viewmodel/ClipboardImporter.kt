/*
 * Drives startup and window visibility for the main view. Construction launches a main-dispatcher
 * coroutine that loads settings into state, then either shows the EULA dialog or, on a first
 * start, clears the first-start flag and opens the settings window. Accepting the EULA saves the
 * acceptance, publishes the settings and keeps following the settings stream, while declining ends
 * the process. Two boolean flows expose status and work-time window visibility, and hiding the
 * work-time window also disconnects collaboration.
 */
package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.services.CollaborationManager
import biz.torsano.clipboard.domain.services.StartupSettingsService
import biz.torsano.clipboard.platform.ClipboardManager
import biz.torsano.clipboard.ui.window.WindowStack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

class ClipboardImporter(
    private val startupSettings: StartupSettingsService,
    private val clipboardManager: ClipboardManager,
    private val windowStack: WindowStack,
    private val collaborationManager: CollaborationManager
) {
    private val scope = CoroutineScope(Dispatchers.Main)
    
    // Window visibility states
    private val _statusWindowVisible = MutableStateFlow(false)
    val statusWindowVisible: StateFlow<Boolean> = _statusWindowVisible.asStateFlow()
    
    private val _workTimeWindowVisible = MutableStateFlow(false)
    val workTimeWindowVisible: StateFlow<Boolean> = _workTimeWindowVisible.asStateFlow()

    private val _state = MutableStateFlow(MainViewState())
    private val state: StateFlow<MainViewState> = _state.asStateFlow()

    /**
     * Compared with the stored accepted version, so changing it makes every user accept again.
     */
    private val eulaVersion = "1.0"
    
    init {
        // Show the EULA dialog unless the current EULA version was accepted
        scope.launch {
            val settings = startupSettings.getSettings()
            _state.update { it.copy(settings = settings) }
            
            // A user who accepted version 0.9 fails the version check and sees the dialog again.
            if (!settings.eulaAccepted || settings.eulaAcceptedVersion != eulaVersion) {
                showEulaDialog()
            } else if (settings.isFirstStart) {
                // Mark first start handled, but don't show window
                startupSettings.saveSettings(settings.copy(isFirstStart = false))
                windowStack.showSettingsWindow()
            }
        }
    }
    
    fun showStatusWindow() {
        _statusWindowVisible.value = true
    }
    
    fun hideStatusWindow() {
        _statusWindowVisible.value = false
    }
    
    fun showWorkTimeWindow() {
        _workTimeWindowVisible.value = true
    }
    
    fun hideWorkTimeWindow() {
        // Disconnect runs in its own coroutine, so the flag turns false before it finishes.
        scope.launch { collaborationManager.disconnect() }
        _workTimeWindowVisible.value = false
    }
    
    fun toggleStatusWindow() {
        _statusWindowVisible.value = !_statusWindowVisible.value
    }
    
    fun toggleWorkTimeWindow() {
        _workTimeWindowVisible.value = !_workTimeWindowVisible.value
    }

    private fun showEulaDialog() {
        // Declining calls exitProcess(0), ending the whole process.
        windowStack.addDialog(
            onAccept = { scope.launch { acceptEula() } },
            onDecline = { exitProcess(0) }
        )
    }
    
    private fun acceptEula() {
        // Settings are read again rather than taken from state, and stamped with the acceptance
        // time in epoch milliseconds.
        val settings = startupSettings.getSettings().copy(
            eulaAccepted = true,
            eulaAcceptedVersion = eulaVersion,
            eulaAcceptedDate = System.currentTimeMillis()
        )

        scope.launch {
            startupSettings.saveSettings(settings)
            applySettings(settings = settings)
        }
    }
    
    private fun applySettings(settings: AppSettings) {
        // The coroutine stays suspended while the settings stream is collected, and collectLatest
        // drops unfinished handling when a newer value arrives.
        scope.launch {
            _state.update { it.copy(settings = settings) }
            // The status window opens only when the saved settings still mark a first start.
            _statusWindowVisible.value = settings.isFirstStart
            
            // Update settings stream
            startupSettings.observeSettings()
                .collectLatest { newSettings ->
                    _state.update { it.copy(settings = newSettings) }
                }
        }
    }

    /**
     * settings stays null until the init coroutine has loaded them.
     */
    data class MainViewState(
        val settings: AppSettings? = null
    )
}
