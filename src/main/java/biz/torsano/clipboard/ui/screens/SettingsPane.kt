/*
 * Renders the settings window from the uiState and authState flows of SettingsViewModel. Both are
 * collected at the top and handed to one composable per section. Until uiState carries settings,
 * only the header, the message rows and a spinner are drawn. Each section reads the current
 * AppSettings and sends every edit straight back through a view-model setter, so the view model
 * holds all values. The few texts remembered locally are keyed on the stored value and reset
 * whenever it changes. Hotkey rows show a focused capture box while the state's recording flag is
 * set; the box turns key presses into onHotkeyRecorded or recordKeyCombination calls until a value
 * is recorded or Cancel is pressed. Links go out through the view model or the injected
 * BrowserLauncher.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.model.ProxyType
import biz.torsano.clipboard.platform.BrowserLauncher
import biz.torsano.clipboard.platform.hotkey.VirtualKeyMap
import biz.torsano.clipboard.ui.theme.CunningClipboardTheme
import biz.torsano.clipboard.ui.window.WindowStack
import biz.torsano.clipboard.viewmodel.SettingsViewModel
import org.koin.compose.koinInject

private const val TERMS_URL = "https://acme.example/terms_conditions_acme_clipboard_v1"

/**
 * The settings window's content: general options, the two panel hotkeys, proxy and trusted
 * certificate, the purchase token, and the help and terms links.
 */
@Composable
fun SettingsPane(
    onNavigateBack: () -> Unit,
    viewModel: SettingsViewModel = koinInject(),
    windowStack: WindowStack = koinInject(),
    browser: BrowserLauncher = koinInject(),
) {
    // uiState holds the settings, the messages and the hotkey and token flags. authState is read
    // only for the active plan shown in the subscription section.
    val state by viewModel.uiState.collectAsState()
    val authState by viewModel.authState.collectAsState()
    val settings = state.settings

    CunningClipboardTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Settings",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge
                    )
                    IconButton(onClick = onNavigateBack) { SettingsScreenComposables.closeIcon() }
                }
                HorizontalDivider()
                // Errors are dismissed with clearMessages and success lines with clearStatus. Both
                // rows can show at once, with the error first.
                state.error?.let { message ->
                    MessageRow(message, MaterialTheme.colorScheme.error) { viewModel.clearMessages() }
                }
                state.successMessage?.let { message ->
                    MessageRow(message, MaterialTheme.colorScheme.primary) { viewModel.clearStatus() }
                }
                // Until settings load, only the spinner is drawn, and return@Column leaves the
                // outer Column's lambda, so no section is ever called with a null AppSettings.
                if (settings == null) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    return@Column
                }
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    GeneralSection(settings, viewModel)
                    HotkeySection(settings, state, viewModel)
                    ProxySection(settings, state, viewModel)
                    // Buy premium gets the window-stack call rather than a view-model action, so
                    // it opens the status window.
                    SubscriptionSection(state, authState, viewModel) { windowStack.setStatusWindow() }
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Only the label box is clickable here, while the terms card below is
                            // clickable across its whole width.
                            Box(modifier = Modifier.clickable { viewModel.openWebsite() }) {
                                SettingsScreenComposables.helpCenterLabel()
                            }
                        }
                    }
                    // Opens the terms address directly through the browser launcher, without going
                    // through the view model.
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { browser.openUrl(TERMS_URL) },
                        content = SettingsScreenComposables.termsRowContent
                    )
                }
            }
        }
    }
}

/**
 * One dismissable line under the header. The text takes the remaining width, so the OK button
 * stays at the right edge.
 */
