package biz.torsano.clipboard.data.local.repository

import biz.torsano.clipboard.domain.model.AppSettings

import kotlinx.coroutines.flow.FlowCollector

/**
 * A FlowCollector that transforms serialized settings into AppSettings objects.
 * 
 * This collector handles the conversion of stored serialized settings back into
 * AppSettings objects for use throughout the application.
 */
class SettingsCollector(
    /** The downstream collector to emit the converted settings to */
    private val downstream: FlowCollector<AppSettings>,
    /** The repository providing the JSON format and the default settings */
    private val settingsSource: AppSettingsRepository
) : FlowCollector<String?> {
    
    /**
     * Emits a serialized settings string, deserializing it into an AppSettings object.
     * 
     * @param value Serialized settings string or null
     */
    override suspend fun emit(value: String?) {
        // Assigned exactly once on every branch, so downstream always receives a non-null
        // AppSettings.
        val settings: AppSettings
        
        // A null value means no stored settings row, so defaults are built fresh each time.
        if (value != null) {
            // Any decode failure, including malformed or outdated JSON, falls back to defaults
            // instead of breaking the settings flow.
            settings = try {
                // Deserialize the settings string into an AppSettings object
                settingsSource.serializer.decodeFromString<AppSettings>(value)
            } catch (e: Exception) {
                // If deserialization fails, create new default settings
                settingsSource.createDefaultSettings()
            }
        } else {
            // If no settings exist, create new default settings
            settings = settingsSource.createDefaultSettings()
        }
        
        // Emit the converted settings to the downstream collector
        downstream.emit(settings)
    }
}
