package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.domain.model.Room
import kotlinx.coroutines.flow.update

internal class SelectPlanLambda(
    private val viewModel: ClipboardViewModel
) {
    suspend fun invokeWithPlans(value: List<Room>) {
        val plans = value

        // Only refresh the list while no search text is entered
        if (viewModel.mutableState.value.searchText.isEmpty()) {
            viewModel.mutableState.update { st ->
                val currentSelectedPlanKey = st.selectedItem?.roomKey()
                // Keeps the same selection by roomKey if it is still present, else falls back to
                // the first plan; an empty list leaves nothing selected.
                val planToSelect = if (currentSelectedPlanKey != null) {
                    plans.find { it.roomKey() == currentSelectedPlanKey } ?: plans.firstOrNull()
                } else {
                    plans.firstOrNull()
                }

                st.copy(items = plans, selectedItem = planToSelect)
            }
        }
    }
}