@Composable
private fun MessageRow(message: String, color: androidx.compose.ui.graphics.Color, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = message, color = color, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onDismiss) { Text("OK") }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text = text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
private fun GeneralSection(settings: AppSettings, viewModel: SettingsViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("General")
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Start with system", modifier = Modifier.weight(1f))
            // The switch shows the stored value and does not flip by itself; it moves only when
            // setAutoStart leads to new settings.
            Switch(checked = settings.startWithSystem, onCheckedChange = { viewModel.setAutoStart(it) })
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("History limit (unpinned items kept)", modifier = Modifier.weight(1f))
            // Keyed on the stored limit, so the field text is replaced whenever the saved value
            // changes. Otherwise it keeps what the user typed, including text that was not saved.
            var limitText by remember(settings.maxHistoryItems) { mutableStateOf(settings.maxHistoryItems.toString()) }
            // Non-digits are dropped and at most six digits are kept, so the limit tops out at
            // 999999. Typing "12a3" leaves "123" and saves 123, while an empty field or "0" stays
            // on screen without being saved.
            OutlinedTextField(
                value = limitText,
                onValueChange = { text ->
                    limitText = text.filter { it.isDigit() }.take(6)
                    limitText.toIntOrNull()?.takeIf { it > 0 }?.let { viewModel.setHistoryLimit(it) }
                },
                modifier = Modifier.width(140.dp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
    }
}

/**
 * Symbols for the modifiers held, in the form onHotkeyRecorded turns into names.
 */
private fun modifierSymbols(event: androidx.compose.ui.input.key.KeyEvent): List<String> = buildList {
    // The order is fixed as Ctrl, Alt, Shift, Meta, so the same chord always gives the same list,
    // whatever order the keys were pressed in.
    if (event.isCtrlPressed) add("⌃")
    if (event.isAltPressed) add("⌥")
    if (event.isShiftPressed) add("⇧")
    if (event.isMetaPressed) add("⌘")
}

/**
 * Turns the symbol list into names joined by "+": Ctrl and Shift held give "Ctrl+Shift", and an
 * empty list gives an empty string. Any symbol other than the first three becomes Cmd.
 */
private fun symbolNames(symbols: List<String>): String = symbols.joinToString("+") {
    when (it) {
        "⌃" -> "Ctrl"
        "⌥" -> "Alt"
        "⇧" -> "Shift"
        else -> "Cmd"
    }
}

/**
 * The two rows differ only in the settings fields, state flags and view-model calls they use. The
 * single hotkeyError line under them serves either row.
 */
@Composable
private fun HotkeySection(
    settings: AppSettings,
    state: SettingsViewModel.SettingsViewState,
    viewModel: SettingsViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Hotkeys")
        HotkeyRow(
            label = "Clipboard panel",
            current = hotkeyText(settings.hotkeyModifiersClipboard, settings.hotkeyKeyClipboard),
            recording = state.isRecordingClipboardHotkey,
            recorded = state.recordingClipboardShortcut,
            onStart = { viewModel.startRecordingClipboardHotkey() },
            onCancel = { viewModel.cancelClipboardRecording() },
            onClear = { viewModel.clearClipboardHotkey() },
            viewModel = viewModel
        )
        HotkeyRow(
            label = "Scratch pad",
            current = hotkeyText(settings.hotkeyModifiersScratchPad, settings.hotkeyKeyScratchPad),
            recording = state.isRecordingScratchPadHotkey,
            recorded = state.recordingScratchPadShortcut,
            onStart = { viewModel.startRecordingScratchPadHotkey() },
            onCancel = { viewModel.cancelScratchPadRecording() },
            onClear = { viewModel.clearScratchPadHotkey() },
            viewModel = viewModel
        )
        state.hotkeyError?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Shows "None" when either part is unset, that is when the modifiers are empty or the key is a
 * space. Otherwise it shows the stored modifier text, a plus and the key: modifiers M with key K
 * show as "M+K".
 */
private fun hotkeyText(modifiers: String, key: Char): String =
    if (modifiers.isEmpty() || key == ' ') "None" else "$modifiers+$key"

/**
 * One hotkey line with two modes: the stored hotkey with Record and Clear, or, while recording, a
 * focusable capture box with the progress so far and a Cancel button.
 */
@Composable
private fun HotkeyRow(
    label: String,
    current: String,
    recording: Boolean,
    recorded: String,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onClear: () -> Unit,
    viewModel: SettingsViewModel,
) {
    // Remembered across recompositions, so the same requester stays attached to the capture box
    // that the effect below focuses.
    val focusRequester = remember { FocusRequester() }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(label, modifier = Modifier.weight(1f))
        if (recording) {
            // Runs once each time the recording branch enters composition. Without this focus the
            // box would get no key events, and nothing could be recorded.
            LaunchedEffect(Unit) { focusRequester.requestFocus() }
            // Every key event is consumed, key-ups included, so nothing typed while recording
            // reaches other controls; only key-downs are interpreted.
            Box(
                modifier = Modifier
                    .width(200.dp)
                    .focusRequester(focusRequester)
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent true
                        val symbols = modifierSymbols(event)
                        val keyCode = event.key.nativeKeyCode
                        // Looks for the map entry whose value equals this native key code and
                        // takes its key. A code with no entry gives null.
                        val keyChar = VirtualKeyMap.map.entries.firstOrNull { it.value == keyCode }?.key
                        // A chord is saved only with at least one modifier and a mapped key.
                        // Ctrl+Shift plus a mapped key sends "⌃ ⇧" and that key. Shift alone gives
                        // the progress text "Shift", and a plain key with no modifier gives an
                        // empty string.
                        if (keyChar != null && symbols.isNotEmpty()) {
                            viewModel.onHotkeyRecorded(symbols.joinToString(" "), keyChar)
                        } else {
                            viewModel.recordKeyCombination(symbolNames(symbols))
                        }
                        true
                    }
                    .focusable()
            ) {
                // recorded is the progress text from the state, and the prompt is shown while it
                // is empty.
                Text(
                    text = recorded.ifEmpty { "Press the new key combination…" },
                    color = MaterialTheme.colorScheme.primary
                )
            }
            OutlinedButton(onClick = onCancel) { Text("Cancel") }
        } else {
            // Uses the same 200 dp width as the capture box, so the buttons stay in place when the
            // row switches modes.
            Text(current, modifier = Modifier.width(200.dp))
            OutlinedButton(onClick = onStart) { Text("Record") }
            TextButton(onClick = onClear) { Text("Clear") }
        }
    }
}

