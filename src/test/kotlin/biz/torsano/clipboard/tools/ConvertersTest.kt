/*
 * Exercises the convert function for several ToolType values. Text sent through an encoder and
 * then its matching decoder must come back unchanged, and hex output is normalised before it is
 * compared. Bad input must call the error callback and yield an empty string.
 */
package biz.torsano.clipboard.tools

import biz.torsano.clipboard.ui.components.ToolType
import biz.torsano.clipboard.ui.components.convert
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class ConvertersTest {
    /**
     * Calls convert and fails the test if the callback reported anything, so callers only ever get
     * output from a conversion that succeeded.
     */
    private fun run(tool: ToolType, input: String): String {
        var error: String? = null
        val out = convert(tool, input) { error = it }
        assertNull(error, "unexpected error for $tool")
        return out
    }

    @Test
    fun `text conversions round trip`() {
        // The umlauts, the comma and the ampersand check that non-ASCII text and characters
        // needing escapes survive the Base64 and URL round trips.
        val text = "Grüße, world & friends"
        assertEquals(text, run(ToolType.BASE64_DECODE, run(ToolType.BASE64_ENCODE, text)))
        assertEquals(text, run(ToolType.URL_DECODE, run(ToolType.URL_ENCODE, text)))
        // Uppercasing and removing spaces lets the converter give hex in either case, spaced or
        // packed.
        assertEquals("48656C6C6F", run(ToolType.ASCII_TO_HEX, "Hello").uppercase().replace(" ", ""))
        assertEquals("Hello", run(ToolType.HEX_TO_ASCII, "48 65 6C 6C 6F"))
        val yaml = run(ToolType.JSON_TO_YAML, """{"name":"clip","count":2}""")
        // Only substrings are checked, so the converter is free to choose key order and
        // indentation in the YAML and the JSON.
        assertEquals(true, yaml.contains("name: ") && yaml.contains("count: 2"), yaml)
        val json = run(ToolType.YAML_TO_JSON, yaml)
        assertEquals(true, json.contains("\"count\": 2") && json.contains("\"name\""), json)
    }

    @Test
    fun `invalid input reports an error and gives no output`() {
        var error: String? = null
        // Three hex digits do not make whole bytes; the result must be empty and the callback must
        // be called.
        assertEquals("", convert(ToolType.HEX_TO_ASCII, "ABC") { error = it })
        assertNotNull(error)
        // The reset keeps the second assertion from passing on the message left by the first call.
        error = null
        assertEquals("", convert(ToolType.JSON_TO_YAML, "{not json") { error = it })
        assertNotNull(error)
    }
}
