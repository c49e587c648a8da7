/*
 * Contract for reading and saving AppSettings once, or observing them as a Flow.
 */
package biz.torsano.clipboard.domain.repository

import biz.torsano.clipboard.domain.model.AppSettings
import kotlinx.coroutines.flow.Flow

interface SettingsRepository {
    fun getSettings(): AppSettings
    fun saveSettings(settings: AppSettings): Boolean
    fun observeSettings(): Flow<AppSettings>
}
