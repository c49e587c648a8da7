/*
 * Turns the flow of nullable settings strings into a Flow<AppSettings>; each collect subscribes
 * upstream afresh and hands every value to a SettingsCollector holding the caller's collector and
 * repository.
 */
package biz.torsano.clipboard.data.local.repository

import biz.torsano.clipboard.domain.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppSettingsFlow(
    private val upstream: Flow<String?>,
    private val repository: AppSettingsRepository,
) : Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        upstream.collect(SettingsCollector(collector, repository))
    }
}
