package biz.torsano.clipboard.data.local.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.services.ScopedService
import biz.torsano.clipboard.icons.OperatingSystem
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Repository for managing application settings, handling persistence and serialization
 */
class AppSettingsRepository(
    private val database: ClipboardDatabase,
    internal val serializer: Json
) {
    companion object {
        const val SETTINGS_KEY = "app_settings"
    }
    
    /**
     * Load settings from the database, or create default settings if none exist
     */
    fun loadSettings(): AppSettings {
        val settingsJson = database.settingsDatabaseQueries.getSetting(
            SETTINGS_KEY
        ).executeAsOneOrNull()
        
        return if (settingsJson != null) {
            // Any decoding failure falls back to new defaults, which are saved over the unreadable
            // JSON.
            try {
                serializer.decodeFromString<AppSettings>(settingsJson)
            } catch (e: Exception) {
                // If there's an error parsing, return default settings
                createDefaultSettings()
            }
        } else {
            // If no settings exist yet, create default settings
            createDefaultSettings()
        }
    }
    
    /**
     * Create default settings using the OperatingSystem enum
     */
    internal fun createDefaultSettings(): AppSettings {
        // A new random client id is made on every call, so each fallback to defaults yields a
        // different clientId.
        val clientIdString = UUID.randomUUID().toString()
        val clientId = hashId(clientIdString)
        
        // Determine default hotkey modifiers based on platform
        val modifiers = when (OperatingSystem.current) {
            OperatingSystem.MACOS -> "Cmd+Shift"
            OperatingSystem.WINDOWS, OperatingSystem.LINUX -> "Ctrl+Shift"
            else -> "Ctrl+Shift"
        }

        val defaultSettings = AppSettings(
            hotkeyModifiersClipboard = modifiers,
            hotkeyModifiersScratchPad = modifiers,
            clientId = clientId
        )
        
        // Save the default settings to the database
        saveSettings(defaultSettings)
        
        return defaultSettings
    }
    
    // Non-negative 31-based hash of the id with its dashes removed
    private fun hashId(clientIdString: String): Int {
        val hash = clientIdString.replace("-", "").hashCode()
        // For Int.MIN_VALUE the negation overflows and the result stays negative.
        return if (hash < 0) hash * -1 else hash
    }
    
    /**
     * Save settings to the database
     */
    fun saveSettings(settings: AppSettings): Boolean {
        val settingsJson = serializer.encodeToString(settings)
        
        // Settings live under the single SETTINGS_KEY row as one JSON string, written with an
        // insert-or-update.
        database.settingsDatabaseQueries.insertOrUpdateSetting(
            id = SETTINGS_KEY,
            value = settingsJson
        )
        
        return true
    }

    /**
     * Emits again each time the settings row changes; a missing row arrives upstream as null.
     */
    fun observeSettings(): Flow<AppSettings> {
        return AppSettingsFlow(
            upstream = database.settingsDatabaseQueries.getSetting(
                key = SETTINGS_KEY
            ).asFlow().mapToOneOrNull(ScopedService.ioDispatcher),
            repository = this
        )
    }
}
