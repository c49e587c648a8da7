/*
 * Implements SettingsRepository by forwarding each call to AppSettingsRepository. There is no
 * cache, so each getSettings call reads from the local source again.
 */
package biz.torsano.clipboard.data.repository

import biz.torsano.clipboard.data.local.repository.AppSettingsRepository
import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.repository.SettingsRepository
import kotlinx.coroutines.flow.Flow

class SettingsRepositoryImpl(
    private val localSource: AppSettingsRepository
) : SettingsRepository {

    override fun getSettings(): AppSettings = localSource.loadSettings()

    /**
     * The Boolean result comes straight from the local source's saveSettings.
     */
    override fun saveSettings(settings: AppSettings): Boolean = localSource.saveSettings(settings)

    override fun observeSettings(): Flow<AppSettings> = localSource.observeSettings()
}
