/*
 * Plan screen state, with currentPlan defaulting to Free and both messages to null.
 */
package biz.torsano.clipboard.viewmodel

data class PlansState(
    val currentPlan: String? = "Free", val errorMessage: String? = null, val isLoading: Boolean = false,
    val successMessage: String? = null
)
