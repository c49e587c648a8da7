/*
 * Turns clipboard item data into display strings and colors: color components become CSS-style HSL
 * text, timestamps and second counts become short human-readable spans, decoded JWT payload JSON
 * and PEM text become at most a few label/value pairs, and content types and file extensions map
 * to badge colors, labels and icon glyphs. The helpers share no state and can be called in any
 * order. Only the relative-time and date formatting read the system clock or the default time
 * zone.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.ui.graphics.Color
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import biz.torsano.clipboard.icons.iconFont
import java.net.URL
import kotlinx.serialization.json.JsonBuilder

// ==================== Helpers ====================

internal fun hslColorString(r: Int, g: Int, b: Int, a: Float): String {
    // Channels are scaled to 0..1 so the standard RGB-to-HSL formulas apply; e.g. (255, 0, 0)
    // gives max 1, min 0, delta 1 and lightness 0.5.
    val rf = r / 255.0
    val gf = g / 255.0
    val bf = b / 255.0
    val maxC = maxOf(rf, gf, bf)
    val minC = minOf(rf, gf, bf)
    val delta = maxC - minC
    val l = (maxC + minC) / 2.0
    var h = 0.0
    var s = 0.0
    // A zero delta means a gray, where hue and saturation stay 0 to avoid dividing by zero.
    if (delta != 0.0) {
        // Saturation uses a different divisor above half lightness; for pure red l is 0.5, so s =
        // 1 / (2 - 1) = 1.
        s = if (l < 0.5) delta / (maxC + minC) else delta / (2.0 - maxC - minC)
        h = when {
            // Adding 6 when green is below blue wraps a negative hue into range; (255, 0, 128)
            // gives (-0.502 + 6) / 6 ≈ 0.916, or 329 degrees.
            maxC == rf -> ((gf - bf) / delta + (if (gf < bf) 6 else 0)) / 6.0
            maxC == gf -> ((bf - rf) / delta + 2) / 6.0
            else -> ((rf - gf) / delta + 4) / 6.0
        }
    }
    // toInt truncates rather than rounds, so 329.9 degrees prints as 329.
    val hDeg = (h * 360).toInt()
    val sPct = (s * 100).toInt()
    val lPct = (l * 100).toInt()
    // Alpha appears only when below 1, so an opaque color gives the shorter form, e.g. "hsl(0,
    // 100%, 50%)".
    return if (a < 1f) "hsla($hDeg, $sPct%, $lPct%, ${String.format(Locale.ROOT, "%.2f", a)})" else "hsl($hDeg, $sPct%, $lPct%)"
}

private fun timeAgo(dateTime: ZonedDateTime): String {
    val now = ZonedDateTime.now()
    // A positive duration means the time lies before now; the absolute value drives the unit
    // choice and isPast only picks the wording.
    val duration = Duration.between(dateTime, now)
    val absDuration = duration.abs()
    val isPast = duration.seconds > 0

    // Buckets are checked largest first with strict comparisons, so exactly 30 days still reads
    // "30 days ago" while 45 days reads "1 months ago".
    return when {
        absDuration.toDays() > 365 -> {
            val years = absDuration.toDays() / 365
            if (isPast) "$years years ago" else "in $years years"
        }
        absDuration.toDays() > 30 -> {
            // Months are approximated as 30 days and years as 365, so results are rough.
            val months = absDuration.toDays() / 30
            if (isPast) "$months months ago" else "in $months months"
        }
        absDuration.toDays() > 0 -> {
            val days = absDuration.toDays()
            if (isPast) "$days days ago" else "in $days days"
        }
        absDuration.toHours() > 0 -> {
            val hours = absDuration.toHours()
            if (isPast) "$hours hours ago" else "in $hours hours"
        }
        absDuration.toMinutes() > 0 -> {
            val minutes = absDuration.toMinutes()
            if (isPast) "$minutes minutes ago" else "in $minutes minutes"
        }
        else -> if (isPast) "just now" else "right now"
    }
}

/**
 * Splits seconds into day, hour, minute and second parts and drops zero parts; 3661 gives "1h 1m
 * 1s" and 86400 gives "1d".
 */
private fun formatDuration(seconds: Long): String {
    val days = seconds / 86400
    val hours = (seconds % 86400) / 3600
    val minutes = (seconds % 3600) / 60
    val secs = seconds % 60

    val parts = mutableListOf<String>()
    if (days > 0) parts.add("${days}d")
    if (hours > 0) parts.add("${hours}h")
    if (minutes > 0) parts.add("${minutes}m")
    // Seconds are forced in when nothing else was added, so 0 yields "0s" instead of an empty
    // string.
    if (secs > 0 || parts.isEmpty()) parts.add("${secs}s")
    return parts.joinToString(" ")
}

/**
 * Expects the already-decoded payload JSON, not the dotted token, and returns an empty list for
 * null, non-object or unparsable input.
 */
