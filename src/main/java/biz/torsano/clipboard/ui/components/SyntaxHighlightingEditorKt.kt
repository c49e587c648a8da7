package biz.torsano.clipboard.ui.components

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import biz.torsano.clipboard.icons.Logger
import biz.torsano.clipboard.icons.ResourceLoader
import biz.torsano.clipboard.ui.theme.isDarkTheme

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.codroid.textmate.E
import org.codroid.textmate.b.h
import org.codroid.textmate.grammar.RawGrammar
import org.codroid.textmate.theme.g
import org.codroid.textmate.x
import org.json.JSONObject

// Cache of tokenization results keyed by text, language and light/dark mode
private val grammarCache = java.util.Collections.synchronizedMap(mutableMapOf<String, Pair<AnnotatedString, org.codroid.textmate.grammar.D>>())

/**
 * A syntax-highlighting text editor component using TextMate grammars.
 *
 * @param text The initial text of the editor
 * @param value Externally owned editor value; together with [onValueChange] it puts the editor in controlled mode
 * @param onValueChange Callback receiving the highlighted editor value in controlled mode
 * @param language The language identifier (e.g., "kotlin", "javascript", "python"); null means plain text
 * @param onTextChange Callback when text changes
 * @param onCursorChange Callback receiving the cursor position after each edit
 * @param onTextLayout Callback forwarded to the editor field
 * @param modifier Modifier for the composable
 * @param isReadOnly Whether the editor is read-only
 * @param darkTheme Whether to use dark mode styling
 * @param showLineNumbers Whether the line numbers are shown
 * @param textStyle Base text style for the editor
 * @param lineNumberStyle Text style for the line labels
 * @param overlay Additional content forwarded to the editor field
 */
