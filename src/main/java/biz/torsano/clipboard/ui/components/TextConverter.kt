/*
 * Converts text between Base64, URL encoding, JSON and YAML, and hex byte listings, and lays out
 * the screen that drives these conversions. convert picks a branch by ToolType and calls the JDK
 * encoders or the private helpers below. A helper that meets bad input throws, and convert turns
 * that into an onError call and an empty result. JSON becomes YAML by parsing with
 * kotlinx.serialization and rendering the tree recursively. YAML becomes JSON through a small
 * line-based parser that reads nesting from leading spaces, builds a JsonElement tree and
 * pretty-prints it. TextConverterContent keeps no state: the caller owns the input, output and
 * error values and receives edits and clicks through callbacks.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Converts input text using the specified tool type
 * Returns converted text, or an empty string after passing the error message to onError
 */
fun convert(toolType: ToolType, input: String, onError: (String) -> Unit): String {
    // The single catch covers every branch, so a failure in any encoder or helper becomes an
    // onError call; ToolType values not listed here return an empty string without an error.
    return try {
        when (toolType) {
            ToolType.BASE64_ENCODE -> {
                // Uses the standard alphabet with padding; for example "hi" is bytes 68 69 and
                // encodes to "aGk=".
                Base64.getEncoder().encodeToString(input.toByteArray(Charsets.UTF_8))
            }
            
            ToolType.BASE64_DECODE -> {
                // The basic decoder rejects any character outside the alphabet, including line
                // breaks, by throwing IllegalArgumentException; bytes that are not valid UTF-8
                // become replacement characters instead of failing.
                val decoded = Base64.getDecoder().decode(input)
                String(decoded, Charsets.UTF_8)
            }
            
            ToolType.URL_ENCODE -> {
                // Uses form encoding, so a space becomes "+" rather than "%20": "a b&c" becomes
                // "a+b%26c".
                URLEncoder.encode(input, "UTF-8")
            }
            
            ToolType.URL_DECODE -> {
                // Turns "+" back into a space and throws IllegalArgumentException on a malformed
                // percent escape.
                URLDecoder.decode(input, "UTF-8")
            }
            
            ToolType.JSON_TO_YAML -> {
                jsonToYaml(input)
            }
            
            ToolType.YAML_TO_JSON -> {
                yamlToJson(input)
            }
            
            ToolType.ASCII_TO_HEX -> {
                asciiToHex(input)
            }
            
            ToolType.HEX_TO_ASCII -> {
                hexToAscii(input)
            }
            
            else -> ""
        }
    } catch (e: Exception) {
        // Falls back to a fixed text because some exceptions carry a null message.
        onError(e.message ?: "Conversion failed")
        ""
    }
}

private fun jsonToYaml(json: String): String = try {
    val jsonObject = Json.Default.parseToJsonElement(json)
    renderYamlNode(jsonObject, 0)
} catch (e: Exception) {
    // Rethrows with a prefix so the message that convert passes to onError names the input format.
    throw Exception("Invalid JSON: ${e.message}")
}

/**
 * indent is the nesting depth, two spaces per level; scalars are rendered with depth 0 because
 * they follow "key: " on the same line. For example {"a":{"b":1}} renders as "a:" followed by "
 * b: 1".
 */
private fun renderYamlNode(node: JsonElement, indent: Int): String {
    val prefix = "  ".repeat(indent)
    return when (node) {
        is JsonObject -> {
            // Keys are written unquoted, and an empty object at the top level renders as "{}".
            if (node.isEmpty()) "{}" else node.entries.joinToString("\n") { (key, value) ->
                when (value) {
                    is JsonObject, is JsonArray -> {
                        if (value is JsonObject && value.isEmpty()) {
                            "$prefix$key: {}"
                        } else if (value is JsonArray && value.isEmpty()) {
                            "$prefix$key: []"
                        } else {
                            "$prefix$key:\n${renderYamlNode(value, indent + 1)}"
                        }
                    }
                    else -> "$prefix$key: ${renderYamlNode(value, 0)}"
                }
            }
        }
        is JsonArray -> {
            if (node.isEmpty()) "[]" else node.joinToString("\n") { item ->
                when (item) {
                    is JsonObject, is JsonArray -> {
                        // The container is rendered one level deeper, and trimStart then drops
                        // only its first line's indent so that line sits right after "- ". For
                        // example [{"x":1,"y":2}] becomes "- x: 1" followed by "  y: 2".
                        val nested = renderYamlNode(item, indent + 1)
                        "$prefix- ${nested.trimStart()}"
                    }
                    else -> "$prefix- ${renderYamlNode(item, 0)}"
                }
            }
        }
        is JsonPrimitive -> {
            // A string is quoted if it contains any of : # - [ ] { }, has leading or trailing
            // whitespace, or would read as a number or a boolean, so "42" becomes "\"42\"". Other
            // primitives are written from their content, which gives "null" for JSON null.
            if (node.isString) {
                val content = node.content
                val needsQuoting = content.any { it in ":#-[]{}" } || 
                    content.trim() != content || 
                    content.toDoubleOrNull() != null || 
                    content.toBooleanStrictOrNull() != null
                if (needsQuoting) "\"$content\"" else content
            } else {
                node.content
            }
        }
    }
}

