package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.model.SyncState

import kotlinx.coroutines.flow.FlowCollector

/** Collects settings changes and applies them to the view model. */
private class SettingsFlowCollector(private val viewModel: WorkTimeViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // Only syncMode is forwarded; every other settings change is ignored by this collector.
        viewModel.updateSyncState(SyncState(value.syncMode))
    }
}