@Composable
fun SyntaxHighlightingEditor(
    text: String = "",
    value: TextFieldValue? = null,
    onValueChange: ((TextFieldValue) -> Unit)? = null,
    language: String? = null,
    onTextChange: (String) -> Unit = {},
    onCursorChange: (Int) -> Unit = {},
    onTextLayout: (TextLayoutResult, Float, Float) -> Unit = { _, _, _ -> },
    modifier: Modifier = Modifier,
    isReadOnly: Boolean = false,
    darkTheme: Boolean = isDarkTheme(),
    showLineNumbers: Boolean = true,
    textStyle: TextStyle = TextStyle(
        color = if (darkTheme) Color.White else Color.Black,
        fontFamily = FontFamily.Monospace,
        fontSize = 14.sp
    ),
    lineNumberStyle: TextStyle = TextStyle(
        color = Color.Gray,
        fontFamily = FontFamily.Monospace,
        fontSize = 14.sp,
        textAlign = TextAlign.End
    ),
    overlay: @Composable (TextLayoutResult) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Controlled mode: the caller owns the TextFieldValue
    val isControlled = value != null && onValueChange != null

    var lastHighlightedText by remember { mutableStateOf("") }
    var grammarState by remember { mutableStateOf(org.codroid.textmate.grammar.D.a.a()) }
    // Remembered so loaded grammars are reused across recompositions of this editor.
    val registry = remember { createTokenizer() }
    // Seeded once from text. Later changes to text reach the field only through the effect
    // below, and only while the internal text is empty.
    var internalValue by remember { mutableStateOf(TextFieldValue(text)) }
    // The non-null assertion holds because isControlled already checked value.
    val currentValue = if (isControlled) value!! else internalValue
    // Seeded once from language. Later changes to that parameter are ignored, and only the dialog
    // updates it.
    var selectedLanguage by remember { mutableStateOf(language) }
    var isDialogVisible by remember { mutableStateOf(false) }
    val themeState = remember { mutableStateOf<g?>(null) }
    val theme by themeState
    val themeLoadedState = remember { mutableStateOf(false) }
    val themeLoaded by themeLoadedState

    // Runs again whenever darkTheme flips. themeLoaded stays true after the first load, so the old
    // theme remains in use until the new one is assigned.
    LaunchedEffect(darkTheme) {
        withContext(Dispatchers.IO) {
            // The theme file of the mode, or the built-in theme when it is missing.
            ThemeLoader(darkTheme, themeState, themeLoadedState).load()
        }
    }

    // Runs when the theme first loads, when the language changes and when text changes, and only
    // in uncontrolled mode.
    LaunchedEffect(themeLoaded, selectedLanguage, text) {
        if (themeLoaded && !isControlled) {
            try {
                // A new value only replaces the text while the internal text is empty. Otherwise
                // the current edits are re-highlighted.
                val initialText = if (internalValue.text.isEmpty()) text else internalValue.text
                val selection = internalValue.selection
                val (highlighted, state) = if (selectedLanguage == null) {
                    AnnotatedString(initialText) to org.codroid.textmate.grammar.D.a.a()
                } else {
                    withContext(Dispatchers.Default) {
                        // theme is non-null here because themeLoaded is set only after theme is
                        // assigned.
                        tokenize(initialText, selectedLanguage!!, registry, theme!!, darkTheme)
                    }
                }
                lastHighlightedText = initialText
                grammarState = state
                // The selection is kept and any composition range is dropped.
                internalValue = TextFieldValue(highlighted, selection)
            } catch (e: Exception) {
                Logger.forTag("SytaxHighlightingEditor")
                    .error("Error in initial syntax highlighting: ${e.message}")
            }
        }
    }

    val languageSelector: @Composable RowScope.() -> Unit = {
        Button(
            onClick = { isDialogVisible = true },
            modifier = Modifier.padding(end = 8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        ) {
            Text(if (selectedLanguage != null) toDisplayName(selectedLanguage!!) else "Plain Text")
        }
        Spacer(Modifier.weight(1f))
    }

    // Each edit starts its own coroutine. The callbacks update only after
    // highlighting finishes. Before the theme has loaded, theme!! throws for a non-null language,
    // and the edit goes through the unhighlighted fallback below.
    val handleValueChange: (TextFieldValue) -> Unit = { newValue ->
        // The edit is kept at once, so keys typed before the highlighting below finishes build on it.
        if (!isControlled) internalValue = newValue
        scope.launch {
            try {
                val selection = newValue.selection
                val composition = newValue.composition
                val (highlighted, state) = if (selectedLanguage == null) {
                    AnnotatedString(newValue.text) to org.codroid.textmate.grammar.D.a.a()
                } else {
                    withContext(Dispatchers.Default) {
                        tokenize(newValue.text, selectedLanguage!!, registry, theme!!, darkTheme)
                    }
                }
                lastHighlightedText = newValue.text
                grammarState = state
                // The composition is carried over so an input method's composing region survives
                // re-highlighting.
                val highlightedValue = TextFieldValue(highlighted, selection, composition)
                if (isControlled) {
                    onValueChange!!(highlightedValue)
                } else if (internalValue.text == newValue.text) {
                    // A later edit is not replaced by this older one.
                    internalValue = highlightedValue.copy(selection = internalValue.selection, composition = internalValue.composition)
                }
                onTextChange(newValue.text)
                onCursorChange(selection.start)
            } catch (e: Exception) {
                // Fall back to the unhighlighted value
                if (isControlled) {
                    onValueChange!!(newValue)
                } else {
                    internalValue = newValue
                }
                onTextChange(newValue.text)
                onCursorChange(newValue.selection.start)
            }
        }
    }

    // In controlled mode the caller's callback goes straight to the field and handleValueChange is
    // not used: edits (and remote changes) come back as plain text, so the shown value is coloured
    // here for display, keyed by its text, the language and the theme.
    val shownValue = (if (isControlled) value!! else internalValue).let { v ->
        val styled = remember(v.text, selectedLanguage, theme, darkTheme) {
            val lang = selectedLanguage
            val th = theme
            if (lang == null || th == null) null
            else registry.a(languageToScope(lang))?.let {
                tokenizeLines(v.text, it, th, darkTheme, org.codroid.textmate.grammar.D.a.a()).first
            }
        }
        if (styled != null && styled.text == v.text) v.copy(annotatedString = styled) else v
    }
    DiffComputer.BaseEditor(
        text,
        shownValue,
        if (isControlled) onValueChange else handleValueChange,
        onTextChange,
        onCursorChange,
        onTextLayout,
        modifier,
        isReadOnly,
        darkTheme,
        showLineNumbers,
        textStyle = textStyle,
        lineNumberStyle = lineNumberStyle,
        toolbarContent = languageSelector,
        overlay = overlay
    )

    if (isDialogVisible) {
        LanguageSelectorDialog(
            currentLanguage = selectedLanguage ?: "",
            onLanguageSelected = { newLang ->
                // "plain" turns highlighting off
                val newLanguage = if (newLang == "plain") null else newLang
                selectedLanguage = newLanguage
                isDialogVisible = false
                scope.launch {
                    try {
                        // currentValue is the value captured in the composition that built this
                        // lambda.
                        val currentText = currentValue.text
                        val selection = currentValue.selection
                        val composition = currentValue.composition
                        val (highlighted, state) = if (newLanguage == null) {
                            AnnotatedString(currentText) to org.codroid.textmate.grammar.D.a.a()
                        } else {
                            withContext(Dispatchers.Default) {
                                tokenize(currentText, newLanguage, registry, theme!!, darkTheme)
                            }
                        }
                        lastHighlightedText = currentText
                        grammarState = state
                        val highlightedValue = TextFieldValue(highlighted, selection, composition)
                        if (isControlled) {
                            onValueChange!!(highlightedValue)
                        } else {
                            internalValue = highlightedValue
                        }
                    } catch (e: Exception) {
                        Logger.forTag("SytaxHighlightingEditor")
                            .error("Error applying syntax highlighting: ${e.message}")
                    }
                }
            },
            onDismiss = { isDialogVisible = false }
        )
    }
}

@Composable
fun LanguageSelectorDialog(
    currentLanguage: String,
    onLanguageSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Built once while the dialog is in the composition. Reopening the dialog rebuilds it.
    val languages = remember {
        val list = listLanguages().toMutableList()
        // Add None at the top
        list.add(0, "plain" to "Plain Text")
        list
    }

    var searchQuery by remember { mutableStateOf("") }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 500.dp),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp
        ) {
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth()
            ) {
                Text(
                    "Select Language",
                    modifier = Modifier.padding(bottom = 16.dp),
                    style = MaterialTheme.typography.headlineSmall
                )

                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    placeholder = SyntaxHighlightingEditorSingletons.searchLanguagesLambda,
                    singleLine = true
                )

                // Matches on either the id or the display name, ignoring case. An empty query
                // matches every entry.
                val filteredLanguages = languages.filter { (id, name) ->
                    id.contains(searchQuery, ignoreCase = true) || name.contains(searchQuery, ignoreCase = true)
                }

                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    items(filteredLanguages) { (id, name) ->
                        val selected = currentLanguage == id

                        Box(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onLanguageSelected(id) }
                                .background(
                                    color = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
                                )
                                .padding(horizontal = 16.dp, vertical = 8.dp)
                        ) {
                            Text(
                                text = name,
                                color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                }
            }
        }
    }
}

