/*
 * Builds a real StartupSettingsService with no platform side effects. Settings live in a
 * MutableStateFlow behind the repository. Hotkey and startup managers report success for every
 * register call but report nothing as registered.
 */
package biz.torsano.clipboard

import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.repository.SettingsRepository
import biz.torsano.clipboard.domain.services.StartupSettingsService
import biz.torsano.clipboard.platform.HotkeyManager
import biz.torsano.clipboard.platform.StartupRegistrationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/** Settings kept in memory, with no hotkeys or autostart entry touched: for tests that need a client id or API token. */
fun inMemorySettings(scope: CoroutineScope, settings: AppSettings): StartupSettingsService {
    // Saves write straight to this flow, so observers see them at once. A save equal to the
    // current value emits nothing, since a StateFlow ignores equal values.
    val state = MutableStateFlow(settings)
    val repository = object : SettingsRepository {
        override fun getSettings() = state.value
        // Reports success for every save, so no failure path is ever exercised.
        override fun saveSettings(settings: AppSettings): Boolean { state.value = settings; return true }
        override fun observeSettings() = state
    }
    val hotkeys = object : HotkeyManager {
        override fun registerHotkey(modifiers: Int, key: Char, callback: () -> Unit) = true
        override fun isRegistered(modifiers: Int, key: Char) = false
        override fun dispose() {}
        override fun applySettings(settings: AppSettings) {}
    }
    val startup = object : StartupRegistrationManager {
        override fun register() = true
        override fun unregister() = true
        override fun isRegistered() = false
    }
    return StartupSettingsService(repository, hotkeys, startup, scope)
}
