/*
 * Holds the reminder banner's content as one composable lambda in an object, so the same instance
 * is reused instead of being rebuilt each time. The banner is a single row of fixed text and
 * emoji. It has no state, inputs or click handling of its own.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas used by ThankYouReminder.
 */
internal object ThankYouReminderSingletons {
    
    /**
     * Ignores its ColumnScope parameter and builds one full-width row padded by 12dp, with its
     * items centred vertically. A leading emoji comes first, then a column weighted 1f that takes
     * all width the two emoji leave free, then a trailing emoji. Modifier.weight resolves because
     * the column sits inside the Row's content lambda.
     */
    val thankYouReminderLambda: @Composable (ColumnScope) -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Heart emoji
            Text(
                text = "\uD83D\uDC9A",
                modifier = Modifier.padding(end = 8.dp),
                fontSize = 20.sp
            )
            
            // Message text
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // The headline is fully opaque white at 14sp and medium weight, so it stands above
                // the lighter line below it.
                Text(
                    text = "Help us keep this app insane!",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                // The subtitle is white at 0.8 alpha and 12sp, 2sp smaller than the headline, so
                // it reads as the secondary line.
                Text(
                    text = "Support development with a thank you \u2764\uFE0F",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp
                )
            }
            
            // Small upward arrow
            Text(
                text = "\uD83D\uDC46",
                modifier = Modifier.padding(start = 8.dp),
                fontSize = 16.sp
            )
        }
    }
}