/**
 * Core logic for tokenizing text and applying TextMate syntax highlighting.
 * Results are cached per text, language and light/dark mode.
 * 
 * @param text The text to tokenize
 * @param language The language ID (e.g., "kotlin")
 * @param registry The grammar registry used to load the grammar
 * @param theme The active TextMate theme
 * @param darkMode Whether to use dark mode defaults
 * @param initialState The initial grammar state for multi-line contexts
 * @return Pair of AnnotatedString and the final grammar state
 */
suspend fun tokenize(
    text: String,
    language: String,
    registry: org.codroid.textmate.w,
    theme: g,
    darkMode: Boolean,
    initialState: org.codroid.textmate.grammar.D = org.codroid.textmate.grammar.D.a.a()
): Pair<AnnotatedString, org.codroid.textmate.grammar.D> = withContext(Dispatchers.Default) {
    // Empty text returns before the cache and the grammar registry are touched, so it is never
    // cached.
    if (text.isEmpty()) {
        return@withContext AnnotatedString("") to org.codroid.textmate.grammar.D.a.a()
    }
    
    // The key holds the full text, so every edit makes a new entry. initialState is not part of
    // the key, and a hit returns the stored pair as is.
    val cacheKey = "$text-$language-${if (darkMode) "dark" else "light"}"
    grammarCache[cacheKey]?.let { cached ->
        return@withContext cached
    }
    
    val scope = languageToScope(language)
    val grammar = registry.a(scope)
    
    // A missing grammar yields plain text and is not cached, so the next call for the same
    // language tries to load it again.
    if (grammar == null) {
        Logger.forTag("SyntaxHighlightingEditor").warn("Failed to load grammar for $language (scope: $scope)")
        return@withContext AnnotatedString(text) to org.codroid.textmate.grammar.D.a.a()
    }
    
    try {
        val resultPair = tokenizeLines(text, grammar, theme, darkMode, initialState)
        
        // Cache the result
        grammarCache[cacheKey] = resultPair
        
        // Limit cache size
        synchronized(grammarCache) {
            if (grammarCache.size > 100) {
                while (grammarCache.size > 80) {
                    grammarCache.entries.firstOrNull()?.let { 
                        grammarCache.remove(it.key)
                    }
                }
            }
        }
        
        resultPair
    } catch (e: Exception) {
        // Failures are logged and fall back to unstyled text. The fallback is not cached.
        Logger.forTag("SyntaxHighlightingEditor").error("Error during tokenization: ${e.message}")
        AnnotatedString(text) to org.codroid.textmate.grammar.D.a.a()
    }
}

