/*
 * Holds the settings screen's state as a StateFlow of SettingsViewState. It keeps the edited
 * AppSettings copy inside the view state and the last persisted copy in currentSettings as the
 * baseline. Setters go through updateSettings, which applies a transform, recomputes isModified,
 * revalidates hotkeys when they change and can save at once; the proxy setters also call
 * updateModifiedFlag. Hotkey recording runs in steps: a start call sets a flag,
 * recordKeyCombination shows the live text, and onHotkeyRecorded commits the combination and
 * persists it through applyHotkeys. Purchase-token and subscription actions go through
 * SubscriptionManager and report back through error and successMessage.
 */
package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.util.TextUtils
import biz.torsano.clipboard.domain.model.ActivePlan
import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.model.ProxyType
import biz.torsano.clipboard.domain.services.StartupSettingsService
import biz.torsano.clipboard.domain.services.SubscriptionManager
import biz.torsano.clipboard.platform.BrowserLauncher
import biz.torsano.clipboard.platform.HotkeyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * View model for the settings screen. The view state's isModified is true when the current
 * field values differ from what is persisted.
 */
class SettingsViewModel(
    private val settingsRepository: StartupSettingsService,
    private val hotkeyManager: HotkeyManager,
    internal val licenseService: SubscriptionManager,
    private val browserLauncher: BrowserLauncher
) {
    companion object {
        /**
         * 8000 ms is eight seconds; after this wait saveSettings clears successMessage whatever it
         * holds by then, including a message set by another action during the wait.
         */
        private const val RESTART_MESSAGE_DELAY_MS = 8000L // Duration to show restart required message
        /**
         * Port that resetProxySettings writes back.
         */
        private const val DEFAULT_PROXY_PORT = 8080
        private const val WEBSITE_URL = "https://website.example"
    }

    /**
     * Every launch in this class runs on this scope, on Dispatchers.Main, so coroutine state
     * updates and suspend calls start on the main dispatcher.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main)

    /**
     * Immutable snapshot changed only through copy inside _uiState.update, so fields not named in
     * a copy keep their values; settings stays null until loadSettings succeeds, and most actions
     * return early while it is null.
     */
    data class SettingsViewState(
        val settings: AppSettings? = null,
        val isModified: Boolean = false,
        val isProxyModified: Boolean = false,
        val isSaved: Boolean = false,
        val hotkeyError: String? = null,
        val error: String? = null,
        val successMessage: String? = null,
        val isRecordingClipboardHotkey: Boolean = false,
        val isRecordingScratchPadHotkey: Boolean = false,
        val recordingClipboardShortcut: String = "",
        val recordingScratchPadShortcut: String = "",
        val isValidatingToken: Boolean = false,
        val showRetryButton: Boolean = false
    )

    /**
     * Private writable source; the screen reads only the read-only uiState below.
     */
    private val _uiState = MutableStateFlow(SettingsViewState())
    val uiState = _uiState.asStateFlow()

    /**
     * Baseline of the last loaded, saved or externally stored settings; isModified compares
     * against it, and validateHotkeys uses it to skip checks on hotkeys that did not change.
     */
    private var currentSettings: AppSettings? = null

    // Auth state for subscription info
    internal val mutableAuthState = MutableStateFlow(AuthState())
    val authState = mutableAuthState.asStateFlow()

    /**
     * Wraps a single ActivePlan, starting from ActivePlan().
     */
    data class AuthState(val activePlan: ActivePlan = ActivePlan())

    /**
     * Remembered so retryValidation can resend the last token; it is set before the request starts
     * and is never cleared in this class.
     */
    private var pendingPurchaseToken: String? = null

    init {
        // loadSettings is a suspend call, so the two collectors below start only after the first
        // load has finished or failed.
        viewModelScope.launch {
            loadSettings()
            // Collect auth state for subscription info
            launch {
                // Runs as a child of the init coroutine for as long as the flow keeps emitting,
                // passing each plan to an ActivePlanCollector built around this view model.
                licenseService.activePlan
                    .collect(ActivePlanCollector(this@SettingsViewModel))
            }
            // Follow settings saved elsewhere (plan, work time, EULA) while nothing here is
            // unsaved, so a later save from this screen does not write back a stale copy.
            launch {
                settingsRepository.observeSettings().collect { stored ->
                    if (!_uiState.value.isModified && !_uiState.value.isProxyModified) {
                        currentSettings = stored
                        _uiState.update { it.copy(settings = stored) }
                    }
                }
            }
        }
    }

    /**
     * On success both the edited copy and the baseline are replaced, discarding unsaved edits and
     * clearing both modified flags and hotkeyError; on failure only error is set and settings keep
     * their previous value, which is null on the first load.
     */
    private suspend fun loadSettings() {
        try {
            val settings = settingsRepository.getSettings()
            currentSettings = settings
            _uiState.update { it.copy(settings = settings, isModified = false, isProxyModified = false, hotkeyError = null) }
        } catch (e: Exception) {
            _uiState.update { it.copy(error = e.message ?: "Error loading settings") }
        }
    }

    /**
     * These four setters save immediately through apply = true; every other setter only changes
     * the edited copy until saveSettings is called.
     */
    fun setAutoStart(enabled: Boolean) = updateSettings({ it.copy(startWithSystem = enabled) }, apply = true)

    fun setHistoryLimit(limit: Int) = updateSettings({ it.copy(maxHistoryItems = limit) }, apply = true)

    fun setPasteDelay(delay: Int) = updateSettings({ it.copy(pasteDelay = delay) }, apply = true)

    fun setRetentionDays(days: Int) = updateSettings({ it.copy(retentionDays = days) }, apply = true)

    /**
     * Does not clear the scratch pad recording flag; when both flags are set, recordKeyCombination
     * and onHotkeyRecorded give the clipboard hotkey priority.
     */
    fun startRecordingClipboardHotkey() =
        _uiState.update { it.copy(isRecordingClipboardHotkey = true, recordingClipboardShortcut = "") }

    fun cancelClipboardRecording() =
        _uiState.update { it.copy(isRecordingClipboardHotkey = false, recordingClipboardShortcut = "") }

    fun startRecordingScratchPadHotkey() =
        _uiState.update { it.copy(isRecordingScratchPadHotkey = true, recordingScratchPadShortcut = "") }

    fun cancelScratchPadRecording() =
        _uiState.update { it.copy(isRecordingScratchPadHotkey = false, recordingScratchPadShortcut = "") }

    /**
     * A blank modifier string and a space key are the unset markers that validateHotkeys checks;
     * with one hotkey cleared, validation reports "Please set valid hotkey combinations", and
     * applyHotkeys still runs afterwards.
     */
    fun clearClipboardHotkey() {
        updateSettings({ it.copy(hotkeyModifiersClipboard = "", hotkeyKeyClipboard = ' ') })
        _uiState.update { it.copy(recordingClipboardShortcut = "") }
        applyHotkeys()
    }

    fun clearScratchPadHotkey() {
        updateSettings({ it.copy(hotkeyModifiersScratchPad = "", hotkeyKeyScratchPad = ' ') })
        _uiState.update { it.copy(recordingScratchPadShortcut = "") }
        applyHotkeys()
    }

    /**
     * Only refreshes the live shortcut text; nothing is validated or saved, and the call does
     * nothing when neither recording flag is set.
     */
    fun recordKeyCombination(shortcut: String) {
        if (_uiState.value.isRecordingClipboardHotkey) {
            _uiState.update { it.copy(recordingClipboardShortcut = shortcut) }
        } else if (_uiState.value.isRecordingScratchPadHotkey) {
            _uiState.update { it.copy(recordingScratchPadShortcut = shortcut) }
        }
    }

    /**
     * For example, modifiers "⌘ ⇧" with keyChar 'V' become "Cmd+Shift" and 'V' in the edited
     * settings.
     */
    fun onHotkeyRecorded(modifiers: String, keyChar: Char) {
        // Replace modifier symbols with their names and join them with '+'
        val modifiersStr = modifiers.replace("⌘", "Cmd")
            .replace("⌃", "Ctrl")
            .replace("⌥", "Alt")
            .replace("⇧", "Shift")
            .replace(" ", "+")
            .trim()

        // updateSettings validates first, then applyHotkeys persists and registers in the
        // background unless the hotkeys conflict. The baseline is not moved, so isModified stays
        // true.
        if (_uiState.value.isRecordingClipboardHotkey) {
            updateSettings({ it.copy(hotkeyModifiersClipboard = modifiersStr, hotkeyKeyClipboard = keyChar) })
            _uiState.update { it.copy(isRecordingClipboardHotkey = false, recordingClipboardShortcut = "") }
            // hasHotkeyConflict reads the hotkeyError that validateHotkeys just set inside
            // updateSettings, so the update has to come before this check.
            if (!hasHotkeyConflict()) applyHotkeys()
        } else if (_uiState.value.isRecordingScratchPadHotkey) {
            updateSettings({ it.copy(hotkeyModifiersScratchPad = modifiersStr, hotkeyKeyScratchPad = keyChar) })
            _uiState.update { it.copy(isRecordingScratchPadHotkey = false, recordingScratchPadShortcut = "") }
            if (!hasHotkeyConflict()) applyHotkeys()
        }

        // Runs even when no recording flag was set, so hotkeyError always reflects the current
        // edited copy.
        validateHotkeys()
    }

    /**
     * Proxy setters do not save; updateModifiedFlag then raises isProxyModified so the screen can
     * show proxy edits that are waiting for an explicit saveSettings.
     */
    fun setProxyEnabled(enabled: Boolean) {
        updateSettings({
            it.copy(
                proxyEnabled = enabled
            )
        })
        updateModifiedFlag()
    }

    fun setProxyType(type: ProxyType) {
        updateSettings({
            it.copy(
                proxyType = type
            )
        })
        updateModifiedFlag()
    }

    fun setProxyHost(host: String) {
        // Remove any protocol prefix if present
        val cleanHost = host.trim().removePrefix("http://")
            .removePrefix("https://")
            .removePrefix("socks4://")
            .removePrefix("socks5://")
            .trim()
        updateSettings({
            it.copy(
                proxyHost = cleanHost
            )
        })
        updateModifiedFlag()
    }

    fun setProxyPort(port: Int) {
        updateSettings({
            it.copy(
                proxyPort = port
            )
        })
        updateModifiedFlag()
    }

    fun setProxyUsername(username: String) {
        updateSettings({
            it.copy(
                proxyUsername = username
            )
        })
        updateModifiedFlag()
    }

    fun setProxyPassword(password: String) {
        updateSettings({
            it.copy(
                proxyPassword = password
            )
        })
        updateModifiedFlag()
    }

    fun setProxyDomain(domain: String) {
        updateSettings({
            it.copy(
                proxyDomain = domain
            )
        })
        updateModifiedFlag()
    }

    /**
     * Surrounding whitespace, such as the trailing newline of a pasted PEM block, is trimmed
     * before storing.
     */
    fun setTrustedCertificate(pem: String) {
        updateSettings({
            it.copy(
                trustedCertificatePem = pem.trim()
            )
        })
        updateModifiedFlag()
    }

    /**
     * Covers only the proxy and certificate fields; isModified in updateSettings covers the whole settings object.
     * Does nothing until settings have loaded.
     */
    private fun updateModifiedFlag() {
        val current = _uiState.value.settings ?: return
        val saved = currentSettings ?: return
        // Example: with 8080 saved, typing 3128 sets the flag, and typing 8080 again clears it.
        val isModified = current.proxyEnabled != saved.proxyEnabled ||
            current.proxyType != saved.proxyType ||
            current.proxyHost != saved.proxyHost ||
            current.proxyPort != saved.proxyPort ||
            current.proxyUsername != saved.proxyUsername ||
            current.proxyPassword != saved.proxyPassword ||
            current.proxyDomain != saved.proxyDomain ||
            current.trustedCertificatePem != saved.trustedCertificatePem
        _uiState.update { it.copy(isProxyModified = isModified) }
    }

    /**
     * The local currentSettings is the edited copy from the view state and shadows the baseline
     * field, which is why the field is reached through this@SettingsViewModel; while settings is
     * null the call does nothing.
     */
    private fun updateSettings(
        transform: (AppSettings) -> AppSettings,
        apply: Boolean = false
    ) {
        val currentSettings = _uiState.value.settings ?: return
        val newSettings = transform(currentSettings)

        // Data class equality means isModified falls back to false once edits return to the saved
        // values.
        _uiState.update { it.copy(settings = newSettings, isModified = newSettings != this@SettingsViewModel.currentSettings) }

        // Validate hotkeys when hotkey modifiers or keys change
        if (currentSettings.hotkeyModifiersClipboard != newSettings.hotkeyModifiersClipboard ||
            currentSettings.hotkeyKeyClipboard != newSettings.hotkeyKeyClipboard ||
            currentSettings.hotkeyModifiersScratchPad != newSettings.hotkeyModifiersScratchPad ||
            currentSettings.hotkeyKeyScratchPad != newSettings.hotkeyKeyScratchPad
        ) {
            validateHotkeys()
        }


        if (apply) {
            // saveSettings launches its own coroutine, so this returns before the save completes.
            saveSettings()
        }
    }

    /**
     * Persists and registers the edited copy without moving the baseline or setting a success
     * message; hotkeyManager is reached only when the save succeeds with no startupError.
     */
    private fun applyHotkeys() {
        val settings = _uiState.value.settings ?: return
        viewModelScope.launch {
            try {
                val result = settingsRepository.saveSettings(settings)
                if (!result.success) {
                    _uiState.update { it.copy(error = "Error saving settings") }
                    return@launch
                }
                if (result.startupError != null) {
                    _uiState.update { it.copy(error = result.startupError) }
                    return@launch
                }
                hotkeyManager.applySettings(settings)
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Error applying hotkey combinations: ${e.message}") }
            }
        }
    }

    /**
     * True when validation found the two hotkeys equal or one taken by another application. An
     * unset hotkey is not a conflict, since either hotkey may be cleared.
     */
    private fun hasHotkeyConflict(): Boolean = _uiState.value.hotkeyError.let {
        // Matches by exact text, so these strings must stay identical to the messages set in
        // validateHotkeys.
        it == "The hotkey combinations must be different" ||
            it == "This hotkey combination is already used by another application"
    }

    /**
     * Leaves hotkeyError null when the hotkeys match the baseline or pass every check; otherwise
     * it sets one of three messages: identical hotkeys, a combination already taken, or an unset
     * hotkey.
     */
    private fun validateHotkeys() {
        val settings = _uiState.value.settings ?: return

        // If current settings have not changed from saved ones, no validation needed
        val saved = currentSettings
        if (saved != null &&
            settings.hotkeyModifiersClipboard == saved.hotkeyModifiersClipboard &&
            settings.hotkeyKeyClipboard == saved.hotkeyKeyClipboard &&
            settings.hotkeyModifiersScratchPad == saved.hotkeyModifiersScratchPad &&
            settings.hotkeyKeyScratchPad == saved.hotkeyKeyScratchPad
        ) {
            _uiState.update { it.copy(hotkeyError = null) }
            return
        }

        // A hotkey counts as set only when it has modifiers and its key is not a space.
        val clipboardSet = settings.hotkeyModifiersClipboard.isNotEmpty() && settings.hotkeyKeyClipboard != ' '
        val scratchSet = settings.hotkeyModifiersScratchPad.isNotEmpty() && settings.hotkeyKeyScratchPad != ' '

        // If both hotkeys are identical, treat it as a configuration error instead of a registration conflict.
        if (clipboardSet && scratchSet) {
            if (settings.hotkeyModifiersClipboard == settings.hotkeyModifiersScratchPad &&
                settings.hotkeyKeyClipboard == settings.hotkeyKeyScratchPad
            ) {
                _uiState.update { it.copy(hotkeyError = "The hotkey combinations must be different") }
                return
            }

            // Only hotkeys that differ from the baseline are probed, so a saved, unchanged hotkey
            // is not checked again; with no baseline both are probed.
            val clipboardChanged = saved == null ||
                settings.hotkeyModifiersClipboard != saved.hotkeyModifiersClipboard ||
                settings.hotkeyKeyClipboard != saved.hotkeyKeyClipboard
            val scratchPadChanged = saved == null ||
                settings.hotkeyModifiersScratchPad != saved.hotkeyModifiersScratchPad ||
                settings.hotkeyKeyScratchPad != saved.hotkeyKeyScratchPad
            // The modifier string goes through TextUtils.parseModifierMask before it is passed to
            // isRegistered.
            val clipboardHotkeyTaken = clipboardChanged && hotkeyManager.isRegistered(TextUtils.parseModifierMask(settings.hotkeyModifiersClipboard), settings.hotkeyKeyClipboard)
            val scratchPadHotkeyTaken = scratchPadChanged && hotkeyManager.isRegistered(TextUtils.parseModifierMask(settings.hotkeyModifiersScratchPad), settings.hotkeyKeyScratchPad)

            if (!clipboardHotkeyTaken && !scratchPadHotkeyTaken) {
                _uiState.update { it.copy(hotkeyError = null) }
            } else {
                _uiState.update { it.copy(hotkeyError = "This hotkey combination is already used by another application") }
            }
            return
        }

        // Reached when either hotkey or both are unset, which includes clearing one of them.
        _uiState.update { it.copy(hotkeyError = "Please set valid hotkey combinations") }
    }

    fun saveSettings() {
        // Captures the edited copy before launching; edits made while the save runs are not part
        // of this save.
        val settings = _uiState.value.settings ?: return
        viewModelScope.launch {
            try {
                val result = settingsRepository.saveSettings(settings)
                if (!result.success) {
                    _uiState.update {
                        it.copy(error = "Failed to save settings")
                    }
                    return@launch
                }

                // The baseline moves only after a successful save; a failed save leaves both
                // modified flags as they were.
                currentSettings = settings

                // Show success message with optionally a non-fatal startup error.
                val message = if (result.startupError != null) {
                    "Settings saved, but startup registration failed: ${result.startupError}"
                } else {
                    "Settings have been saved. Please restart the application."
                }

                // Recomputes both modified flags against the new baseline, so edits made while
                // the save was pending stay marked as unsaved.
                _uiState.update {
                    // Compares the possibly newer edited copy against the saved snapshot;
                    // isProxyModified is reset here and then recomputed by updateModifiedFlag
                    // against the new baseline.
                    it.copy(
                        isModified = it.settings != settings,
                        isProxyModified = false,
                        isSaved = true,
                        error = null,
                        successMessage = message
                    )
                }
                updateModifiedFlag()

                // Reapply hotkeys after a successful save
                hotkeyManager.applySettings(settings)

                // Show the success message for a while, then clear it
                delay(RESTART_MESSAGE_DELAY_MS)
                _uiState.update { it.copy(successMessage = null) }
            } catch (e: Exception) {
                // An exception from hotkeyManager.applySettings also lands here, after the
                // baseline has already moved and isSaved has been set.
                _uiState.update { it.copy(error = e.message ?: "Error saving settings") }
            }
        }
    }

    fun resetProxySettings() {
        // Returns before any change while settings have not loaded; proxyDomain and
        // trustedCertificatePem keep their values.
        _uiState.value.settings ?: return
        updateSettings({
            it.copy(
                proxyEnabled = false,
                proxyType = ProxyType.HTTPS,
                proxyHost = "",
                proxyPort = DEFAULT_PROXY_PORT,
                proxyUsername = "",
                proxyPassword = ""
            )
        })
        updateModifiedFlag()
    }

    fun openWebsite() {
        browserLauncher.openUrl(WEBSITE_URL)
    }

    fun validatePurchaseToken(token: String) {
        // Stored before launching, so a retry works even when the request throws.
        pendingPurchaseToken = token
        viewModelScope.launch {
            _uiState.update { it.copy(isValidatingToken = true, error = null) }

            try {
                val result = licenseService.validatePurchaseToken(token)
                if (result.isFailure) {
                    // Example: "Network unreachable" shows the retry button, while "Invalid token"
                    // does not, because only the three keywords are checked.
                    val rawError = result.exceptionOrNull()?.message ?: "Purchase token validation failed"
                    // Show retry button if it's a network/connection error
                    val isNetworkError = rawError.contains("connection", ignoreCase = true) ||
                        rawError.contains("network", ignoreCase = true) ||
                        rawError.contains("internet", ignoreCase = true)
                    _uiState.update {
                        it.copy(
                            isValidatingToken = false,
                            error = rawError,
                            showRetryButton = isNetworkError
                        )
                    }
                } else {
                    // The reload that follows replaces any unsaved edits on the screen with the
                    // stored settings.
                    _uiState.update { it.copy(isValidatingToken = false, successMessage = "Purchase token validated successfully! Premium features unlocked.") }
                    // Reload settings
                    loadSettings()
                }
            } catch (e: Exception) {
                // Any thrown exception, unlike a failed result, always offers the retry button.
                _uiState.update {
                    it.copy(
                        isValidatingToken = false,
                        error = "Error validating purchase token: ${e.message}",
                        showRetryButton = true
                    )
                }
            }
        }
    }

    fun retryValidation() {
        // Does nothing until a token has been submitted.
        pendingPurchaseToken?.let { validatePurchaseToken(it) }
    }

    fun clearPurchaseToken() {
        viewModelScope.launch {
            try {
                // loadSettings handles its own errors, so a failed reload sets error while this
                // success message stays shown.
                licenseService.resetPlan()
                _uiState.update { it.copy(successMessage = "Purchase token cleared. Reverted to free plan.") }
                loadSettings() // Reload settings
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Error clearing purchase token: ${e.message}") }
            }
        }
    }

    fun openAccountPage() {
        browserLauncher.openUrl(WEBSITE_URL)
    }

    fun openSubscriptionManagement() {
        viewModelScope.launch {
            try {
                val result = licenseService.fetchManagementUrl()
                if (result.isSuccess) {
                    // The URL is opened only when the result succeeded; a failed result reports
                    // its exception message instead.
                    val url = result.getOrNull()!!
                    browserLauncher.openUrl(url)
                } else {
                    _uiState.update { it.copy(error = "Failed to get subscription management URL: ${result.exceptionOrNull()?.message}") }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Failed to open subscription management: ${e.message}") }
            }
        }
    }

    fun clearMessages() {
        // Clears only error; successMessage and hotkeyError stay.
        _uiState.update { it.copy(error = null) }
    }

    fun clearStatus() {
        // Clears only successMessage; error and hotkeyError stay.
        _uiState.update { it.copy(successMessage = null) }
    }
}
