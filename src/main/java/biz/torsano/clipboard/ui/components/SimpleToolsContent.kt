/*
 * Builds Compose panels for four item tools, plus the plain functions they call. Each panel takes
 * the selected clipboard item, which may be null, and seeds its input from that item. Any value
 * the user copies goes to the onCopy callback. The time, image and certificate panels call
 * functions that throw on bad input. They wrap those calls in runCatching, so a failure becomes
 * red error text instead of an exception during composition. The colour panel instead relies on
 * parseColor returning null. ValueRow is the shared label, value and Copy row, and ToolTitle is
 * the shared heading.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.util.TextUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECKey
import java.security.interfaces.RSAKey
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import javax.imageio.ImageIO

/*
 * Contents for the tools the menu offers without a content of their own: Color Picker, Unix Time
 * Converter, Image to ASCII and Certificate Analyzer. Each works on the selected item.
 */

@Composable
private fun ToolTitle(text: String) {
    Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
}

/** A label, its value and a copy button. */
@Composable
private fun ValueRow(label: String, value: String, onCopy: (String) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The fixed label width makes the values of consecutive rows start at the same horizontal
        // position.
        Text(label, modifier = Modifier.width(140.dp), fontWeight = FontWeight.Bold)
        Text(value, modifier = Modifier.weight(1f), fontFamily = FontFamily.Monospace)
        // The exact displayed string is handed to onCopy, with no reformatting.
        TextButton(onClick = { onCopy(value) }) { Text("Copy") }
    }
}

/**
 * The text field is the single source of truth for the colour. parseColor runs again on every
 * recomposition, and the sliders write a new string back into text instead of keeping their own
 * state.
 */
@Composable
fun ColorPickerContent(item: ClipboardItem?, onCopy: (String) -> Unit) {
    // remember has no key here, so this seed is used only on first composition. Selecting another
    // item while this panel stays composed does not replace the typed text.
    val seed = item?.plainText?.trim()?.takeIf { TextUtils.isColor(it) } ?: "#1F93C3"
    var text by remember { mutableStateOf(seed) }
    // A null result means the text did not parse. The swatch then falls back to transparent, and
    // the sliders and readings are replaced by the error line.
    val color = parseColor(text)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ToolTitle("Color Picker")
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("Color (#RRGGBB, rgb(), rgba())") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Box(
            Modifier.size(96.dp).background(color ?: Color.Transparent)
                .border(1.dp, MaterialTheme.colorScheme.outline)
        )
        if (color == null) {
            Text("Not a colour", color = MaterialTheme.colorScheme.error)
        } else {
            // Sliders move one channel at a time and write the colour back as #RRGGBB.
            val channels = listOf("Red" to color.red, "Green" to color.green, "Blue" to color.blue)
            // Compose Color channels are floats in 0..1, which matches the Slider's default value
            // range, so values pass through unscaled.
            channels.forEachIndexed { index, (name, value) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, modifier = Modifier.width(60.dp))
                    // Each change rebuilds all three channels with only the moved one replaced.
                    // For example, red 1.0, green moved to 0.5 and blue 0.0 give 255, 127, 0,
                    // which formats as #FF7F00, because toInt truncates. The output has no alpha
                    // pair, so any alpha in the typed colour is gone after a slider move.
                    Slider(
                        value = value,
                        onValueChange = { v ->
                            val rgb = channels.map { it.second }.toMutableList().also { it[index] = v }
                            text = "#%02X%02X%02X".format(
                                (rgb[0] * 255).toInt(), (rgb[1] * 255).toInt(), (rgb[2] * 255).toInt()
                            )
                        },
                        modifier = Modifier.weight(1f)
                    )
                    // Shows the channel on the 0..255 scale with the same truncation the hex
                    // output uses.
                    Text("${(value * 255).toInt()}", modifier = Modifier.width(40.dp))
                }
            }
            // Values starting with # are labelled Hex. Others use the uppercased text before the
            // first parenthesis, so a value like rgb(10, 20, 30) gets the label RGB.
            describeColor(color).forEach { value ->
                val label = if (value.startsWith("#")) "Hex" else value.substringBefore('(').uppercase()
                ValueRow(label, value, onCopy)
            }
        }
    }
}