/**
 * Iterates through lines of text and generates annotated regions with correct colors.
 * 
 * @param text The full text to tokenize
 * @param grammar The loaded TextMate grammar
 * @param theme The active theme
 * @param darkMode Dark mode flag
 * @param initialState Initial grammar state
 * @return Pair of highlighted text and final grammar state
 */
fun tokenizeLines(
    text: String,
    grammar: org.codroid.textmate.D,
    theme: g,
    darkMode: Boolean,
    initialState: org.codroid.textmate.grammar.D
): Pair<AnnotatedString, org.codroid.textmate.grammar.D> {
    // lines() splits on \n, \r\n and \r, and the loop below rejoins each line with the separator
    // that preceded it in the input.
    val lines = text.lines()
    val separators = Regex("\r\n|\r|\n").findAll(text).map { it.value }.toList()
    var ruleStack = initialState
    
    val annotatedStringBuilder = AnnotatedString.Builder()
    
    // A separator goes before every line but the first, so n lines give n - 1 breaks. A trailing
    // newline yields an empty last line and is kept.
    lines.forEachIndexed { lineNum, line ->
        if (lineNum > 0) annotatedStringBuilder.append(separators[lineNum - 1])
        
        try {
            val lineResult = grammar.a(line, ruleStack, 0)
            var lastIndex = 0
            val lineBuilder = AnnotatedString.Builder()
            
            lineResult.a().forEach { token ->
                if (token.a() > lastIndex) {
                    lineBuilder.append(line.substring(lastIndex, token.a()))
                }
                
                val color = resolveColor(token.c(), theme, darkMode)
                lineBuilder.withStyle(SpanStyle(color = color)) {
                    append(line.substring(token.a(), token.b()))
                }
                
                lastIndex = token.b()
            }
            
            // Text after the last token is appended without a style, so every character of the
            // line reaches the builder.
            if (lastIndex < line.length) {
                lineBuilder.append(line.substring(lastIndex))
            }
            
            // The rule stack carries multi-line state into the next line. It only advances when
            // the line tokenized without error. After a failure the next line starts from the
            // previous state.
            ruleStack = lineResult.b()
            annotatedStringBuilder.append(lineBuilder.toAnnotatedString())
        } catch (e: Exception) {
            annotatedStringBuilder.append(line)
        }
    }
    
    return annotatedStringBuilder.toAnnotatedString() to ruleStack
}

/**
 * Resolves the most precise color for a token by matching its TextMate scopes.
 * 
 * @param scopes Array of scopes associated with the token
 * @param theme The TextMate theme to use
 * @param darkMode Whether dark mode is active
 * @return The resolved color
 */