private fun parseJwtClaims(value: String?): List<Pair<String, String>> {
    if (value == null) return emptyList()
    return try {
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
        val parsed = json.parseToJsonElement(value)
        if (parsed !is JsonObject) return emptyList()
        val result = mutableListOf<Pair<String, String>>()
        parsed["sub"]?.let { result.add("Subject" to it.toString().removeSurrounding("\"").take(30)) }
        parsed["iss"]?.let { result.add("Issuer" to it.toString().removeSurrounding("\"").take(30)) }
        parsed["aud"]?.let { result.add("Audience" to it.toString().removeSurrounding("\"").take(30)) }
        parsed["exp"]?.let {
            // Only bare numeric values parse here; a quoted or fractional exp fails toLongOrNull
            // and the claim is skipped.
            val expVal = it.toString().toLongOrNull() ?: return@let
            val expStr = try {
                ZonedDateTime.ofInstant(Instant.ofEpochSecond(expVal), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("MMM dd, yyyy"))
            } catch (e: Exception) { expVal.toString() }
            result.add("Expires" to expStr)
        }
        parsed["iat"]?.let {
            val iatVal = it.toString().toLongOrNull() ?: return@let
            val iatStr = try {
                ZonedDateTime.ofInstant(Instant.ofEpochSecond(iatVal), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("MMM dd, yyyy"))
            } catch (e: Exception) { iatVal.toString() }
            result.add("Issued" to iatStr)
        }
        val standardClaims = setOf("sub", "iss", "aud", "exp", "iat", "nbf", "jti", "azp", "nonce", "auth_time", "at_hash", "c_hash", "acr", "amr", "sub_jwk")
        // Non-standard claims fill the remaining slots in the JSON object's iteration order until
        // six entries exist, with keys cut to 10 chars and values to 25.
        for ((key, element) in parsed) {
            if (key in standardClaims) continue
            if (result.size >= 6) break
            val strVal = element.toString().removeSurrounding("\"").take(25)
            result.add(key.take(10) to strVal)
        }
        result.take(6)
    } catch (e: Exception) {
        emptyList()
    }
}

private fun describeCertificate(value: String): List<Pair<String, String>> {
    val result = mutableListOf<Pair<String, String>>()
    try {
        val lines = value.lines()
        // Counts every BEGIN CERTIFICATE marker, so bundles report more than one cert.
        val certCount = lines.count { it.startsWith("-----BEGIN CERTIFICATE") }
        if (certCount > 0) {
            result.add("Count" to "$certCount cert${if (certCount > 1) "s" else ""}")
        }

        // Keeps only the base64 body lines of the first certificate, between its BEGIN and END
        // markers.
        val base64Lines = lines
            .dropWhile { !it.startsWith("-----BEGIN CERTIFICATE") }
            .takeWhile { !it.startsWith("-----END CERTIFICATE") }
            .drop(1)
            .filter { it.isNotBlank() && !it.startsWith("-----") }

        if (base64Lines.isNotEmpty()) {
            val decoded = base64Lines.joinToString("")
            // This is the character count of the joined base64 text, not the decoded byte length.
            val size = decoded.length
            result.add("Format" to "Base64 PEM")
            result.add("Size" to "$size chars")
        }

        // ECDSA is tested before DSA because "ECDSA" contains "DSA" and would otherwise be labeled
        // DSA.
        if (value.contains("RSA")) result.add("Key Type" to "RSA")
        else if (value.contains("ECDSA")) result.add("Key Type" to "ECDSA")
        else if (value.contains("DSA")) result.add("Key Type" to "DSA")
    } catch (e: Exception) {}
    // At most three entries are returned, so the key type is dropped when count, format and size
    // are all present.
    return result.take(3)
}

private fun typeColor(type: ContentType): Color {
    // The when covers every enum value as an expression, so adding a ContentType fails compilation
    // until a color is given here.
    return when (type) {
        ContentType.TEXT -> Color(0xFF4CAF50)
        ContentType.URL -> Color(0xFF3F51B5)
        ContentType.ISO_DATE -> Color(0xFF795548)
        ContentType.CERTIFICATE -> Color(0xFFFF6B6B)
        ContentType.PEM_KEY -> Color(0xFFFF8A80)
        ContentType.JWT_TOKEN -> Color(0xFFE91E63)
        ContentType.HTML -> Color(0xFFFF9800)
        ContentType.COLOR -> Color(0xFFFFC107)
        ContentType.IMAGE -> Color(0xFF2196F3)
        ContentType.SPREADSHEET -> Color(0xFF009688)
        ContentType.FILES -> Color(0xFF9C27B0)
        ContentType.RICH_TEXT -> Color(0xFF8BC34A)
        ContentType.UNKNOWN -> Color(0xFF607D8B)
        ContentType.NUMBER -> Color(0xFFFF5722)
    }
}