/**
 * Parses into a JsonElement first, so the pretty-printed output reflects whatever types
 * parseScalar assigned.
 */
private fun yamlToJson(yaml: String): String = try {
    val node = parseYaml(yaml)
    val json = Json {
        prettyPrint = true
    }
    json.encodeToString(JsonElement.serializer(), node)
} catch (e: Exception) {
    throw Exception("Invalid YAML or unsupported format: ${e.message}")
}

private fun parseYaml(yaml: String): JsonElement {
    // Drops blank lines and lines that are only a comment; a comment after a value on the same
    // line stays in that line.
    val lines = yaml.lines().filter { line ->
        line.trim().isNotEmpty() && !line.trim().startsWith("#")
    }

    return when {
        // The root is read as a sequence whenever any line at any depth begins with "-", and
        // parseYamlSequence skips lines that do not begin with "-".
        lines.any { it.trim().startsWith("-") } -> parseYamlSequence(lines)
        else -> parseYamlMap(lines, 0).first
    }
}

/**
 * "- value" yields one scalar item; "- key: v" also yields a scalar, the string "key: v". A bare
 * "-" reads the following block, which must be indented at least two spaces past the dash.
 */
private fun parseYamlSequence(lines: List<String>): JsonArray {
    val items = mutableListOf<JsonElement>()
    var i = 0
    while (i < lines.size) {
        val trimmed = lines[i].trim()
        if (trimmed.startsWith("-")) {
            val content = trimmed.substring(1).trim()
            if (content.isEmpty()) {
                // nextIndex is the first line outside the block, so the loop resumes there without
                // its own increment.
                val (value, nextIndex) = parseYamlBlock(lines, i + 1, indentOf(lines[i]) + 2)
                items.add(value)
                i = nextIndex
                continue
            } else {
                items.add(parseScalar(content))
            }
        }
        i++
    }
    return JsonArray(items)
}

/**
 * Keys are read only at the indent of the first line. Deeper lines and lines without ":" are
 * skipped, and the returned index is where reading stopped.
 */
private fun parseYamlMap(lines: List<String>, startIndex: Int): Pair<JsonObject, Int> {
    val map = mutableMapOf<String, JsonElement>()
    var i = startIndex
    val baseIndent = if (i < lines.size) indentOf(lines[i]) else 0

    while (i < lines.size) {
        val line = lines[i]
        val currentIndent = indentOf(line)
        // Stops at the first line that is less indented than the keys, leaving that line for the
        // caller.
        if (currentIndent < baseIndent && line.trim().isNotEmpty()) break
        if (currentIndent != baseIndent || !line.contains(":")) {
            i++
            continue
        }

        // With limit 2 a value may itself contain colons: "time: 10:30" gives key "time" and value
        // "10:30".
        val parts = line.split(":", limit = 2)
        val key = parts[0].trim()
        val valuePart = parts.getOrNull(1)?.trim().orEmpty()

        if (valuePart.isEmpty()) {
            // A key with nothing after the colon takes the following block indented at least two
            // spaces past the key; for example "a:" then "  b: 1" gives {"a":{"b":1}}.
            val (value, nextIndex) = parseYamlBlock(lines, i + 1, baseIndent + 2)
            map[key] = value
            i = nextIndex
        } else {
            when (valuePart) {
                "{}" -> map[key] = JsonObject(emptyMap())
                "[]" -> map[key] = JsonArray(emptyList())
                else -> map[key] = parseScalar(valuePart)
            }
            i++
        }
    }

    return JsonObject(map) to i
}

/**
 * Collects lines until the first non-blank line below minIndent and returns the parsed block with
 * the index of that line.
 */