fun resolveColor(scopes: Array<String>, theme: g, darkMode: Boolean): Color {
    return try {
        val matchedRule = theme.a(org.codroid.textmate.theme.e.a.a(*scopes.toList().toTypedArray()))
        
        if (matchedRule != null) {
            val colorMap = theme.a()
            val colorId = matchedRule.b()
            // Color id 0 means the theme's default foreground
            val colorHex = if (colorId == 0u) {
                if (darkMode) "d4d4d4" else "000000"
            } else {
                colorMap[colorId]
            }
            
            if (colorHex != null) {
                // Six digits read as RRGGBB, for example "#FF79C6" gives r=255, g=121, b=198.
                // Eight digits add alpha as the last pair, for example "80" gives 128. Any other
                // length, such as a three-digit shorthand, falls back to the mode default. Digits
                // that are not hex throw and also reach the fallback.
                val cleanHex = colorHex.removePrefix("#")
                when (cleanHex.length) {
                    6 -> {
                        val r = cleanHex.substring(0, 2).toInt(16)
                        val g = cleanHex.substring(2, 4).toInt(16)
                        val b = cleanHex.substring(4, 6).toInt(16)
                        Color(r, g, b)
                    }
                    8 -> {
                        val r = cleanHex.substring(0, 2).toInt(16)
                        val g = cleanHex.substring(2, 4).toInt(16)
                        val b = cleanHex.substring(4, 6).toInt(16)
                        val a = cleanHex.substring(6, 8).toInt(16)
                        Color(r, g, b, a)
                    }
                    else -> if (darkMode) Color.Gray else Color.Black
                }
            } else {
                if (darkMode) Color.Gray else Color.Black
            }
        } else {
            if (darkMode) Color.Gray else Color.Black
        }
    } catch (e: Exception) {
        // Fallback
        if (darkMode) Color.Gray else Color.Black
    }
}

/**
 * Creates a new grammar registry that loads grammars from the bundled resources.
 */
fun createTokenizer(): org.codroid.textmate.w {
    return org.codroid.textmate.w(
        x(
            registry = h(),
            loadGrammar = { scopeName -> loadGrammar(scopeName) }
        )
    )
}

/**
 * Helper to construct a TextMate theme from a VS-Code style JSON object.
 * 
 * @param themeJson JSON containing color definitions and token rules
 * @param isDark Whether dark mode is active
 * @return A TextMate g instance
 */
fun parseTheme(themeJson: JSONObject, isDark: Boolean): g {
    val colors = mutableMapOf<String, String>()
    val colorsObj = themeJson.optJSONObject("colors")
    
    if (colorsObj != null) {
        colorsObj.keys().forEach { key ->
            colors[key] = colorsObj.getString(key)
        }
    }
    
    val rules = mutableListOf<org.codroid.textmate.theme.c>()
    var idCounter = 0
    
    val defaultForeground = colors["editor.foreground"] ?: if (isDark) "#d4d4d4" else "#000000"
    // The first rule has an empty scope and id 0 and supplies the default foreground. Later rules
    // take ids 1, 2 and so on in the order they are added.
    rules.add(org.codroid.textmate.theme.c("", null, idCounter++, 0, defaultForeground, null))
    
    val tokenColorsArray = themeJson.optJSONArray("tokenColors")
    if (tokenColorsArray != null) {
        for (i in 0 until tokenColorsArray.length()) {
            val tokenColor = tokenColorsArray.getJSONObject(i)
            val settings = tokenColor.optJSONObject("settings")
            // Entries without settings are skipped and use up no id.
            if (settings != null) {
                // A null fallback makes absent keys come back as null rather than an empty string.
                // A rule without a foreground then carries null.
                val foreground = settings.optString("foreground", null)
                val background = settings.optString("background", null)
                val fontStyle = settings.optString("fontStyle", null)
                
                // Style bits are italic = 1 and bold = 2, so both give 3. Matching is by
                // substring, and any other style word leaves the value at 0.
                var fontStyleValue: Byte = 0
                if (fontStyle != null) {
                    if (fontStyle.contains("italic") && fontStyle.contains("bold")) {
                        fontStyleValue = (1 or 2).toByte()
                    } else if (fontStyle.contains("italic")) {
                        fontStyleValue = 1
                    } else if (fontStyle.contains("bold")) {
                        fontStyleValue = 2
                    }
                }
                
                // A scope given as a single string is split on commas into a list of scopes.
                // Each scope in the array gets its own rule and id with the same style. An
                // element that is not a string fails the cast and throws.
                val scopes = tokenColor.optJSONArray("scope")
                    ?: tokenColor.optString("scope", null)?.let { s ->
                        org.json.JSONArray(s.split(",").map { it.trim() }.filter { it.isNotEmpty() })
                    }
                scopes?.forEach { scope ->
                    rules.add(org.codroid.textmate.theme.c(
                        scope as String,
                        null,
                        idCounter++,
                        fontStyleValue,
                        foreground,
                        background
                    ))
                }
            }
        }
    }
    
    return g.a.a(rules)
}

