/*
 * Formats and previews clipboard content for the desktop UI. ClipboardItemView draws a fixed-width
 * clickable card for one item, and ByteArrayImage decodes image bytes with Skia and shows them.
 * The private helpers turn raw content into readable strings: relative times, colour values parsed
 * from hex, rgb or rgba text and described back in hex, rgb and hsl form, and Base64 text decoded
 * into pretty-printed JSON. Every parser returns null or an empty string on bad input instead of
 * throwing, so callers can fall back to the raw text.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.ClipboardItem
import java.time.ZonedDateTime
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlin.math.roundToInt
import java.util.Locale

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ClipboardItemView(
    item: ClipboardItem,
    onClick: (ClipboardItem) -> Unit,
    onLongClick: (ClipboardItem) -> Unit,
    modifier: Modifier = Modifier
) {
    val scrollState = rememberScrollState()

    // A click on the card passes the same item back through onClick, a long click through
    // onLongClick.
    Card(
        modifier = modifier
            .width(300.dp)
            .padding(5.dp)
            .combinedClickable(onLongClick = { onLongClick(item) }) { onClick(item) },
        shape = RoundedCornerShape(8.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        ClipboardItemContent(item, scrollState)
    }
}

/**
 * 格式化相对时间
 */
internal fun formatRelativeTime(time: ZonedDateTime): String {
    // The time is converted through epoch milliseconds so that kotlinx-datetime can compare it
    // with Clock.System.now().
    val instant: Instant = Instant.fromEpochMilliseconds(time.toInstant().toEpochMilli())
    val now = Clock.System.now()
    // The calendar date is taken in the system default zone and is used only in the fallback
    // branch for older items.
    val date: LocalDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())

    // Integer division truncates every unit; for example 5,400,000 ms gives 90 minutes and 1 hour,
    // so the result is "1 hr ago". A future time gives a negative difference and falls into "Just
    // now".
    val millis = now.toEpochMilliseconds() - instant.toEpochMilliseconds()
    val minutes = millis / 60000
    val hours = millis / 3600000
    val days = millis / 86400000

    return when {
        minutes < 1 -> "Just now"
        minutes < 60 -> "$minutes min ago"
        hours < 24 -> "$hours hr ago"
        days < 7 -> "$days days ago"
        else -> "${date.month.name.take(3)} ${date.dayOfMonth}, ${date.hour}:${
            date.minute.toString().padStart(2, '0')
        }"
    }
}

/**
 * 图片显示
 */
@Composable
fun ByteArrayImage(bs: ByteArray, modifier: Modifier = Modifier) {
    // The decode is remembered per byte array, so it runs again only when bs changes, and
    // runCatching keeps a decode error as a failed result.
    val result = remember(bs) {
        runCatching {
            org.jetbrains.skia.Image.makeFromEncoded(bs)
        }
    }
    // If decoding fails, nothing is drawn.
    if (result.isSuccess && result.getOrNull() != null) {
        val img = result.getOrNull()!!

        Image(
            bitmap = img.toComposeImageBitmap(),
            contentDescription = "Image",
            modifier = modifier.fillMaxWidth(),
        )
    }
}


/**
 * 解析颜色字符串
 * 支持: hex, rgb, rgba
 */
