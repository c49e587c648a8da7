/*
 * Shows a green clickable card that slides in from above for 2.5 seconds each time the visible
 * flag turns true. A coroutine keyed on that flag drives local state, which the animated container
 * reads, and a click passes a fixed address to the injected browser launcher.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.platform.BrowserLauncher
import org.koin.compose.koinInject

/**
 * Briefly shows a thank-you reminder card (for 2.5 seconds) whenever [visible] is true.
 * Clicking the card opens a web page through the [BrowserLauncher].
 */
@Composable
fun ThankYouReminder(visible: Boolean, modifier: Modifier = Modifier) {
    val browserLauncher: BrowserLauncher = koinInject()
    // Kept separate from the visible parameter so the card can hide itself after the timeout while
    // the caller still passes true.
    var visibleState by remember { mutableStateOf(false) }

    // Keyed on visible: a change cancels the running timer and restarts the block, so a switch to
    // false hides the card at once, while a value that stays true does not replay it.
    LaunchedEffect(visible) {
        if (visible) {
            visibleState = true
            kotlinx.coroutines.delay(2500)
            visibleState = false
        } else {
            visibleState = false
        }
    }

    // Offsets of -it move the card by its full height, so it enters from above and leaves upward.
    AnimatedVisibility(
        visible = visibleState,
        modifier = modifier,
        enter = fadeIn() + slideInVertically(initialOffsetY = { -it }),
        exit = fadeOut() + slideOutVertically(targetOffsetY = { -it })
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .alpha(0.9f)
                .clickable {
                    browserLauncher.openUrl("https://app.example")
                },
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF2E7D32)
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 4.dp
            ),
            content = ThankYouReminderSingletons.thankYouReminderLambda
        )
    }
}
