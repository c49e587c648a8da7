package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.domain.model.Room
import biz.torsano.clipboard.ui.viewmodel.ScratchPadViewModel
import kotlinx.coroutines.flow.update

internal class SelectPlanLambda(
    private val viewModel: ScratchPadViewModel
) {
    suspend fun invokeWithPlans(value: List<Room>) {
        val plans = value

        // Only refresh the list while no search text is entered
        if (viewModel.mutableState.value.searchText.isEmpty()) {
            viewModel.mutableState.update { st ->
                val currentSelectedPlanKey = st.selectedItem?.id
                // Keeps the same selection by id if it is still present, else falls back to
                // the first plan; an empty list leaves nothing selected.
                val planToSelect = if (currentSelectedPlanKey != null) {
                    plans.find { it.id == currentSelectedPlanKey } ?: plans.firstOrNull()
                } else {
                    plans.firstOrNull()
                }

                st.copy(scratchPadItems = plans, selectedItem = planToSelect)
            }
        }
    }
}
