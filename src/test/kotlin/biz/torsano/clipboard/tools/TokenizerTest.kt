/*
 * Tests the syntax-highlighting pieces. tokenize colours Kotlin text with lightTheme's colours and
 * returns the text unchanged, and findMatches must locate search hits in text with CRLF line ends.
 * scrollToLine must move a ScrollState to a line's top, and SyntaxHighlightingEditor must render
 * coloured spans for text that its caller keeps in state. The UI cases run in a SemanticsScene or
 * in an ImageComposeScene on the main dispatcher.
 */
package biz.torsano.clipboard.tools

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import biz.torsano.clipboard.SemanticsScene
import biz.torsano.clipboard.ui.components.SyntaxHighlightingEditor
import biz.torsano.clipboard.ui.components.createTokenizer
import biz.torsano.clipboard.ui.components.findMatches
import biz.torsano.clipboard.ui.components.lightTheme
import biz.torsano.clipboard.ui.components.scrollToLine
import biz.torsano.clipboard.ui.components.tokenize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TokenizerTest {
    @Test
    fun `a kotlin line is coloured by the shipped grammar`() = runBlocking {
        val line = "val s = \"hi\" // note\n/* a\nb */ fun"
        // The second value of the returned pair is not used here.
        val (text, _) = tokenize(line, "kotlin", createTokenizer(), lightTheme(), darkMode = false)
        assertEquals(line, text.text)
        // Returns the colour of the first span covering the first character of the word's first
        // occurrence, or null when no span covers it.
        fun colorOf(word: String): Color? {
            val at = line.indexOf(word)
            return text.spanStyles.firstOrNull { at >= it.start && at < it.end }?.item?.color
        }
        // The expected RGB values are lightTheme's colours for keywords, strings and comments; val
        // and fun share the keyword colour.
        assertEquals(Color(0x00, 0x00, 0xFF), colorOf("val"))
        assertEquals(Color(0xA3, 0x15, 0x15), colorOf("\"hi\""))
        assertEquals(Color(0x00, 0x80, 0x00), colorOf("// note"))
        // The block comment carries on into the next line, and the code after it is code again.
        assertEquals(Color(0x00, 0x80, 0x00), colorOf("b */"))
        assertEquals(Color(0x00, 0x00, 0xFF), colorOf("fun"))
        // Other line ends come back unchanged.
        val mixed = "val a = 1\r\nval b = 2\rval c = 3\n"
        assertEquals(mixed, tokenize(mixed, "kotlin", createTokenizer(), lightTheme(), darkMode = false).first.text)
    }

    @Test
    fun `editor search hits in CRLF text cover the matched span`() {
        // Each \r\n is two characters, so the hit indexes must count both for the slices to read
        // cd. The check runs for plain search and for regex search.
        val text = "ab\r\ncd\r\nx cd"
        for (regex in listOf(false, true)) {
            val hits = findMatches(text, "cd", isCaseSensitive = false, isWholeWord = false, isRegex = regex)
            assertEquals(listOf("cd", "cd"), hits.map { text.substring(it.startIndex, it.endIndex) })
        }
    }

    @Test
    fun `picking a search hit far down scrolls to its line at any line height`() {
        val text = (1..1000).joinToString("\n") { "line $it" }
        val scroll = ScrollState(0)
        var layout: TextLayoutResult? = null
        // 28 sp at density 1 lays lines out as 14 sp do on a screen of density 2.
        SemanticsScene(400, 300) {
            Box(Modifier.verticalScroll(scroll)) {
                // onTextLayout keeps the layout so the test can read the top of the target line.
                BasicText(text, style = TextStyle(fontSize = 28.sp, fontFamily = FontFamily.Monospace), onTextLayout = { layout = it })
            }
        }.use { scene ->
            scene.settle()
            runBlocking { scrollToLine(text.indexOf("line 900"), text, scroll) }
            // The scroll value and the line top are both in pixels; one pixel of rounding is
            // allowed.
            assertEquals(layout!!.getLineTop(899), scroll.value.toFloat(), absoluteTolerance = 1f)
        }
    }

    @Test
    fun `the note editor shows its caller-owned plain text coloured`() = runBlocking(Dispatchers.Main) {
        // Set from the overlay callback to the number of span styles in the laid-out text.
        var spans = 0
        // Composition, effects and rendering all stay on the one UI thread, as in the program.
        val scene = ImageComposeScene(600, 300, coroutineContext = Dispatchers.Main) {
            // The TextFieldValue carries no styles and lives in the caller's state; onValueChange
            // writes edits back into it.
            var value by remember { mutableStateOf(TextFieldValue("val x = 1 // c")) }
            SyntaxHighlightingEditor(
                value = value, onValueChange = { value = it }, language = "kotlin", darkTheme = true,
                overlay = { spans = it.layoutInput.text.spanStyles.size }
            )
        }
        // Renders frames 50 ms apart in nanosecond time and yields with delay between them, for up
        // to 200 rounds; once spans appear, no more frames are rendered.
        repeat(200) { if (spans == 0) { scene.render(it * 50_000_000L); delay(50) } }
        // The scene is closed before the assertion, whether or not spans appeared.
        scene.close()
        assertTrue(spans > 0)
    }
}