private fun typeLabel(type: ContentType): String {
    return when (type) {
        ContentType.TEXT -> "TXT"
        ContentType.URL -> "URL"
        ContentType.ISO_DATE -> "DAT"
        ContentType.CERTIFICATE -> "CRT"
        ContentType.PEM_KEY -> "KEY"
        ContentType.JWT_TOKEN -> "JWT"
        ContentType.HTML -> "HTM"
        ContentType.COLOR -> "COL"
        ContentType.IMAGE -> "IMG"
        ContentType.SPREADSHEET -> "XLS"
        ContentType.FILES -> "FIL"
        ContentType.RICH_TEXT -> "RTF"
        ContentType.UNKNOWN -> "???"
        ContentType.NUMBER -> "NUM"
    }
}

private fun fileIconGlyph(filePath: String): String {
    // Only the text after the last dot is compared, and a path with no dot yields an empty
    // extension that falls to the default glyph.
    val ext = filePath.lowercase().substringAfterLast('.', "")
    return when (ext) {
        "pdf" -> "\uf1c1"
        "doc", "docx" -> "\uf1c2"
        "xls", "xlsx" -> "\uf1c3"
        "ppt", "pptx" -> "\uf1c4"
        "zip", "rar", "7z", "tar", "gz", "bz2", "tgz", "tbz2", "xz", "tar.gz", "tar.bz2", "tar.xz" -> "\uf1c6"
        "mp3", "wav", "flac", "aac", "wma", "ogg" -> "\uf1c7"
        "mp4", "avi", "mov", "mkv", "flv", "webm", "wmv" -> "\uf1c8"
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "svg", "ico" -> "\uf1c5"
        "txt" -> "\uf15c"
        "rtf" -> "\uf15c"
        "json", "xml", "html", "htm", "css", "js", "kt", "java", "py", "cs", "cpp", "c", "ts", "yaml", "yml", "php" -> "\uf1c9"
        "exe", "msi", "app", "deb", "rpm", "dmg", "pkg" -> "\uf471"
        else -> "\uf15b"
    }
}

private fun invokeWithItem(callback: (ClipboardItem) -> Unit, item: ClipboardItem) {
    callback(item)
}


/*
 * Renders one clipboard history entry as a card: a 40dp header with the source app icon or an
 * initial and the app name, a 150dp body whose layout depends on the item's content type, and
 * overlay badges for pin state, type and creation time. ClipboardItemContent reads only the
 * ClipboardItem and a ScrollState supplied by the caller, and keeps no state of its own. Every
 * recomposition therefore re-parses the item's text as a date, number, URL, JWT, color or PEM
 * block. When parsing fails, the branch shows the raw text or an error notice. The two JsonBuilder
 * helpers at the end are independent of the card and set boolean options on a
 * kotlinx.serialization builder.
 */

/**
 * Builds the whole card inside a Box so the badges can be aligned to its corners. The ScrollState
 * comes from the caller, so whoever owns it decides whether headers on several cards share one
 * scroll offset or each keep their own. Nothing is remembered here. Every parsed value is derived
 * again from item.plainText on each recomposition, so parsing cost follows how often the item
 * recomposes.
 */