private fun parseYamlBlock(lines: List<String>, startIndex: Int, minIndent: Int): Pair<JsonElement, Int> {
    if (startIndex >= lines.size) {
        // A valueless key on the last line becomes an empty string.
        return JsonPrimitive("") to startIndex
    }

    val collected = mutableListOf<String>()
    var i = startIndex
    while (i < lines.size) {
        val line = lines[i]
        val indent = indentOf(line)
        if (indent < minIndent && line.trim().isNotEmpty()) {
            break
        }
        if (indent >= minIndent || line.trim().isEmpty()) {
            collected.add(line)
        }
        i++
    }

    // Checks run in order: any "-" line makes a sequence, otherwise any colon makes a map, and
    // otherwise the lines are folded with spaces. For example "a:" followed by "  hello" and "
    // world" gives "hello world".
    return when {
        collected.any { it.trim().startsWith("-") } -> parseYamlSequence(collected) to i
        collected.any { it.contains(":") } -> parseYamlMap(collected, 0).first to i
        else -> parseScalar(collected.joinToString(" ") { it.trim() }) to i
    }
}

/**
 * Quotes are stripped without processing escapes. true, false and null match in any letter case,
 * and null becomes an empty string. Int is tried before Double, so "7" gives 7 and "7.5" gives
 * 7.5, while "3000000000" overflows Int and becomes 3.0E9.
 */
private fun parseScalar(raw: String): JsonPrimitive {
    val value = raw.trim()
    return when {
        value.startsWith("\"") && value.endsWith("\"") -> JsonPrimitive(value.substring(1, value.length - 1))
        value.startsWith("'") && value.endsWith("'") -> JsonPrimitive(value.substring(1, value.length - 1))
        value.equals("true", ignoreCase = true) -> JsonPrimitive(true)
        value.equals("false", ignoreCase = true) -> JsonPrimitive(false)
        value.equals("null", ignoreCase = true) -> JsonPrimitive("")
        value.toIntOrNull() != null -> JsonPrimitive(value.toInt())
        value.toDoubleOrNull() != null -> JsonPrimitive(value.toDouble())
        else -> JsonPrimitive(value)
    }
}

/**
 * Counts only leading spaces, so a tab-indented line has indent 0.
 */
private fun indentOf(line: String): Int {
    var count = 0
    while (count < line.length && line[count] == ' ') {
        count++
    }
    return count
}

/**
 * Works on UTF-8 bytes, so a non-ASCII character gives several pairs: "é" becomes "C3 A9". A
 * negative Byte is formatted unsigned.
 */
private fun asciiToHex(input: String): String {
    return input.toByteArray(Charsets.UTF_8)
        .joinToString(" ") { "%02X".format(it) }
}

private fun hexToAscii(hex: String): String {
    try {
        // Space, hyphen and colon separators are removed first, so "48-69" and "48:69" both decode
        // to "Hi".
        val cleanHex = hex.replace(" ", "").replace("-", "").replace(":", "")
        // Odd lengths are rejected before any digit is parsed, because the loop below takes two
        // characters at a time.
        if (cleanHex.length % 2 != 0) {
            throw Exception("Hex string must have even number of characters")
        }
        
        val bytes = mutableListOf<Byte>()
        for (i in cleanHex.indices step 2) {
            val hexByte = cleanHex.substring(i, i + 2)
            // toByte keeps the low eight bits, so "FF" becomes -1. A non-hex digit throws
            // NumberFormatException, which is caught below.
            bytes.add(hexByte.toInt(16).toByte())
        }
        
        // Byte sequences that are not valid UTF-8 become replacement characters.
        return String(bytes.toByteArray(), Charsets.UTF_8)
    } catch (e: NumberFormatException) {
        throw Exception("Invalid hex characters found")
    }
}

/**
 * Edits go out through onInputChange and the button calls onConvert. The output field only changes
 * when the caller passes a new convertedText.
 */
@Composable
fun TextConverterContent(
    toolType: ToolType,
    inputText: String,
    convertedText: String,
    error: String?,
    onInputChange: (String) -> Unit,
    onConvert: () -> Unit
) {
    // Scrolling keeps both fixed-height fields and the error card reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            text = "Input",
            modifier = Modifier.padding(bottom = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        
        // The height is fixed and the line count is unlimited, so long input scrolls inside the
        // field.
        TextField(
            value = inputText,
            onValueChange = onInputChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            placeholder = {
                Text("Enter text to convert")
            },
            maxLines = Int.MAX_VALUE
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        
        Button(
            onClick = onConvert,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        ) {
            Text("Convert")
        }
        
        // The spacer and card exist only while error is non-null, so passing null removes them.
        error?.let {
            Spacer(modifier = Modifier.height(8.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer
                )
            ) {
                Text(
                    text = it,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer
                )
            }
        }
        
        Spacer(modifier = Modifier.height(16.dp))
        
        Text(
            text = "Output",
            modifier = Modifier.padding(bottom = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        
        // The empty onValueChange together with readOnly means the user cannot change the output.
        TextField(
            value = convertedText,
            onValueChange = { },
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            readOnly = true,
            placeholder = {
                Text("Converted text will appear here")
            },
            maxLines = Int.MAX_VALUE
        )
    }
}
