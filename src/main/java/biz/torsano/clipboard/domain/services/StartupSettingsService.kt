/*
 * Reads application settings from a repository, saves changes, and pushes saved values to the
 * hotkey manager and the startup registration manager. saveSettings reads the previous settings
 * before writing, so it can tell whether startWithSystem changed, and touches startup registration
 * only then. registrationError turns a false result or an exception from register or unregister
 * into a message string. syncStartupRegistration compares the stored flag with isRegistered and
 * acts only when they disagree, printing each step to standard output. Settings are not cached;
 * each read goes to the repository.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.repository.SettingsRepository
import biz.torsano.clipboard.platform.HotkeyManager
import biz.torsano.clipboard.platform.StartupRegistrationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Reads and saves application settings, applies them to platform services
 * and keeps the startup registration in line with them.
 */
class StartupSettingsService(
    private val settingsRepository: SettingsRepository,
    private val hotkeyManager: HotkeyManager,
    private val startupRegistrationManager: StartupRegistrationManager,
    scope: CoroutineScope,
) : ScopedService(scope) {
    /**
     * success reports whether the repository save went through; startupError is null when
     * registration was not attempted or succeeded, otherwise it holds a user-facing message.
     */
    data class SaveResult(val success: Boolean, val startupError: String?)

    /**
     * Returns the current settings from the repository
     */
    fun getSettings(): AppSettings = settingsRepository.getSettings()

    /**
     * The stored settings, read anew on each access
     */
    val settings: AppSettings
        /**
         * JvmName gives the getter a distinct JVM name, since its default name would clash with
         * the getSettings() method above.
         */
        @JvmName("currentSettings") get() = getSettings()
    
    /**
     * Observes settings changes as a Flow
     */
    fun observeSettings(): Flow<AppSettings> = settingsRepository.observeSettings()

    /**
     * Saves settings using the repository and handles the resulting side effects
     */
    suspend fun saveSettings(incoming: AppSettings): SaveResult {
        // Read before saving so the startWithSystem comparison below sees the stored value rather
        // than the incoming one.
        val previous = getSettings()
        val success = runSafely { settingsRepository.saveSettings(incoming) }
        var startupError: String? = null
        if (success) {
            // Hotkeys and registration are applied only after a successful save, so a failed save
            // changes no platform state here.
            applyHotkeySettings(incoming)
            // When startWithSystem changes, try to register/unregister using platform capability
            if (previous.startWithSystem != incoming.startWithSystem) {
                // Example: previous false and incoming true calls register. Equal flags skip this
                // entirely, so a registration that disagrees with the stored flag is left for
                // syncStartupRegistration to correct.
                startupError = registrationError(incoming.startWithSystem)
            }
        } else {
            logger.warn("Failed to save settings to repository")
        }
        return SaveResult(success, startupError)
    }

    private fun applyHotkeySettings(settings: AppSettings) {
        // Apply settings to platform services
        hotkeyManager.applySettings(settings)
    }

    /**
     * Maps the manager's boolean result to null on success or to a message on failure; any
     * Exception from either call is caught and returned as a message with its text instead of
     * being thrown.
     */
    private fun registrationError(enable: Boolean): String? {
        return try {
            if (enable) {
                if (!startupRegistrationManager.register()) {
                    "Failed to register application for startup. On corporate machines, you may need administrator privileges or registry access may be disabled. The app tried both registry and startup folder methods."
                } else {
                    null
                }
            } else {
                if (!startupRegistrationManager.unregister()) {
                    "Failed to unregister application from startup. You may need to manually remove the entry from Windows startup settings."
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            "Error updating startup registration: ${e.message}"
        }
    }

    /**
     * Synchronizes the startup registration with current settings
     */
    fun syncStartupRegistration() {
        // Any Exception, including from reading settings or isRegistered, is caught and printed,
        // so this call does not throw it to the caller.
        try {
            println("=== Synchronizing startup registration ===")
            val currentSettings = getSettings()
            val isRegistered = startupRegistrationManager.isRegistered()

            println("App version: ${currentSettings.appVersion}")
            println("Current settings.startWithSystem: ${currentSettings.startWithSystem}")
            println("Is currently registered: $isRegistered")
            
            // Check if current registration state matches settings
            if (currentSettings.startWithSystem && !isRegistered) {
                println("Settings indicate startup should be enabled but it's not registered - registering now...")
                // A failure here only prints a warning; the stored setting stays as it is, and the
                // next synchronization will try again.
                val startupError = registrationError(true)
                if (startupError != null) println("Warning: Failed to register application for startup during synchronization: $startupError") else println("Successfully registered for startup")
            } else if (!currentSettings.startWithSystem && isRegistered) {
                println("Settings indicate startup should be disabled but it's registered - unregistering now...")
                val startupError = registrationError(false)
                if (startupError != null) println("Warning: Failed to unregister application from startup during synchronization: $startupError") else println("Successfully unregistered from startup")
            } else {
                // Reached when flag and registration agree, for example startWithSystem=true and
                // registered=true; nothing is changed.
                println("Startup registration is already in sync (startWithSystem=${currentSettings.startWithSystem}, registered=$isRegistered)")
            }
        } catch (e: Exception) {
            println("Error synchronizing startup registration: ${e.message}")
            e.printStackTrace()
        }
    }
}
