/*
 * Builds a light and a dark Material 3 color scheme from one accent color and a few greys, then
 * wraps content in MaterialTheme using one of them. CunningClipboardTheme chooses the scheme from
 * darkTheme, whose default comes from isDarkTheme(). Since that returns true, callers get the dark
 * scheme unless they pass false. Many container and outline roles are base colors with reduced
 * alpha rather than separate opaque colors.
 */
package biz.torsano.clipboard.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Serves as primary in both schemes, so the accent stays the same in light and dark mode.
 */
val primaryLight = Color(0xFF1F93C3)
private val darkGrey = Color(0xFF48484A)
val mediumGrey = Color(0xFF575C5E)
private val white = Color(0xFFFFFFFF)
private val lightGrey = Color(0xFFE2E2E2)

/**
 * Container roles are translucent, so they blend with whatever lies beneath them. For example,
 * primaryContainer is primaryLight at 10% opacity and tertiaryContainer is primaryLight at 5%.
 */
private val lightColorScheme = lightColorScheme(
    primary = primaryLight,
    onPrimary = white,
    primaryContainer = primaryLight.copy(alpha = 0.1f),
    onPrimaryContainer = primaryLight,
    secondary = darkGrey,
    onSecondary = white,
    secondaryContainer = darkGrey.copy(alpha = 0.1f),
    onSecondaryContainer = darkGrey,
    tertiary = primaryLight.copy(alpha = 0.7f),
    onTertiary = white,
    tertiaryContainer = primaryLight.copy(alpha = 0.05f),
    onTertiaryContainer = primaryLight,
    background = white,
    onBackground = darkGrey,
    surface = white,
    onSurface = darkGrey,
    surfaceVariant = lightGrey,
    onSurfaceVariant = darkGrey.copy(alpha = 0.7f),
    outline = darkGrey.copy(alpha = 0.2f),
    outlineVariant = darkGrey.copy(alpha = 0.1f),
    surfaceContainer = Color(0xFFF5F5F5),
    surfaceContainerHigh = Color(0xFFEEEEEE),
    surfaceContainerHighest = Color(0xFFE5E5E5)
)

/**
 * Text roles use lightGrey, while surfaces use opaque greys. Outlines are mediumGrey at 50% and
 * 30% opacity.
 */
private val darkColorScheme = darkColorScheme(
    primary = primaryLight,
    onPrimary = white,
    primaryContainer = primaryLight.copy(alpha = 0.3f),
    onPrimaryContainer = white,
    secondary = lightGrey,
    onSecondary = Color(0xFF1A1A1A),
    secondaryContainer = Color(0xFF3C3C3C),
    onSecondaryContainer = lightGrey,
    tertiary = primaryLight.copy(alpha = 0.8f),
    onTertiary = white,
    tertiaryContainer = primaryLight.copy(alpha = 0.15f),
    onTertiaryContainer = white,
    background = Color(0xFF1A1A1A),
    onBackground = lightGrey,
    surface = Color(0xFF2B2B2B),
    onSurface = lightGrey,
    surfaceVariant = Color(0xFF3C3C3C),
    onSurfaceVariant = lightGrey.copy(alpha = 0.8f),
    outline = mediumGrey.copy(alpha = 0.5f),
    outlineVariant = mediumGrey.copy(alpha = 0.3f),
    surfaceContainer = Color(0xFF262626),
    surfaceContainerHigh = Color(0xFF333333),
    surfaceContainerHighest = Color(0xFF404040)
)

// Always reports a dark system theme.
@Composable
fun isDarkTheme(): Boolean = true

/**
 * The light scheme is only used when a caller passes darkTheme = false explicitly.
 */
@Composable
fun CunningClipboardTheme(
    darkTheme: Boolean = isDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only colorScheme is overridden, so typography and shapes keep the MaterialTheme defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme else lightColorScheme,
        content = content
    )
}
