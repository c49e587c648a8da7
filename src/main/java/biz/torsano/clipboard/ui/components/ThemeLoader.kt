/*
 * Loads a TextMate JSON theme from bundled resources for dark or light mode and publishes it
 * through themeState. The file is read whole, parsed into a JSONObject and converted by
 * parseTheme. A missing resource, or any exception while reading or parsing, falls back to the
 * built-in darkTheme or lightTheme. Every path therefore leaves a theme set and loadedState true.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.runtime.MutableState
import biz.torsano.clipboard.icons.CunningLogger
import biz.torsano.clipboard.icons.ResourceLoader
import java.io.InputStreamReader
import kotlin.io.readText
import kotlin.io.use
import org.codroid.textmate.theme.g
import org.json.JSONObject

internal class ThemeLoader(
    private val dark: Boolean,
    private val themeState: MutableState<g?>,
    private val loadedState: MutableState<Boolean>,
) {
    suspend fun load() {
        try {
            val resourcePath = if (dark) {
                "tmtheme/dracula.json"
            } else {
                "tmtheme/github-light.json"
            }
            
            val inputStream = ResourceLoader.openResource(resourcePath)
            
            if (inputStream != null) {
                val jsonText = inputStream.use { streamValue ->
                    InputStreamReader(streamValue).use { it.readText() }
                }
                val tmTheme = JSONObject(jsonText)
                val theme = parseTheme(tmTheme, dark)
                // The theme is assigned before loadedState, so code waiting on loadedState finds
                // the theme already set.
                themeState.value = theme
                loadedState.value = true
            } else {
                // Resource missing: use the built-in theme instead
                themeState.value = if (dark) darkTheme() else lightTheme()
                loadedState.value = true
            }
        } catch (e: Exception) {
            CunningLogger.create("SytaxHighlightingEditor").warn("Error loading theme: ${e.message}")
            themeState.value = if (dark) darkTheme() else lightTheme()
            loadedState.value = true
        }
    }
}
