/*
 * Holds ready-made composable lambdas for a plans screen: an icon glyph, a plan-limit banner row,
 * button labels, a purchase error title and a recommended badge. They keep no state and can be
 * invoked in any order. Colors and typography are read from MaterialTheme each time a lambda
 * composes, so they follow the enclosing theme.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.torsano.clipboard.icons.IconFonts.iconFontDt

internal object PlansScreenComposables {

    // Glyph drawn with the icon font
    internal val iconComposable = @Composable {
        Text(text = "\uf060", fontSize = 18.sp, fontFamily = iconFontDt)
    }

    /**
     * The ColumnScope argument is ignored; it only gives the lambda a type that fits content slots
     * handed a column scope.
     */
    internal val rowComposable = @Composable { _: ColumnScope ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The warning glyph renders as intended only with iconFontDt, and the 12 dp end
            // padding keeps it apart from the text column.
            Text(
                text = "\uf071",
                modifier = Modifier.padding(end = 12.dp),
                color = MaterialTheme.colorScheme.error,
                fontFamily = iconFontDt
            )
            // Stacks the bold title above the explanation, both in the onErrorContainer color.
            Column {
                Text(
                    text = "Plan Limit Reached",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = "Upgrade to continue using collaboration features",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }

    /**
     * The unused RowScope parameter lets these labels be passed as RowScope content, such as a
     * button's.
     */
    internal val manageBillingText = @Composable { _: RowScope -> Text("Manage Billing") }

    internal val compareFeaturesText = @Composable { _: RowScope -> Text("Compare all features") }

    internal val okText = @Composable { _: RowScope -> Text("OK") }

    /**
     * Unlike the button labels it takes no scope, so it fits a plain composable slot.
     */
    internal val purchaseErrorText = @Composable { Text("Purchase Error") }

    internal val recommendedText = @Composable {
        // The onPrimary color suits a primary-colored background behind the badge.
        Text(
            text = "RECOMMENDED",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val currentPlanText = @Composable { _: RowScope -> Text("Current Plan") }

    internal val getStartedText = @Composable { _: RowScope -> Text("Get Started") }

}
