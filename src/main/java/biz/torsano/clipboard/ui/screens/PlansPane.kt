/*
 * Draws the plans window from the state flow of BillingViewModel. The header swaps a spinner for
 * the refresh action while isLoading is set. The scrolling body shows the optional plan-limit
 * banner, a success line, the current plan, three plan cards and the billing buttons. An error
 * dialog covers everything while errorMessage is set. Every button only forwards to a view-model
 * method (refreshPlan, openCheckout, showManageMessage, openPricing, clearMessage), and the pane
 * keeps no state of its own, so what it shows changes only when the view model emits a new state.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.ui.theme.CunningClipboardTheme
import biz.torsano.clipboard.viewmodel.BillingViewModel
import org.koin.compose.koinInject

private const val CHECKOUT_URL = "https://checkout.example"

/**
 * The plans window: the current plan, the plans on offer (bought in the browser), billing
 * management, the feature comparison and a plan refresh. showUpgradePrompt adds the plan-limit
 * banner shown when the server refused an action for the plan's limits.
 */
@Composable
fun PlansPane(
    onBack: () -> Unit,
    showUpgradePrompt: Boolean = false,
    viewModel: BillingViewModel = koinInject(),
) {
    // collectAsState subscribes for as long as the pane is composed and recomposes it on each new
    // state, so every read of state below sees the latest value.
    val state by viewModel.state.collectAsState()

    CunningClipboardTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack) { PlansScreenComposables.iconComposable() }
                    Text(
                        text = "Plans",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge
                    )
                    // While a load runs, the spinner takes the place of the refresh button, so a
                    // second refresh can't be started until isLoading turns false.
                    if (state.isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    } else {
                        TextButton(onClick = { viewModel.refreshPlan() }) { Text("Refresh Plan") }
                    }
                }
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The banner depends only on the caller's flag, not on the view-model state,
                    // so it stays for as long as the pane is opened with it.
                    if (showUpgradePrompt) {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                            content = PlansScreenComposables.rowComposable
                        )
                    }
                    state.successMessage?.let {
                        Text(text = it, color = MaterialTheme.colorScheme.primary)
                    }
                    // A null currentPlan is shown as Free, and the card matching below uses the
                    // same fallback, so the text and the highlighted card agree.
                    Text(
                        text = "Current plan: ${state.currentPlan ?: "Free"}",
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Each card's action opens the same checkout address, and the chosen plan name
                    // is not passed to openCheckout.
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // The three names are fixed here. With currentPlan "Pro", the Pro card
                        // gets the disabled current-plan button while Free and Standard offer Get
                        // Started. Standard alone carries the recommended badge, whatever the
                        // current plan is.
                        listOf("Free", "Standard", "Pro").forEach { plan ->
                            PlanCard(
                                name = plan,
                                isCurrent = plan == (state.currentPlan ?: "Free"),
                                isRecommended = plan == "Standard",
                                modifier = Modifier.weight(1f),
                                onGetStarted = { viewModel.openCheckout(CHECKOUT_URL) }
                            )
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = { viewModel.showManageMessage() },
                            content = PlansScreenComposables.manageBillingText
                        )
                        TextButton(
                            onClick = { viewModel.openPricing() },
                            content = PlansScreenComposables.compareFeaturesText
                        )
                    }
                }
            }
        }

        // The dialog is drawn after the Surface inside the theme, so it appears over the pane.
        // Dismissing and OK both call clearMessage, and the dialog stays up until errorMessage is
        // null again.
        state.errorMessage?.let { message ->
            AlertDialog(
                onDismissRequest = { viewModel.clearMessage() },
                title = PlansScreenComposables.purchaseErrorText,
                text = { Text(message) },
                confirmButton = {
                    TextButton(
                        onClick = { viewModel.clearMessage() },
                        content = PlansScreenComposables.okText
                    )
                }
            )
        }
    }
}

/**
 * One plan column: an optional badge, the name, and either a disabled marker for the plan in use
 * or a button that calls onGetStarted. The caller's modifier carries the weight, so the three
 * cards share the row width equally.
 */
@Composable
private fun PlanCard(
    name: String,
    isCurrent: Boolean,
    isRecommended: Boolean,
    modifier: Modifier,
    onGetStarted: () -> Unit,
) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (isRecommended) {
                Box(
                    modifier = Modifier.background(
                        MaterialTheme.colorScheme.primary,
                        RoundedCornerShape(12.dp)
                    )
                ) {
                    PlansScreenComposables.recommendedText()
                }
            }
            Text(text = name, style = MaterialTheme.typography.titleLarge)
            if (isCurrent) {
                // The button is disabled and its handler is empty, so the plan in use offers no
                // purchase action here.
                OutlinedButton(
                    onClick = {},
                    enabled = false,
                    content = PlansScreenComposables.currentPlanText
                )
            } else {
                Button(onClick = onGetStarted, content = PlansScreenComposables.getStartedText)
            }
        }
    }
}