/**
 * Hardcoded light theme.
 */
fun lightTheme(): g {
    val rules = mutableListOf<org.codroid.textmate.theme.c>()
    var idCounter = 0
    // Rule 0 has an empty scope and sets the default foreground and background. The other rules
    // set only a foreground.
    rules.add(org.codroid.textmate.theme.c("", null, idCounter++, 0, "#000000", "#FFFFFF"))
    rules.add(org.codroid.textmate.theme.c("storage", null, idCounter++, 0, "#0000FF", null))
    rules.add(org.codroid.textmate.theme.c("comment", null, idCounter++, 0, "#008000", null))
    rules.add(org.codroid.textmate.theme.c("keyword", null, idCounter++, 0, "#0000FF", null))
    rules.add(org.codroid.textmate.theme.c("string", null, idCounter++, 0, "#A31515", null))
    rules.add(org.codroid.textmate.theme.c("entity", null, idCounter++, 0, "#267F99", null))
    rules.add(org.codroid.textmate.theme.c("constant.numeric", null, idCounter++, 0, "#098658", null))
    return g.a.a(rules)
}

/**
 * Hardcoded dark theme.
 */
fun darkTheme(): g {
    val rules = mutableListOf<org.codroid.textmate.theme.c>()
    var idCounter = 0
    // Rule 0 has an empty scope and sets the default foreground and background. The other rules
    // set only a foreground.
    rules.add(org.codroid.textmate.theme.c("", null, idCounter++, 0, "#F8F8F2", "#282A36"))
    rules.add(org.codroid.textmate.theme.c("storage", null, idCounter++, 0, "#FF79C6", null))
    rules.add(org.codroid.textmate.theme.c("comment", null, idCounter++, 0, "#6272A4", null))
    rules.add(org.codroid.textmate.theme.c("keyword", null, idCounter++, 0, "#FF79C6", null))
    rules.add(org.codroid.textmate.theme.c("string", null, idCounter++, 0, "#F1FA8C", null))
    rules.add(org.codroid.textmate.theme.c("entity", null, idCounter++, 0, "#8BE9FD", null))
    rules.add(org.codroid.textmate.theme.c("constant.numeric", null, idCounter++, 0, "#BD93F9", null))
    return g.a.a(rules)
}

/**
 * Maps internal language identifiers (e.g., "py") to TextMate scope names (e.g., "source.python").
 * Unknown languages map to Kotlin.
 * 
 * @param language The language string to map
 * @return The TextMate scope name
 */
fun languageToScope(language: String): String {
    // Matching ignores case. Any id not listed, including most of those offered by listLanguages,
    // resolves to the Kotlin grammar. Several aliases share one scope, for example "c++" and
    // "cpp".
    return when (language.lowercase()) {
        //misc
        "ada" -> "source.ada"
        "abap" -> "source.abap"
        "actionscript-3" -> "source.actionscript.3"
        //Mobile
        "swift" -> "source.swift"
        "java" -> "source.java"
        "dart" -> "source.dart"
        //web
        "html" -> "text.html.basic"
        "css" -> "source.css"
        "js" -> "source.js"
        "json" -> "source.json"
        "yaml", "yml" -> "source.yaml"
        "ts", "typescript" -> "source.ts"
        //systems
        "c++" -> "source.cpp"
        "sql" -> "source.sql"
        //General            
        "python", "py" -> "source.python"
        "rust" -> "source.rust"
        "ruby", "rb" -> "source.ruby"
        "c" -> "source.c"
        "scala" -> "source.scala"
        "cpp" -> "source.cpp"
        "cs", "csharp", "c#" -> "source.cs"
        "go" -> "source.go"
        "php" -> "source.php"
        "groovy" -> "source.groovy"
        "kotlin" -> "source.kotlin"
        "markdown", "md" -> "text.html.markdown"
        "xml" -> "text.xml"
        "javascript" -> "source.js"
        else -> "source.kotlin"
    }
}