/** The readings of a Unix time or a date: seconds, milliseconds, UTC and local time. */
fun convertUnixTime(input: String, zone: ZoneId = ZoneId.systemDefault()): List<Pair<String, String>> {
    // Input that is only an optional minus and digits is read as an epoch number. Anything else
    // goes through three date parsers in turn.
    val trimmed = input.trim()
    // Instant.parse is tried first, for an ISO instant ending in Z. Next comes
    // ZonedDateTime.parse, for an ISO date-time with offset or zone. Last, a local date-time is
    // read in zone, with a space allowed in place of T. Only when all three fail is the
    // IllegalArgumentException thrown.
    val instant = when {
        trimmed.matches(Regex("-?\\d+")) -> {
            // toLong throws NumberFormatException for a digit run outside the Long range. By the
            // threshold below, 1700000000 is read as seconds and 1700000000000 as milliseconds.
            val number = trimmed.toLong()
            // Thirteen digits and more are read as milliseconds.
            if (kotlin.math.abs(number) >= 100_000_000_000L) Instant.ofEpochMilli(number) else Instant.ofEpochSecond(number)
        }
        else -> runCatching { Instant.parse(trimmed) }
            .recoverCatching { ZonedDateTime.parse(trimmed).toInstant() }
            .recoverCatching { LocalDateTime.parse(trimmed.replace(' ', 'T')).atZone(zone).toInstant() }
            .getOrElse { throw IllegalArgumentException("Not a Unix time or ISO date: $trimmed") }
    }
    // The four rows are always in this order. The UTC row is the ISO form with a Z suffix, and the
    // Local row includes the zone id of zone.
    return listOf(
        "Unix seconds" to instant.epochSecond.toString(),
        "Unix millis" to instant.toEpochMilli().toString(),
        "UTC" to instant.atOffset(ZoneOffset.UTC).toString(),
        "Local" to ZonedDateTime.ofInstant(instant, zone).toString(),
    )
}

/**
 * The input is seeded once from the item's trimmed text. When there is no item or the text is
 * blank, it starts as the current epoch seconds instead.
 */
@Composable
fun UnixTimeConverterContent(item: ClipboardItem?, onCopy: (String) -> Unit) {
    var text by remember {
        mutableStateOf(item?.plainText?.trim()?.takeIf { it.isNotEmpty() } ?: Instant.now().epochSecond.toString())
    }
    // Conversion runs again on every recomposition. Any exception, including a
    // NumberFormatException from an oversized number, ends up as the error text shown below.
    val result = runCatching { convertUnixTime(text) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ToolTitle("Unix Time Converter")
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("Unix time (s or ms) or ISO date") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Replaces whatever was typed with the current epoch seconds.
        Button(onClick = { text = Instant.now().epochSecond.toString() }) { Text("Now") }
        result.onSuccess { rows -> rows.forEach { (label, value) -> ValueRow(label, value, onCopy) } }
        result.onFailure { Text(it.message ?: "Invalid input", color = MaterialTheme.colorScheme.error) }
    }
}

/** The image bytes of an image item or of the first image file of a files item. */
private fun imageBytesOf(item: ClipboardItem?): ByteArray? {
    // A file path wins when ImageIO has a reader for its lowercased extension. A path without a
    // dot is tested using its whole text as the suffix.
    if (item == null) return null
    // readBytes throws when the file is missing or unreadable. The panel's runCatching turns that
    // into the no-image message.
    item.filePaths?.firstOrNull { path -> ImageIO.getImageReadersBySuffix(path.substringAfterLast('.').lowercase()).hasNext() }
        ?.let { return File(it).readBytes() }
    // Otherwise the first clipboard payload that ImageIO can fully decode is used, and the
    // thumbnail is the last fallback. Each candidate payload is decoded just to test it.
    return item.formatData.data.values.firstOrNull { bytes ->
        runCatching { ImageIO.read(ByteArrayInputStream(bytes)) != null }.getOrDefault(false)
    } ?: item.thumbnail
}

/** Renders an image as ASCII art [columns] characters wide; dark pixels take dense characters. */
fun imageToAscii(imageBytes: ByteArray, columns: Int = 80): String {
    // ImageIO.read returns null when no registered reader recognises the bytes.
    val image = ImageIO.read(ByteArrayInputStream(imageBytes)) ?: throw IllegalArgumentException("Not a readable image")
    // The ramp runs from densest to emptiest: index 0 is used for black, index 9 (a space) for
    // white.
    val ramp = "@%#*+=-:. "
    // The width is capped at the image width, so a narrow image is never upscaled.
    val width = minOf(columns, image.width).coerceAtLeast(1)
    // Characters are about twice as tall as wide, so rows are halved.
    val height = (image.height.toDouble() * width / image.width / 2).toInt().coerceAtLeast(1)
    val sb = StringBuilder()
    for (row in 0 until height) {
        for (col in 0 until width) {
            // Nearest-pixel sampling: col < width keeps the x coordinate below image.width. For
            // example, column 79 of 80 on a 400-wide image reads pixel 395.
            val argb = image.getRGB(col * image.width / width, row * image.height / height)
            // getRGB returns packed ARGB. ushr keeps alpha unsigned before masking.
            val alpha = (argb ushr 24) and 0xFF
            val r = (argb shr 16) and 0xFF
            val g = (argb shr 8) and 0xFF
            val b = argb and 0xFF
            // Transparent pixels count as white.
            val lum = if (alpha < 128) 255.0 else 0.299 * r + 0.587 * g + 0.114 * b
            // Luminance maps to index lum / 256 × 10. So 0 gives '@', 128 gives '=' and 255 gives
            // 9.96, truncated to 9, the space.
            sb.append(ramp[(lum / 256 * ramp.length).toInt().coerceIn(0, ramp.length - 1)])
        }
        // Every row ends in a newline, including the last.
        sb.append('\n')
    }
    return sb.toString()
}

