/*
 * Collects the license service's active plan flow into the settings auth state through
 * ActivePlanCollector, suspending for as long as collection runs.
 */
package biz.torsano.clipboard.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class CollectStateLambda(
    private val viewModel: SettingsViewModel
) {
    suspend fun invokeWithScope(scope: CoroutineScope) {
        viewModel.licenseService.activePlan.collect(
            ActivePlanCollector(viewModel)
        )
    }
}