/**
 * Returns a formatted display name for a given language identifier.
 */
fun toDisplayName(language: String): String {
    // Splits on '-' and '.' and capitalizes each part, so "actionscript-3" becomes "Actionscript
    // 3". This matches the display names built in listLanguages. An alias such as "py" shows as
    // "Py".
    return language.split("-", ".").joinToString(" ") { 
        it.capitalizeFirst() 
    }
}

/**
 * Provides a list of all supported language IDs and their display names, sorted by display name.
 * 
 * @return List of pairs (languageId, displayName)
 */
fun listLanguages(): List<Pair<String, String>> {
    val grammarFiles = """
        abap.json
        actionscript-3.json
        ada.json
        angular-expression.json
        angular-html.json
        angular-inline-style.json
        angular-inline-template.json
        angular-let-declaration.json
        angular-template.json
        angular-template-blocks.json
        angular-ts.json
        apache.json
        apex.json
        apl.json
        applescript.json
        ara.json
        asciidoc.json
        asm.json
        astro.json
        awk.json
        ballerina.json
        bat.json
        beancount.json
        berry.json
        bibtex.json
        bicep.json
        blade.json
        bsl.json
        c.json
        cadence.json
        cairo.json
        clarity.json
        clojure.json
        cmake.json
        cobol.json
        codeowners.json
        codeql.json
        coffee.json
        common-lisp.json
        coq.json
        cpp.json
        cpp-macro.json
        crystal.json
        csharp.json
        css.json
        csv.json
        cue.json
        cypher.json
        d.json
        dart.json
        dax.json
        desktop.json
        diff.json
        docker.json
        dotenv.json
        dream-maker.json
        edge.json
        elixir.json
        elm.json
        emacs-lisp.json
        erb.json
        erlang.json
        es-tag-css.json
        es-tag-glsl.json
        es-tag-html.json
        es-tag-sql.json
        es-tag-xml.json
        fennel.json
        fish.json
        fluent.json
        fortran-fixed-form.json
        fortran-free-form.json
        fsharp.json
        gdresource.json
        gdscript.json
        gdshader.json
        genie.json
        gherkin.json
        git-commit.json
        git-rebase.json
        gleam.json
        glimmer-js.json
        glimmer-ts.json
        glsl.json
        gnuplot.json
        go.json
        graphql.json
        groovy.json
        hack.json
        haml.json
        handlebars.json
        haskell.json
        haxe.json
        hcl.json
        hjson.json
        hlsl.json
        html.json
        html-derivative.json
        http.json
        hxml.json
        hy.json
        imba.json
        ini.json
        java.json
        java.tmLanguage.json
        javascript.json
        jinja.json
        jinja-html.json
        jison.json
        json.json
        json5.json
        jsonc.json
        jsonl.json
        jsonnet.json
        jssm.json
        jsx.json
        julia.json
        kotlin.json
        kusto.json
        latex.json
        lean.json
        less.json
        liquid.json
        llvm.json
        log.json
        logo.json
        lua.json
        luau.json
        make.json
        markdown.json
        markdown-vue.json
        marko.json
        matlab.json
        mdc.json
        mdx.json
        mermaid.json
        mipsasm.json
        mojo.json
        move.json
        narrat.json
        nextflow.json
        nginx.json
        nim.json
        nix.json
        nushell.json
        objective-c.json
        objective-cpp.json
        ocaml.json
        pascal.json
        perl.json
        php.json
        plsql.json
        po.json
        polar.json
        postcss.json
        powerquery.json
        powershell.json
        prisma.json
        prolog.json
        proto.json
        pug.json
        puppet.json
        purescript.json
        python.json
        qml.json
        qmldir.json
        qss.json
        r.json
        racket.json
        raku.json
        razor.json
        reg.json
        regexp.json
        rel.json
        riscv.json
        rst.json
        ruby.json
        rust.json
        sas.json
        sass.json
        scala.json
        scheme.json
        scss.json
        sdbl.json
        shaderlab.json
        shellscript.json
        shellsession.json
        smalltalk.json
        solidity.json
        soy.json
        sparql.json
        splunk.json
        sql.json
        ssh-config.json
        stata.json
        stylus.json
        svelte.json
        swift.json
        system-verilog.json
        systemd.json
        talonscript.json
        tasl.json
        tcl.json
        templ.json
        terraform.json
        tex.json
        toml.json
        ts-tags.json
        tsv.json
        tsx.json
        turtle.json
        twig.json
        typescript.json
        typespec.json
        typst.json
        v.json
        vala.json
        vb.json
        verilog.json
        vhdl.json
        viml.json
        vue.json
        vue-directives.json
        vue-html.json
        vue-interpolations.json
        vue-sfc-style-variable-injection.json
        vyper.json
        wasm.json
        wenyan.json
        wgsl.json
        wikitext.json
        wit.json
        wolfram.json
        xml.json
        xsl.json
        yaml.json
        zenscript.json
        zig.json
    """.trimIndent()
    
    // The ".json" and ".tmLanguage" suffixes are stripped. "angular-inline-style.json" becomes id
    // "angular-inline-style" shown as "Angular Inline Style". Both java files reduce to id "java",
    // so that id appears twice.
    return grammarFiles.lines()
        .filter { it.isNotEmpty() }
        .map { filename ->
            val languageName = filename.replace(".json", "").replace(".tmLanguage", "")
            languageName to languageName.split("-", ".").joinToString(" ") { 
                it.capitalizeFirstChar() 
            }
        }
        .sortedBy { it.second }
}

