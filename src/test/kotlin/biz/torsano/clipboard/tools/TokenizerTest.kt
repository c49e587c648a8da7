package biz.torsano.clipboard.tools

import androidx.compose.ui.graphics.Color
import biz.torsano.clipboard.ui.components.createTokenizer
import biz.torsano.clipboard.ui.components.lightTheme
import biz.torsano.clipboard.ui.components.tokenize
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class TokenizerTest {
    @Test
    fun `a kotlin line is coloured by the shipped grammar`() = runBlocking {
        val line = "val s = \"hi\" // note\n/* a\nb */ fun"
        val (text, _) = tokenize(line, "kotlin", createTokenizer(), lightTheme(), darkMode = false)
        assertEquals(line, text.text)
        fun colorOf(word: String): Color? {
            val at = line.indexOf(word)
            return text.spanStyles.firstOrNull { at >= it.start && at < it.end }?.item?.color
        }
        assertEquals(Color(0x00, 0x00, 0xFF), colorOf("val"))
        assertEquals(Color(0xA3, 0x15, 0x15), colorOf("\"hi\""))
        assertEquals(Color(0x00, 0x80, 0x00), colorOf("// note"))
        // The block comment carries on into the next line, and the code after it is code again.
        assertEquals(Color(0x00, 0x80, 0x00), colorOf("b */"))
        assertEquals(Color(0x00, 0x00, 0xFF), colorOf("fun"))
    }
}
