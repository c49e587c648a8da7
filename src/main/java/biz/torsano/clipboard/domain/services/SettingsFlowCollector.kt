package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.AppSettings

import kotlinx.coroutines.flow.FlowCollector

/** Collects settings changes and applies them to the view model. */
internal class SettingsFlowCollector(private val viewModel: WorkTimeViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        viewModel.updateSettings(value)
    }
}