@Composable
fun ImageToAsciiContent(item: ClipboardItem?, onCopy: (String) -> Unit) {
    // The slider stores a float in 20..200; only its integer part is used as the width.
    var columns by remember { mutableStateOf(80f) }
    // Bytes are looked up once per item. A read failure becomes null, so it shows the same message
    // as an item without an image.
    val bytes = remember(item) { runCatching { imageBytesOf(item) }.getOrNull() }
    // The rendering is redone only when the bytes or the integer width change. null means there
    // are no bytes, and a failed Result means the bytes could not be decoded.
    val art = remember(bytes, columns.toInt()) { bytes?.let { runCatching { imageToAscii(it, columns.toInt()) } } }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ToolTitle("Image to ASCII Art")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Width: ${columns.toInt()}", modifier = Modifier.width(100.dp))
            Slider(value = columns, onValueChange = { columns = it }, valueRange = 20f..200f, modifier = Modifier.weight(1f))
            // Copy is enabled only when a rendering succeeded, and it copies the whole multi-line
            // text.
            Button(onClick = { art?.getOrNull()?.let(onCopy) }, enabled = art?.isSuccess == true) { Text("Copy") }
        }
        when {
            art == null -> Text("No image in the selected item", color = MaterialTheme.colorScheme.error)
            art.isFailure -> Text(art.exceptionOrNull()?.message ?: "Failed", color = MaterialTheme.colorScheme.error)
            else -> Text(
                art.getOrThrow(),
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState()),
                fontFamily = FontFamily.Monospace,
                fontSize = 8.sp,
                lineHeight = 8.sp
            )
        }
    }
}

/** The fields of each X.509 certificate in [bytes] (PEM or DER, one or many). */
fun analyzeCertificates(bytes: ByteArray): List<List<Pair<String, String>>> {
    // generateCertificates accepts DER or PEM input, including several concatenated PEM blocks.
    // Malformed input throws a CertificateException.
    val certs = CertificateFactory.getInstance("X.509").generateCertificates(ByteArrayInputStream(bytes))
    if (certs.isEmpty()) throw IllegalArgumentException("No certificate found")
    return certs.filterIsInstance<X509Certificate>().map { cert ->
        val key = cert.publicKey
        // RSA reports the modulus bit length and EC reports the curve's field size, for example
        // 256. Other key types show only the algorithm name.
        val keySize = when (key) {
            is RSAKey -> " ${key.modulus.bitLength()} bit"
            is ECKey -> " ${key.params.curve.field.fieldSize} bit"
            else -> ""
        }
        listOf(
            "Subject" to cert.subjectX500Principal.name,
            "Issuer" to cert.issuerX500Principal.name,
            "Serial" to cert.serialNumber.toString(16).uppercase(),
            "Valid from" to cert.notBefore.toInstant().toString(),
            "Valid until" to cert.notAfter.toInstant().toString(),
            "Expired" to (cert.notAfter.toInstant() < Instant.now()).toString(),
            "Signature" to cert.sigAlgName,
            "Public key" to key.algorithm + keySize,
            "SHA-256" to MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString(":") { "%02X".format(it) },
        )
    }
}

@Composable
fun CertificateAnalyzerContent(item: ClipboardItem?, onCopy: (String) -> Unit) {
    // Each certificate file of the item, or the item's own text when it holds a PEM certificate.
    val sources = remember(item) {
        // An item with files gets one section per path. A file read error is captured in that
        // path's Result like a parse error.
        val files = item?.filePaths.orEmpty()
        // Without files, the item's text is analysed as UTF-8 bytes under the label Text. A null
        // item gives empty bytes, which end in a failure.
        if (files.isNotEmpty()) files.map { it to runCatching { analyzeCertificates(File(it).readBytes()) } }
        else listOf("Text" to runCatching { analyzeCertificates((item?.plainText ?: "").toByteArray()) })
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        ToolTitle("Certificate Analyzer")
        // Each source shows a bold header, then either every certificate's rows run together
        // without a separator, or one error line.
        sources.forEach { (name, result) ->
            Text(name, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            result.onSuccess { certs -> certs.forEach { fields ->
                fields.forEach { (label, value) -> ValueRow(label, value, onCopy) }
            } }
            result.onFailure { Text("Not a readable certificate: ${it.message}", color = MaterialTheme.colorScheme.error) }
        }
    }
}
