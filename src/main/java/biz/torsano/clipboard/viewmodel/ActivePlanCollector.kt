/*
 * Copies each emitted active plan into the settings view model's auth state, replacing only its
 * activePlan field and keeping every other field of the current value.
 */
package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.domain.model.ActivePlan
import kotlinx.coroutines.flow.FlowCollector

internal class ActivePlanCollector(
    private val viewModel: SettingsViewModel
) : FlowCollector<ActivePlan> {
    override suspend fun emit(value: ActivePlan) {
        viewModel.mutableAuthState.value = viewModel.mutableAuthState.value.copy(activePlan = value)
    }
}