internal fun parseColor(colorString: String): Color? {
    return try {
        val trimmed = colorString.trim()
        when {
            trimmed.startsWith("#") -> {
                // 十六进制颜色
                val hex = trimmed.substring(1)
                when (hex.length) {
                    6 -> {
                        // #RRGGBB
                        val rgb = hex.toLong(16)
                        // Six hex digits carry no alpha, so 0xFF is put in the top byte: "#336699"
                        // becomes 0xFF336699, which is opaque.
                        Color(0xFF_00_00_00 or rgb)
                    }

                    8 -> {
                        // #RRGGBBAA
                        val rgba = hex.toLong(16)
                        // CSS order RRGGBBAA is rotated to the ARGB order that Color(Long)
                        // expects: 0x33669980 becomes 0x80336699.
                        Color(((rgba and 0xFF) shl 24) or (rgba ushr 8))
                    }

                    else -> null
                }
            }

            trimmed.startsWith("rgb(") && trimmed.endsWith(")") -> {
                // rgb(r, g, b)
                val content = trimmed.substring(4, trimmed.length - 1)
                val parts = content.split(",").map { it.trim().toIntOrNull() }
                // Each of the three channels must be an integer from 0 to 255, otherwise the
                // result is null.
                if (parts.size == 3 && parts.all { it != null && it in 0..255 }) {
                    Color(
                        red = parts[0]!!,
                        green = parts[1]!!,
                        blue = parts[2]!!
                    )
                } else null
            }

            trimmed.startsWith("rgba(") && trimmed.endsWith(")") -> {
                // rgba(r, g, b, a)
                val content = trimmed.substring(5, trimmed.length - 1)
                val parts = content.split(",").map { it.trim() }
                if (parts.size == 4) {
                    val numbers = parts.take(3).map { it.toIntOrNull() }
                    val alpha = parts[3].toFloatOrNull()
                    if (numbers.all { it != null && it in 0..255 } &&
                        alpha != null && alpha in 0f..1f
                    ) {
                        Color(
                            red = numbers[0]!!,
                            green = numbers[1]!!,
                            blue = numbers[2]!!,
                            alpha = (alpha * 255).toInt()
                        )
                    } else null
                } else null
            }

            else -> null
        }
    } catch (e: Exception) {
        // Non-hex digits make toLong throw, and that case ends here as null.
        null
    }
}

/**
 * 解析 Base64 文本
 */
internal fun decodeBase64Text(input: String): String? {
    return try {
        // 添加 padding（如果需要）
        val paddedInput = when (input.length % 4) {
            2 -> "$input=="
            3 -> "$input="
            else -> input
        }

        // 使用 Java Base64（Desktop 支持）
        val decodedBytes = java.util.Base64.getDecoder().decode(paddedInput)
        val decodedString = String(decodedBytes, Charsets.UTF_8)

        // 尝试格式化 JSON
        val json = Json { prettyPrint = true; ignoreUnknownKeys = true }
        // Any decoded text that is not valid JSON makes this call throw, so only JSON content
        // yields a non-null result.
        val jsonElement = json.parseToJsonElement(decodedString)
        json.encodeToString(JsonElement.serializer(), jsonElement)
    } catch (e: Exception) {
        null
    }
}

/**
 * 描述颜色信息
 */
internal fun describeColor(color: Color): List<String> {
    // Channels go from 0..1 to 0..255 with rounding, so they match the originally parsed
    // value.
    val r = (color.red * 255).roundToInt()
    val g = (color.green * 255).roundToInt()
    val b = (color.blue * 255).roundToInt()
    val a = color.alpha

    // An alpha byte and the rgba form appear only when the colour is translucent.
    val hex = if (a < 1f) {
        "#%02X%02X%02X%02X".format(r, g, b, (a * 255).toInt())
    } else {
        "#%02X%02X%02X".format(r, g, b)
    }

    val rgb = if (a < 1f) {
        "rgba($r, $g, $b, ${String.format(Locale.ROOT, "%.2f", a)})"
    } else {
        "rgb($r, $g, $b)"
    }

    val hsl = hslColorString(r, g, b, a)

    return listOf(hex, rgb, hsl)
}

val json = Json {
    prettyPrint = true
    ignoreUnknownKeys = true
}

/**
 * Both empty input and unparseable input return "", so callers cannot tell them apart.
 */
fun JSONDecode(input: String): String {
    if (input.isEmpty()) return ""
    return try {
        json.encodeToString(json.parseToJsonElement(input))
    } catch (e: Exception) {
        ""
    }
}
