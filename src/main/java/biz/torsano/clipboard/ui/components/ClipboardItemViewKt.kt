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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// ==================== Helpers ====================

private fun hslColorString(r: Int, g: Int, b: Int, a: Float): String {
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
    return if (a < 1f) "hsla($hDeg, $sPct%, $lPct%, ${String.format("%.2f", a)})" else "hsl($hDeg, $sPct%, $lPct%)"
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