@Composable
internal fun ColumnScope.ClipboardItemContent(
    item: ClipboardItem,
    scrollState: ScrollState
) {
    // The outer Box lets the pin, type and time badges below be placed with align and zIndex. They
    // are declared after the Column, so they also draw on top of it.
    Box(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Source Information Header
            Box(
                modifier = Modifier
                    .height(40.dp)
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .fillMaxWidth()
            ) {
                // The header row scrolls horizontally with the caller's ScrollState, so a long app
                // name can be scrolled into view. The 6dp end padding keeps the last character off
                // the edge when the row is scrolled fully.
                Row(
                    modifier = Modifier
                        .padding(start = 0.dp, end = 6.dp)
                        .fillMaxWidth()
                        .horizontalScroll(scrollState),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The fixed 40dp square matches the header height, so the icon or its fallback
                    // letter fills the full height at the left edge.
                    Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                        if (item.sourceAppIcon != null) {
                            ByteArrayImage(item.sourceAppIcon, Modifier.fillMaxSize())
                        } else {
                            // Without an icon, the first character of the content type's
                            // displayName stands in. If displayName is empty, take(1) returns an
                            // empty string and the square stays blank instead of failing.
                            Text(
                                text = item.contentType.getLabel().take(1),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    // A null sourceApplication is shown as the literal word Unknown. The 8dp start
                    // padding separates the name from the 40dp icon square.
                    Text(
                        text = item.sourceApplication ?: "Unknown",
                        modifier = Modifier.padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }

            // Main Content Area
            Box(
                modifier = Modifier
                    .background(item.bgColor ?: MaterialTheme.colorScheme.background)
                    .fillMaxWidth()
            ) {
                // Every type branch below gives its content a fixed 150dp height, so cards keep
                // the same size whatever the content type. The 32dp bottom padding equals the pin
                // badge's 8dp inset plus its 24dp height, so the bottom-aligned badges sit in that
                // strip and not over the content.
                Box(
                    modifier = Modifier
                        .padding(start = 12.dp, end = 12.dp, bottom = 32.dp)
                        .fillMaxWidth()
                ) {
                    // Content based on type
                    when (item.contentType) {
                        // Images show only their stored thumbnail, clipped to 4dp rounded corners
                        // on a surfaceVariant backdrop. When there is no thumbnail, a centered No
                        // Thumbnail label appears instead.
                        ContentType.IMAGE -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(150.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(MaterialTheme.colorScheme.surfaceVariant),
                                contentAlignment = Alignment.Center
                            ) {
                                if (item.thumbnail != null) {
                                    ByteArrayImage(item.thumbnail, Modifier.fillMaxSize())
                                } else {
                                    Text(
                                        text = "No Thumbnail",
                                        modifier = Modifier.padding(8.dp),
                                        color = MaterialTheme.colorScheme.onSurface,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        }

                        // Rich text prefers a rendered thumbnail when one exists. Otherwise it
                        // falls back to displayText, capped at seven lines with an ellipsis.
                        ContentType.RICH_TEXT -> {
                            Box(modifier = Modifier.fillMaxWidth().height(150.dp)) {
                                if (item.thumbnail != null) {
                                    ByteArrayImage(item.thumbnail, Modifier.fillMaxSize())
                                } else {
                                    Text(
                                        text = item.displayText,
                                        modifier = Modifier.padding(vertical = 8.dp),
                                        color = Color.Black,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 7,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        }

                        // Color items try to turn plainText into a Color. A successful parse fills
                        // the swatch and drives the list of textual formats. A null result keeps
                        // the neutral surfaceVariant swatch and shows the raw text below it.
                        ContentType.COLOR -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(150.dp)
                                    .padding(8.dp)
                            ) {
                                // parseColor runs on every recomposition, and whether its result
                                // is null decides which of the two layouts below is used.
                                val colorValue = parseColor(item.plainText)
                                // The swatch has weight(1f), so it gets whatever is left of the
                                // 150dp box, minus 8dp padding on each side, after the text lines
                                // and 4dp gaps are placed. More format lines therefore make a
                                // shorter swatch.
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    // Color Swatch
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .weight(1f)
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(colorValue ?: MaterialTheme.colorScheme.surfaceVariant)
                                    )

                                    // Color Values Display
                                    if (colorValue != null) {
                                        // describeColor yields one string per format. Each string
                                        // is drawn as its own centered line, in the order
                                        // returned.
                                        val formats = describeColor(colorValue)
                                        Column(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalAlignment = Alignment.CenterHorizontally
                                        ) {
                                            formats.forEach { format ->
                                                Text(
                                                    text = format,
                                                    color = MaterialTheme.colorScheme.onSurface,
                                                    textAlign = TextAlign.Center,
                                                    style = MaterialTheme.typography.labelSmall
                                                )
                                            }
                                        }
                                    } else {
                                        Text(
                                            text = item.plainText,
                                            modifier = Modifier.fillMaxWidth(),
                                            color = MaterialTheme.colorScheme.onSurface,
                                            textAlign = TextAlign.Center,
                                            style = MaterialTheme.typography.labelMedium
                                        )
                                    }
                                }
                            }
                        }

                        // Shows one parsed timestamp four ways, centered in the 150dp box: the
                        // original text, a readable form, epoch seconds and a relative phrase.
                        ContentType.ISO_DATE -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(150.dp)
                                    .padding(8.dp)
                            ) {
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    val text = item.plainText
                                    // ZonedDateTime.parse needs an offset or zone in the text. A
                                    // date-time written without one throws, the exception is
                                    // swallowed, and the else branch shows the raw text.
                                    val iso = try { ZonedDateTime.parse(text) } catch (e: Exception) { null }
                                    if (iso != null) {
                                        // The original string is shown first, dimmed, so it can be
                                        // compared with the converted forms below.
                                        Text(
                                            text = "ISO: $text",
                                            modifier = Modifier.padding(bottom = 2.dp),
                                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                        // Formatting uses the zone parsed from the text, not the
                                        // device zone, so the readable time matches the clock
                                        // reading written in the string. MMM takes its month
                                        // abbreviation from the default locale.
                                        Text(
                                            text = iso.format(DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm:ss")),
                                            modifier = Modifier.padding(bottom = 2.dp),
                                            color = MaterialTheme.colorScheme.onSurface,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                        // toEpochSecond includes the parsed offset. Two strings
                                        // that name the same instant in different zones therefore
                                        // show the same Unix value, while their readable lines
                                        // differ.
                                        Text(
                                            text = "Unix: ${iso.toEpochSecond()}",
                                            modifier = Modifier.padding(bottom = 2.dp),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelMedium
                                        )
                                        // timeAgo receives the full ZonedDateTime, and it alone
                                        // decides the wording of this line.
                                        Text(
                                            text = timeAgo(iso),
                                            color = MaterialTheme.colorScheme.primary,
                                            style = MaterialTheme.typography.labelMedium
                                        )
                                    } else {
                                        Text(
                                            text = item.plainText,
                                            color = MaterialTheme.colorScheme.onSurface,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    }
                                }
                            }
                        }

                        // JWT Token (Text Based Logic)
                        ContentType.JWT_TOKEN -> {
                            // Renders a JWT as a header row, then the payload claims, then a
                            // character count. A string that is not exactly three dot-separated
                            // segments gets an error notice instead.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(150.dp)
                                    .padding(8.dp)
                            ) {
                                // A string with one dot gives two parts and one with an extra dot
                                // gives four, and both fall to the Invalid JWT Format notice.
                                // Empty segments still count, so a..b splits into three parts and
                                // passes this check.
                                val parts = item.plainText.split(".")
                                if (parts.size == 3) {
                                    Column(
                                        modifier = Modifier.fillMaxSize(),
                                        verticalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {
                                        Row(
                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Text(
                                                text = "\uf3ed",
                                                color = MaterialTheme.colorScheme.primary,
                                                fontFamily = iconFont,
                                                style = MaterialTheme.typography.bodyMedium
                                            )
                                            Text(
                                                text = "JWT Token",
                                                color = MaterialTheme.colorScheme.onSurface,
                                                style = MaterialTheme.typography.bodyLarge
                                            )
                                        }

                                        // Decode and show claims logic
                                        val claims = parseJwtClaims(decodeBase64Text(parts[1]))

                                        // Only the middle segment is decoded and parsed for
                                        // claims; the first and third segments are never read.
                                        // When no claims come back, a generic note replaces the
                                        // list, and the character count below is still shown.
                                        if (claims.isNotEmpty()) {
                                            Column(
                                                modifier = Modifier.fillMaxWidth(),
                                                verticalArrangement = Arrangement.spacedBy(2.dp)
                                            ) {
                                                // Each claim becomes one row. The key sits in a
                                                // fixed 60dp column so the values line up, and the
                                                // value fills the remaining width on a single
                                                // ellipsized line.
                                                claims.forEach { (key, value) ->
                                                    Row(
                                                        modifier = Modifier.fillMaxWidth(),
                                                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                                                    ) {
                                                        Text(
                                                            text = "$key:",
                                                            modifier = Modifier.width(60.dp),
                                                            color = MaterialTheme.colorScheme.primary,
                                                            style = MaterialTheme.typography.labelSmall
                                                        )
                                                        Text(
                                                            text = value,
                                                            modifier = Modifier.weight(1f),
                                                            color = MaterialTheme.colorScheme.onSurface,
                                                            overflow = TextOverflow.Ellipsis,
                                                            maxLines = 1,
                                                            style = MaterialTheme.typography.bodySmall
                                                        )
                                                    }
                                                }
                                            }
                                        } else {
                                            // Fallback to raw parts
                                            Text(
                                                text = "Token parts: Header + Payload + Signature",
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        }
                                        // The count adds only the three segment lengths, so the
                                        // two separating dots are left out. For example,
                                        // aaa.bbbb.cc reports 9 chars.
                                        Text(
                                            text = "${parts[0].length + parts[1].length + parts[2].length} chars",
                                            color = MaterialTheme.colorScheme.secondary,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                } else {
                                    // The error layout centers a warning glyph above the Invalid
                                    // JWT Format text, inside the same 150dp box.
                                    Column(
                                        modifier = Modifier.fillMaxSize(),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Text(
                                            text = "\uf071",
                                            color = MaterialTheme.colorScheme.error,
                                            fontFamily = iconFont,
                                            style = MaterialTheme.typography.headlineSmall
                                        )
                                        Text(
                                            text = "Invalid JWT Format",
                                            color = MaterialTheme.colorScheme.error,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    }
                                }
                            }
                        }

                        // Number (Unix Timestamp, Duration, Hex ...)
                        ContentType.NUMBER -> {
                            // The number branch reads plainText as a number and stacks readings
                            // under the original text: a timestamp and a duration when in range,
                            // then, for whole numbers only, binary, hex and a second timestamp
                            // line.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(150.dp)
                                    .padding(8.dp)
                            ) {
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    val num = item.plainText.toDoubleOrNull()
                                    if (num != null) {
                                        Text(
                                            text = item.plainText,
                                            modifier = Modifier.padding(bottom = 4.dp),
                                            color = MaterialTheme.colorScheme.onSurface,
                                            style = MaterialTheme.typography.headlineSmall
                                        )

                                        // toLong truncates toward zero, so 1.9 becomes 1 and -1.9
                                        // becomes -1. The range checks below use this truncated
                                        // value, so 90.5 still gets a Duration line for 90 seconds
                                        // but no binary or hex lines.
                                        val int = num.toLong()
                                        val nowSec = System.currentTimeMillis() / 1000

                                        // Show as Unix Timestamp if the value lies between 2000-01-01 and 2100-01-01
                                        if (int in 946684800L..4102444800L) {
                                            // The range check has inclusive bounds, so both
                                            // endpoints count as timestamps. The instant is
                                            // rendered in the device's default zone, unlike the
                                            // ISO branch, which keeps the parsed zone.
                                            Text(
                                                text = "Unix TS: " + ZonedDateTime.ofInstant(Instant.ofEpochSecond(int), ZoneId.systemDefault())
                                                    .format(DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm:ss")),
                                                modifier = Modifier.padding(bottom = 2.dp),
                                                color = MaterialTheme.colorScheme.primary,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                        }

                                        // Show as Duration (Seconds)
                                        if (int in 0L..31536000L) { // 0 to 1 Year
                                            // The limit 31536000 is 365 × 86400 seconds. The
                                            // timestamp range starts far above it, so no value
                                            // shows both a Unix TS line and a Duration line. For
                                            // example, 3600 falls in this range and is passed to
                                            // formatDuration as seconds.
                                            Text(
                                                text = "Duration: ${formatDuration(int)}",
                                                modifier = Modifier.padding(bottom = 2.dp),
                                                color = MaterialTheme.colorScheme.secondary,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                        }

                                        // Binary/Hex for whole numbers
                                        if (num == int.toDouble()) { // Is Integer
                                            // The whole-number test compares the double with its
                                            // truncated Long. For 3600 this gives binary
                                            // 111000010000 and hex E10. A negative value keeps a
                                            // leading minus sign from toString rather than a
                                            // two's-complement form.
                                            val bin = int.toString(2)
                                            val hex = int.toString(16).uppercase()
                                            Text(
                                                text = "Binary: $bin",
                                                modifier = Modifier.padding(bottom = 2.dp),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                overflow = TextOverflow.Ellipsis,
                                                maxLines = 1,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                            Text(
                                                text = "Hex: 0x$hex",
                                                modifier = Modifier.padding(bottom = 2.dp),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                            // This second timestamp line appears for every whole
                                            // number, even outside the range tested above. A small
                                            // value such as 3600 therefore renders a time shortly
                                            // after the Unix epoch, in the device's default zone.
                                            Text(
                                                text = "As Unix TS: " + try {
                                                    ZonedDateTime.ofInstant(Instant.ofEpochSecond(int), ZoneId.systemDefault())
                                                        .format(DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm:ss"))
                                                } catch (e: Exception) { int.toString() },
                                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                        }
                                    } else {
                                        Text(
                                            text = item.plainText,
                                            color = MaterialTheme.colorScheme.onSurface,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    }
                                }
                            }
                        }

                        // The URL branch breaks a link into an origin line, a line for path, query
                        // and fragment, and a scheme label.
                        ContentType.URL -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(150.dp)
                                    .padding(8.dp)
                            ) {
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = "\uf0c1",
                                            color = MaterialTheme.colorScheme.primary,
                                            fontFamily = iconFont,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                        Text(
                                            text = "Link",
                                            color = MaterialTheme.colorScheme.onSurface,
                                            style = MaterialTheme.typography.bodyLarge
                                        )
                                    }

                                    // java.net.URL throws for a string with no protocol or with
                                    // one the runtime has no handler for. Any exception makes
                                    // urlParts null, and the raw text is then shown on up to four
                                    // lines.
                                    val urlParts = try {
                                        val url = URL(item.plainText)
                                        val protocol = url.protocol
                                        val host = url.host
                                        // The port is shown only when it is written explicitly and
                                        // differs from the protocol default. An https link with
                                        // :443 shows no port, while one with :8080 shows :8080.
                                        // url.port is -1 when no port was written.
                                        val port = if (url.port != -1 && url.port != url.defaultPort) ":${url.port}" else ""
                                        // An empty path or a bare slash is dropped, so a host-only
                                        // link and one ending in a single slash display the same.
                                        val path = url.path.takeIf { it.isNotEmpty() && it != "/" } ?: ""
                                        // query and ref are null when absent and become empty
                                        // strings here, so the concatenation later never prints
                                        // null. When present, they get back the ? and # separators
                                        // that URL strips.
                                        val query = url.query?.let { "?$it" } ?: ""
                                        val fragment = url.ref?.let { "#$it" } ?: ""
                                        UrlInfo(host, path, protocol, port, query, fragment)
                                    } catch (e: Exception) {
                                        null
                                    }

                                    // The origin line joins protocol, :// and host, then the port
                                    // string, which is empty unless it was non-default.
                                    if (urlParts != null) {
                                        Text(
                                            text = urlParts.protocol + "://" + urlParts.host + urlParts.port,
                                            color = MaterialTheme.colorScheme.primary,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                        // Path, query and fragment are joined into one secondary
                                        // line, which is omitted when all three are empty. A link
                                        // with path /a and query x=1 shows /a?x=1.
                                        val rest = urlParts.path + urlParts.query + urlParts.fragment
                                        if (rest.isNotEmpty()) {
                                            Text(
                                                text = rest,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                overflow = TextOverflow.Ellipsis,
                                                maxLines = 2,
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        }
                                        // Known protocols get a readable label. Any other protocol
                                        // that URL accepted is shown uppercased.
                                        val scheme = when (urlParts.protocol) {
                                            "https" -> "Secure (HTTPS)"
                                            "http" -> "Insecure (HTTP)"
                                            "ftp" -> "File Transfer"
                                            "mailto" -> "Email Link"
                                            "file" -> "Local File"
                                            else -> urlParts.protocol.uppercase()
                                        }
                                        // The color repeats the protocol test: https uses
                                        // tertiary, plain http uses the error color at 70% alpha,
                                        // and everything else uses secondary.
                                        Text(
                                            text = scheme,
                                            style = MaterialTheme.typography.labelSmall,
                                            color = when (urlParts.protocol) {
                                                "https" -> MaterialTheme.colorScheme.tertiary
                                                "http" -> MaterialTheme.colorScheme.error.copy(alpha = 0.7f)
                                                else -> MaterialTheme.colorScheme.secondary
                                            }
                                        )
                                    } else {
                                        Text(
                                            text = item.plainText,
                                            color = MaterialTheme.colorScheme.onSurface,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 4,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    }
                                }
                            }
                        }

                        // Files List
                        ContentType.FILES -> {
                            // The files branch shows a header row, then up to four file names with
                            // glyphs, then a count of the files not shown.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(150.dp)
                                    .padding(8.dp)
                            ) {
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = "\uf07b",
                                            color = MaterialTheme.colorScheme.primary,
                                            fontFamily = iconFont,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                        Text(
                                            text = "Files",
                                            color = MaterialTheme.colorScheme.onSurface,
                                            style = MaterialTheme.typography.bodyLarge
                                        )
                                    }

                                    // Explicit filePaths are used whenever the list is non-null,
                                    // even if removing blanks leaves it empty. Only a null list
                                    // falls back to treating each non-blank line of plainText as a
                                    // path.
                                    val filePaths = item.filePaths?.filter { it.isNotBlank() }
                                        ?: item.plainText.lines().filter { it.isNotBlank() }
                                    // At most four rows are drawn. With six paths, four appear,
                                    // followed by +2 more files.
                                    val maxShown = 4
                                    filePaths.take(maxShown).forEach { path ->
                                        val fileName = path.split("/", "\\").lastOrNull() ?: path
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // fileIconGlyph picks the icon-font glyph from the
                                            // file name alone; the directories in the path play no
                                            // part.
                                            Text(
                                                text = fileIconGlyph(fileName),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                fontFamily = iconFont,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                            Text(
                                                text = fileName,
                                                modifier = Modifier.weight(1f),
                                                color = MaterialTheme.colorScheme.onSurface,
                                                overflow = TextOverflow.Ellipsis,
                                                maxLines = 1,
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        }
                                    }

                                    // This line appears only when the list is longer than
                                    // maxShown, and it shows the exact number left out. The 20dp
                                    // start inset lines it up under the file names.
                                    if (filePaths.size > maxShown) {
                                        Text(
                                            text = "+${filePaths.size - maxShown} more files",
                                            modifier = Modifier.padding(start = 20.dp),
                                            color = MaterialTheme.colorScheme.primary,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                            }
                        }

                        // Certificates and PEM keys share one layout. The contentType checks
                        // inside switch the glyph, the title and the certificate-only details.
                        ContentType.CERTIFICATE, ContentType.PEM_KEY -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(150.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
                                    .padding(12.dp)
                            ) {
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = if (item.contentType == ContentType.CERTIFICATE) "\uf0c3" else "\uf084",
                                            color = MaterialTheme.colorScheme.primary,
                                            fontFamily = iconFont,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                        Text(
                                            text = if (item.contentType == ContentType.CERTIFICATE) "Certificate" else "Private Key",
                                            color = MaterialTheme.colorScheme.onSurface,
                                            style = MaterialTheme.typography.bodyLarge
                                        )
                                    }

                                    // All PEM parsing is line-based. lines() splits on any line
                                    // break, and the marker checks use startsWith, so a marker
                                    // with leading spaces does not match.
                                    val lines = item.plainText.lines()
                                    val begin = lines.firstOrNull { it.startsWith("-----BEGIN") }
                                    val end = lines.firstOrNull { it.startsWith("-----END") }
                                    // The first BEGIN line gives the type once its prefix and
                                    // trailing dashes are stripped, so -----BEGIN RSA PRIVATE
                                    // KEY----- yields RSA PRIVATE KEY. With no BEGIN line,
                                    // certType is null and the Type row is skipped.
                                    val certType = begin?.let { it.removePrefix("-----BEGIN ").removeSuffix("-----").trim() }

                                    if (certType != null) {
                                        // Underscores become spaces and the whole string is
                                        // lowercased, then the first letter is capitalised. RSA
                                        // PRIVATE KEY therefore reads as Rsa private key.
                                        val readableType = certType.replace("_", " ").lowercase()
                                        Text(
                                            text = "Type: " + readableType.replaceFirstChar { it.uppercase() },
                                            color = MaterialTheme.colorScheme.secondary,
                                            style = MaterialTheme.typography.labelMedium
                                        )
                                    }

                                    // Certificate chain and details
                                    if (item.contentType == ContentType.CERTIFICATE) {
                                        // Counting every BEGIN CERTIFICATE line detects a chain. A
                                        // single certificate shows no chain line.
                                        val certCount = lines.count { it.startsWith("-----BEGIN CERTIFICATE") }
                                        if (certCount > 1) {
                                            Text(
                                                text = "Certificate Chain ($certCount certificates)",
                                                color = MaterialTheme.colorScheme.tertiary,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                        }
                                        // describeCertificate returns label and value pairs from
                                        // the full text. Blank values are skipped, so missing
                                        // fields leave no empty rows.
                                        describeCertificate(item.plainText).forEach { (label, value) ->
                                            if (value.isNotBlank()) {
                                                Text(
                                                    text = "$label: $value",
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                    overflow = TextOverflow.Ellipsis,
                                                    maxLines = 1,
                                                    style = MaterialTheme.typography.labelSmall
                                                )
                                            }
                                        }
                                    }

                                    // Preview of the first data line
                                    val dataLines = lines.filter { !it.startsWith("-----") && it.isNotBlank() }.take(2)
                                    // Only the first of the, at most two, data lines is previewed.
                                    // It is cut to 40 characters, with ... appended when longer,
                                    // so a 64-character base64 line shows its first 40 characters
                                    // plus the dots.
                                    if (dataLines.isNotEmpty()) {
                                        Text(
                                            text = dataLines.first().take(40) + (if (dataLines.first().length > 40) "..." else ""),
                                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                                            fontSize = 10.sp,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }

                                    // totalLines counts every line, markers and blanks included,
                                    // while the data count excludes both. A block of BEGIN, two
                                    // body lines and END gives 2 data lines, 4 total. A trailing
                                    // line break adds one empty line to the total only.
                                    val totalLines = lines.size
                                    Text(
                                        text = "${lines.count { !it.startsWith("-----") && it.isNotBlank() }} data lines, $totalLines total",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }

                        else -> {
                            // Any other content type shows displayText in the same 150dp box, up
                            // to seven lines with an ellipsis.
                            Box(modifier = Modifier.fillMaxWidth().height(150.dp)) {
                                Text(
                                    text = item.displayText,
                                    modifier = Modifier.padding(vertical = 8.dp),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 7,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }
            }
        }

        // Pin Status
        if (item.isPinned) {
            // The pin badge sits at the card's bottom-left, inset 8dp, and is shown only while
            // item.isPinned is true. Its zIndex of 2 draws it above the type and time badges,
            // which use 1.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .zIndex(2f)
                    .padding(8.dp)
            ) {
                // A 24dp pill whose 12dp corner radius is half its height, which gives it fully
                // rounded ends.
                Box(
                    modifier = Modifier
                        .height(24.dp)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.9f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "\uf08d",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontFamily = iconFont,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Text(
                            text = "Pinned",
                            color = Color.White,
                            fontSize = 11.sp,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }

        // Type Indicator
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .zIndex(1f)
        ) {
            // An 80 by 40dp tag at the top-right. It has the same height as the header, so it
            // covers the header's right end. Its gradient starts at the header's primaryContainer
            // color and ends at the type's color, so its left edge blends into the header.
            Box(
                modifier = Modifier
                    .width(80.dp)
                    .height(40.dp)
                    .clip(RoundedCornerShape(bottomStart = 8.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(MaterialTheme.colorScheme.primaryContainer, typeColor(item.contentType))
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // typeLabel supplies the short text shown for the content type.
                Text(
                    text = typeLabel(item.contentType),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // Creation time badge
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .zIndex(1f)
                .padding(8.dp)
        ) {
            // The time badge sits at the bottom-right with zIndex 1. The radial gradient's radius
            // of 130 is in pixels, so its apparent size changes with screen density, while the
            // 20dp horizontal padding does not.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Brush.radialGradient(listOf(Color.DarkGray.copy(alpha = 0.7f), Color.Cyan), radius = 130f))
                    .padding(horizontal = 20.dp, vertical = 4.dp)
            ) {
                // formatRelativeTime turns item.createdAt into the displayed text. It runs only on
                // recomposition, not on a timer, so the text stays unchanged until something
                // causes a redraw.
                Text(
                    text = formatRelativeTime(item.createdAt),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Sets two boolean options to true on a JsonBuilder in place and returns nothing. It only has an
 * effect on a builder that is still being configured, such as the receiver inside a Json { }
 * block. It sets everything configureJsonRelaxed sets, plus isLenient.
 */
private fun configureJsonLenient(builder: JsonBuilder) {
    builder.isLenient = true
    builder.ignoreUnknownKeys = true
}

/**
 * Sets only ignoreUnknownKeys, also set by configureJsonLenient, and leaves isLenient at whatever
 * value the builder already holds.
 */
private fun configureJsonRelaxed(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
}