private fun loadGrammar(scopeName: String): RawGrammar? {
    return try {
        // A scope not listed returns null straight from the try. A resource that cannot be opened
        // also gives null through the safe call. Read or parse errors are logged and give null.
        val resourcePath = when (scopeName) {
            "source.cs" -> "grammars/csharp.json"
            "source.go" -> "grammars/go.json"
            "source.js" -> "grammars/javascript.json"
            "source.ts" -> "grammars/typescript.json"
            "source.ada" -> "grammars/ada.json"
            "source.cpp" -> "grammars/cpp.json"
            "source.css" -> "grammars/css.json"
            "source.jsx" -> "grammars/jsx.json"
            "source.php" -> "grammars/php.json"
            "source.sql" -> "grammars/sql.json"
            "source.tsx" -> "grammars/tsx.json"
            "text.xml" -> "grammars/xml.json"
            "source.groovy" -> "grammars/groovy.json"
            "source.actionscript.3" -> "grammars/actionscript-3.json"
            "source.kotlin" -> "grammars/kotlin.json"
            "source.python" -> "grammars/python.json"
            "source.abap" -> "grammars/abap.json"
            "source.dart" -> "grammars/dart.json"
            "source.java" -> "grammars/java.json"
            "source.json" -> "grammars/json.json"
            "source.ruby" -> "grammars/ruby.json"
            "source.rust" -> "grammars/rust.json"
            "source.yaml" -> "grammars/yaml.json"
            "source.scala" -> "grammars/scala.json"
            "source.swift" -> "grammars/swift.json"
            "text.html.basic" -> "grammars/html.json"
            "source.c" -> "grammars/c.json"
            "text.html.markdown" -> "grammars/markdown.json"
            else -> return null
        }
        
        ResourceLoader.openResource(resourcePath)?.use { inputStream ->
            E.a(inputStream, resourcePath)
        }
    } catch (e: Exception) {
        Logger.forTag("General").error("Error loading grammar for $scopeName: ${e.message}")
        null
    }
}

private fun String.capitalizeFirst(): CharSequence {
    // Only a leading lowercase letter is changed. An empty string or one starting with a digit or
    // symbol is returned unchanged.
    return if (isNotEmpty() && this[0].isLowerCase()) {
        this[0].titlecase() + substring(1)
    } else this
}

private fun String.capitalizeFirstChar(): CharSequence {
    return if (isNotEmpty() && this[0].isLowerCase()) {
        this[0].titlecase() + substring(1)
    } else this
}
