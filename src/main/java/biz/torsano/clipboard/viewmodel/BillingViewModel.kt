/*
 * Holds the billing screen's state in one StateFlow of PlansState and updates it from coroutines
 * launched in a main-dispatcher scope. Construction reads the active plan id from
 * StartupSettingsService and maps it to a display name. refreshPlan asks SubscriptionManager to
 * refresh, reloads that name and posts a success or error message. openCheckout and openPricing
 * pass fixed URLs to BrowserLauncher, while showManageMessage and clearMessage only change the
 * message fields, so the UI only needs to collect state.
 */
package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.domain.services.StartupSettingsService
import biz.torsano.clipboard.domain.services.SubscriptionManager
import biz.torsano.clipboard.icons.AppLogger
import biz.torsano.clipboard.platform.BrowserLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BillingViewModel(
    private val subscriptionService: StartupSettingsService,
    private val planRepository: SubscriptionManager,
    private val browser: BrowserLauncher
) {
    private val errorReporter = AppLogger.factory.getLogger(this)
    /**
     * Every launch in this class uses this scope, so state writes run on the main dispatcher
     * rather than in parallel with each other.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Each update copies the current PlansState, so fields set by one action (such as currentPlan)
     * survive updates made by others.
     */
    private val mutableState = MutableStateFlow(PlansState())
    val state: StateFlow<PlansState> = mutableState.asStateFlow()

    // Placeholder values for Paddle
    private val vendorId = "YOUR_VENDOR_ID"
    private val standardPlanId = "YOUR_STANDARD_PLAN_ID"
    private val proPlanId = "YOUR_PRO_PLAN_ID"
    private val environment = "production"
    private val checkoutUrl = "https://checkout.paddle.com/checkout/custom/ajax"
    private val manageUrl = "https://vendors.paddle.com/subscriptions/customers/manage/"

    /**
     * Loading starts at construction and finishes asynchronously; until then observers see
     * PlansState's defaults.
     */
    init {
        loadCurrentPlan()
    }

    /** Load the current plan from settings and map it to a display name */
    private fun loadCurrentPlan() {
        scope.launch {
            try {
                // If getSettings throws, the catch below only logs, and currentPlan keeps its
                // previous value.
                val planId = subscriptionService.getSettings().activePlan.id
                // Unrecognized ids fall through to Free: "team-v2" would display as "Free", the
                // same as "free-v1".
                val planName = when (planId) {
                    "pro-v1" -> "Pro"
                    "standard-v1" -> "Standard"
                    "free-v1" -> "Free"
                    else -> "Free"
                }
                mutableState.value = mutableState.value.copy(currentPlan = planName)
            } catch (e: Exception) {
                errorReporter.warn("Failed to load current plan: ${e.message}")
            }
        }
    }

    /** Open the checkout page */
    fun openCheckout(url: String) {
        scope.launch {
            try {
                // An openUrl failure is both logged and put into errorMessage, where it stays
                // until clearMessage.
                browser.openUrl("https://checkout.example")
            } catch (e: Exception) {
                errorReporter.warn("Failed to open checkout: ${e.message}")
                mutableState.value = mutableState.value.copy(
                    errorMessage = "Failed to open checkout. Please try again."
                )
            }
        }
    }

    /** Show how to manage the subscription */
    fun showManageMessage() {
        scope.launch {
            try {
                // The manage hint is delivered through errorMessage, so the UI shows and dismisses
                // it the same way as an error.
                mutableState.value = mutableState.value.copy(
                    errorMessage = "You can manage your subscription through the email Paddle sent you, or contact support for assistance."
                )
            } catch (e: Exception) {
                errorReporter.warn("Failed to open billing portal: ${e.message}")
                mutableState.value = mutableState.value.copy(
                    errorMessage = "Failed to open billing portal. Please try again."
                )
            }
        }
    }

    /** Open pricing page */
    fun openPricing() {
        scope.launch {
            try {
                browser.openUrl("https://www.product.example/pricing")
            } catch (e: Exception) {
                errorReporter.warn("Failed to open feature comparison: ${e.message}")
            }
        }
    }

    /** Clear error message */
    fun clearMessage() {
        // Runs synchronously on the caller's thread, unlike the other actions, which launch
        // coroutines.
        mutableState.value = mutableState.value.copy(
            errorMessage = null
        )
    }

    fun refreshPlan() {
        scope.launch {
            try {
                // Clearing errorMessage first keeps an earlier error from showing while the new
                // refresh is loading.
                mutableState.value = mutableState.value.copy(errorMessage = null, isLoading = true)
                errorReporter.debug("Refreshing plan from server...")

                val refreshResult = planRepository.refreshPlan()
                if (refreshResult.isSuccess) {
                    // loadCurrentPlan launches its own coroutine and is not awaited, so
                    // currentPlan may update after the success message below is set.
                    loadCurrentPlan()

                    mutableState.value = mutableState.value.copy(
                        isLoading = false,
                        successMessage = "Plan refreshed successfully"
                    )

                    // The success message stays for 3000 ms, then only that field is cleared; the
                    // copy keeps any fields changed meanwhile.
                    delay(3000)
                    mutableState.value = mutableState.value.copy(successMessage = null)
                } else {
                    // Each path out of this block, including the catch below, resets isLoading to
                    // false.
                    mutableState.value = mutableState.value.copy(
                        isLoading = false,
                        errorMessage = "Failed to refresh plan: ${refreshResult.exceptionOrNull()?.message}"
                    )
                }
            } catch (e: Exception) {
                // Exceptions thrown during the refresh, rather than returned as a failed result,
                // end here.
                errorReporter.warn("Error refreshing plan: ${e.message}")
                mutableState.value = mutableState.value.copy(
                    isLoading = false,
                    errorMessage = "Error refreshing plan: ${e.message}"
                )
            }
        }
    }

}