/**
 * Every field writes through to the view model at once. Save is enabled only while the state
 * reports isProxyModified, and Reset hands the whole section to resetProxySettings.
 */
@Composable
private fun ProxySection(
    settings: AppSettings,
    state: SettingsViewModel.SettingsViewState,
    viewModel: SettingsViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Proxy")
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Use a proxy", modifier = Modifier.weight(1f))
            Switch(checked = settings.proxyEnabled, onCheckedChange = { viewModel.setProxyEnabled(it) })
        }
        // The menu's open flag is local UI state only. Picking an entry both stores the type and
        // closes the menu.
        var typeMenuOpen by remember { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SettingsScreenComposables.proxyTypeLabel()
            Box {
                OutlinedButton(onClick = { typeMenuOpen = true }) { Text(settings.proxyType.name) }
                DropdownMenu(expanded = typeMenuOpen, onDismissRequest = { typeMenuOpen = false }) {
                    // Lists every ProxyType constant by its enum name, in declaration order.
                    ProxyType.entries.forEach { type ->
                        DropdownMenuItem(
                            text = { Text(type.name) },
                            onClick = {
                                viewModel.setProxyType(type)
                                typeMenuOpen = false
                            }
                        )
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Host, user name, password and certificate are bound straight to the settings, so
            // each field always shows the stored value as it comes back from its setter.
            OutlinedTextField(
                value = settings.proxyHost,
                onValueChange = { viewModel.setProxyHost(it) },
                label = SettingsScreenComposables.proxyHostLabel,
                modifier = Modifier.weight(1f),
                singleLine = true
            )
            // Keyed on the stored port, like the history limit. Up to five digits are kept and any
            // text that parses is sent, so "80a80" becomes "8080" and saves 8080. An emptied field
            // sends nothing and stays empty until the stored port changes.
            var portText by remember(settings.proxyPort) { mutableStateOf(settings.proxyPort.toString()) }
            OutlinedTextField(
                value = portText,
                onValueChange = { text ->
                    portText = text.filter { it.isDigit() }.take(5)
                    portText.toIntOrNull()?.let { viewModel.setProxyPort(it) }
                },
                label = SettingsScreenComposables.proxyPortLabel,
                modifier = Modifier.width(140.dp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = settings.proxyUsername,
                onValueChange = { viewModel.setProxyUsername(it) },
                label = SettingsScreenComposables.usernameLabel,
                modifier = Modifier.weight(1f),
                singleLine = true
            )
            // The mask applies only to what is drawn; the text passed to setProxyPassword is the
            // text as typed.
            OutlinedTextField(
                value = settings.proxyPassword,
                onValueChange = { viewModel.setProxyPassword(it) },
                label = SettingsScreenComposables.passwordLabel,
                modifier = Modifier.weight(1f),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
        }
        // A multi-line field with a fixed 140 dp height that holds the certificate text as pasted;
        // each edit goes to setTrustedCertificate.
        OutlinedTextField(
            value = settings.trustedCertificatePem,
            onValueChange = { viewModel.setTrustedCertificate(it) },
            label = SettingsScreenComposables.pemCertificateLabel,
            placeholder = SettingsScreenComposables.certificateTextLabel,
            modifier = Modifier.fillMaxWidth().height(140.dp)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clearing stores an empty string, and the button is disabled while the text is
            // already empty.
            OutlinedButton(
                onClick = { viewModel.setTrustedCertificate("") },
                enabled = settings.trustedCertificatePem.isNotEmpty(),
                content = SettingsScreenComposables.clearCertificateLabel
            )
            // The spacer takes the free width, pushing Reset and Save to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            OutlinedButton(
                onClick = { viewModel.resetProxySettings() },
                content = SettingsScreenComposables.resetLabel
            )
            Button(
                onClick = { viewModel.saveSettings() },
                enabled = state.isProxyModified,
                content = SettingsScreenComposables.saveLabel
            )
        }
    }
}

/**
 * Shows the active plan from authState, a token field with validate, retry and clear actions
 * driven by the uiState flags, and buttons for buying and for billing management.
 */
@Composable
private fun SubscriptionSection(
    state: SettingsViewModel.SettingsViewState,
    authState: SettingsViewModel.AuthState,
    viewModel: SettingsViewModel,
    onBuyPremium: () -> Unit,
) {
    // The token is null until settings load or when none is stored; the field then starts empty
    // and Clear is disabled.
    val storedToken = state.settings?.purchaseToken
    // Keyed on the stored token, so whenever that changes the field is reset to it, replacing any
    // typed text.
    var token by remember(storedToken) { mutableStateOf(storedToken ?: "") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Subscription")
        Text("Current plan: ${authState.activePlan.displayName}", style = MaterialTheme.typography.bodyMedium)
        // Each edit is trimmed, so leading and trailing spaces from a pasted token never reach
        // validation.
        OutlinedTextField(
            value = token,
            onValueChange = { token = it.trim() },
            label = SettingsScreenComposables.purchaseTokenLabel,
            placeholder = SettingsScreenComposables.enterTokenHint,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Disabled for a blank field and while a validation runs, so a second request can't
            // start before the first ends.
            Button(
                onClick = { viewModel.validatePurchaseToken(token) },
                enabled = token.isNotBlank() && !state.isValidatingToken
            ) { Text("Validate") }
            if (state.isValidatingToken) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
            // Shown only when the state asks for a retry; retryValidation takes no token from this
            // field.
            if (state.showRetryButton) {
                OutlinedButton(
                    onClick = { viewModel.retryValidation() },
                    content = SettingsScreenComposables.retryValidationContent
                )
            }
            OutlinedButton(
                onClick = { viewModel.clearPurchaseToken() },
                enabled = storedToken != null,
                content = SettingsScreenComposables.clearTokenLabel
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onBuyPremium, content = SettingsScreenComposables.buyPremiumLabel)
            OutlinedButton(
                onClick = { viewModel.openSubscriptionManagement() },
                content = SettingsScreenComposables.manageBillingLabel
            )
        }
    }
}
