/*
 * Builds a Compose screen that hashes either the typed text or each file of a clipboard item with
 * every selected algorithm, and lets the user copy any result. HashCalculatorContent holds no
 * state of its own. The text and both CRC polynomial strings come in as parameters, and edits go
 * back out through callbacks, so the caller must pass the new values back in before the results
 * change. Text results come from computeHash, and file results come from hashFile or the two file
 * CRC functions. Bad polynomials, unknown types and unreadable files are reported as message
 * strings in the result. Results are computed during composition, so each recomposition hashes
 * again.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.CRC32

/**
 * 通用 Hash 计算器 Content：对输入文本或文件条目计算所选的 Hash 值。
 */
@Composable
fun HashCalculatorContent(
    item: ClipboardItem?,
    initialText: String,
    hashTypes: List<String>,
    crc32Polynomial: String,
    crc16Polynomial: String,
    onTextUpdate: (String) -> Unit,
    onCrc32PolynomialUpdate: (String) -> Unit,
    onCrc16PolynomialUpdate: (String) -> Unit,
    onCopyResult: (String) -> Unit,
) {
    // The column scrolls, so any number of file cards or hash cards fits on screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Hash Calculator", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)

        // A null item counts as not FILES, so the text field is shown when no item is given.
        if (item?.contentType != ContentType.FILES) {
            OutlinedTextField(
                value = initialText,
                onValueChange = onTextUpdate,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Text") },
                placeholder = { Text("Enter text to hash") },
                maxLines = 5,
            )
        }
        // The settings card appears only when at least one CRC type is selected. Its fields write
        // through the polynomial callbacks, and every result card below reads the same polynomial
        // strings.
        if (hashTypes.contains("CRC32") || hashTypes.contains("CRC16")) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            ) {
                CrcSettingsSection(hashTypes, crc32Polynomial, onCrc32PolynomialUpdate,
                    crc16Polynomial, onCrc16PolynomialUpdate)
            }
        }
        // The value is kept in a local val so that, after the isNullOrEmpty check, the compiler
        // treats it as non-null inside forEach.
        val filePaths = item?.filePaths
        // A FILES item with paths gets one card per file. Any other item with non-empty text gets
        // one card per type. Everything else, including a FILES item whose path list is null or
        // empty, falls through to the prompt card.
        if (item?.contentType == ContentType.FILES && !filePaths.isNullOrEmpty()) {
            filePaths.forEach { path ->
                val fileName = path.split("/", "\\").lastOrNull() ?: path
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                ) {
                    HashResultsSection(fileName, path, hashTypes, crc32Polynomial, crc16Polynomial, onCopyResult)
                }
            }
        } else if (item?.contentType != ContentType.FILES && initialText.isNotEmpty()) {
            // Cards follow the order of hashTypes. A type that computeHash has no branch for shows
            // "Unknown hash type".
            hashTypes.forEach { ht ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                ) {
                    HashRow(initialText, ht, crc32Polynomial, crc16Polynomial, onCopyResult)
                }
            }
        } else {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            ) {
                Text(text = "Enter text or select files to calculate hashes", modifier = Modifier.padding(16.dp))
            }
        }
    }
}

/**
 * Shows one polynomial field for each selected CRC. Values pass through as raw strings and are
 * parsed only where a CRC is computed, so a non-hex entry appears as an error message in the
 * result rows, not here.
 */
@Composable
private fun CrcSettingsSection(hashTypes: List<String>, crc32: String, onCrc32: (String) -> Unit, crc16: String, onCrc16: (String) -> Unit) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "CRC Settings",
            modifier = Modifier.padding(bottom = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        if (hashTypes.contains("CRC32")) {
            OutlinedTextField(
                value = crc32,
                onValueChange = onCrc32,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("CRC32 Polynomial") },
                placeholder = { Text("Hex value") },
            )
            Spacer(modifier = Modifier.height(8.dp))
        }
        if (hashTypes.contains("CRC16")) {
            OutlinedTextField(
                value = crc16,
                onValueChange = onCrc16,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("CRC16 Polynomial") },
                placeholder = { Text("Hex value") },
            )
        }
    }
}

/**
 * Shows the name, the full path and one row per selected type for a single file. Each row reads
 * the whole file again on every recomposition, so a file hashed with three types is read three
 * times per pass.
 */
@Composable
private fun HashResultsSection(fileName: String, filePath: String, hashTypes: List<String>, crc32: String, crc16: String, onCopy: (String) -> Unit) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = fileName,
            modifier = Modifier.padding(bottom = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = filePath,
            modifier = Modifier.padding(bottom = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        hashTypes.forEach { ht ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = ht,
                    modifier = Modifier.width(60.dp),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Polynomials are parsed from hex after a lowercase "0x" prefix is dropped, so
                // "0x1021" becomes 0x1021. An entry such as "0X1021" or an empty field throws, and
                // the catch shows the message in place of the hash. Other types go to hashFile,
                // which takes no polynomial.
                val result = when (ht) {
                    "CRC32" -> try { crc32FilePolynomial(filePath, crc32.removePrefix("0x").toLong(16)) } catch (e: Exception) { "Invalid CRC32 polynomial: ${e.message}" }
                    "CRC16" -> try { crc16FilePolynomial(filePath, crc16.removePrefix("0x").toInt(16)) } catch (e: Exception) { "Invalid CRC16 polynomial: ${e.message}" }
                    else -> hashFile(filePath, ht)
                }
                // weight(1f) gives the result the width left over after the 60 dp label and the
                // button.
                Text(
                    text = result,
                    modifier = Modifier
                        .weight(1f)
                        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(4.dp))
                        .padding(8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(
                    onClick = { onCopy(result) },
                    modifier = Modifier.size(60.dp, 32.dp),
                    contentPadding = PaddingValues(4.dp),
                ) {
                    Text("Copy")
                }
            }
        }
    }
}

/**
 * Shows one text hash with a copy button. The hash is computed once for display, and computed
 * again inside onClick from the values captured in the latest composition, so the copied value
 * matches what is shown.
 */
@Composable
private fun HashRow(text: String, hashType: String, crc32: String, crc16: String, onCopy: (String) -> Unit) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = hashType, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Button(
                onClick = { onCopy(computeHash(text, hashType, crc32, crc16)) },
                colors = ButtonDefaults.filledTonalButtonColors(),
            ) {
                Text("Copy")
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        val hash = computeHash(text, hashType, crc32, crc16)
        Text(
            text = hash,
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.small)
                .padding(8.dp)
                .fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Text is hashed as UTF-8 bytes, CRCs with the polynomials given as in the CRC settings. An
 * unrecognised type or a polynomial that is not hex returns a message, so the UI never throws here.
 */
internal fun computeHash(
    text: String,
    hashType: String,
    crc32Polynomial: String = "0xEDB88320",
    crc16Polynomial: String = "0x1021",
): String = when (hashType) {
    "SHA-256" -> MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    "SHA-512" -> MessageDigest.getInstance("SHA-512").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    "MD5" -> MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    "CRC16" -> try { crc16(text, crc16Polynomial.removePrefix("0x").toInt(16)) } catch (e: Exception) { "Invalid CRC16 polynomial: ${e.message}" }
    "CRC32" -> try {
        // Reflected, as in crc32FilePolynomial, with start value and final xor 0xFFFFFFFF.
        val reflected = crc32Polynomial.removePrefix("0x").toLong(16) and 0xFFFFFFFFL
        // Because the register starts at all ones, leading zero bytes still change the result. For
        // empty text the loop does nothing, and the final xor gives "00000000".
        var crc = 0xFFFFFFFFL
        for (byte in text.toByteArray(Charsets.UTF_8)) {
            // Masking with 0xFF keeps a negative byte such as -1 from setting bits 8 to 63, so
            // only the 8 data bits enter the low end of the register.
            crc = crc xor (byte.toLong() and 0xFFL)
            for (bit in 0 until 8) {
                // Each of the 8 steps shifts right by one and applies the reflected polynomial
                // when the bit shifted out was 1. ushr and the 32-bit mask on the polynomial keep
                // the register within 32 bits.
                crc = if (crc and 1L != 0L) (crc ushr 1) xor reflected else crc ushr 1
            }
        }
        // The register holds an unsigned 32-bit value in a Long, so toString(16) has no sign.
        // Padding to 8 digits keeps leading zeros: 0x1234 prints as "00001234". CRC results are
        // uppercase, while digest results are lowercase.
        (crc xor 0xFFFFFFFFL).toString(16).uppercase(Locale.ROOT).padStart(8, '0')
    } catch (e: Exception) {
        "Invalid CRC32 polynomial: ${e.message}"
    }
    "SHA-1" -> MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    else -> "Unknown hash type"
}

/**
 * Hashes a file by path using the same type names as computeHash, and the four digest names go
 * straight to MessageDigest.getInstance. A missing or unreadable file gives a fixed message, and
 * any exception becomes "Error: " followed by its message. The CRC16 branch reads the whole file
 * as text and uses crc16's default polynomial. CRC32 uses java.util.zip.CRC32, the standard
 * reflected CRC-32.
 */
internal fun hashFile(filePath: String, hashType: String): String = try {
    val file = File(filePath)
    if (file.exists() && file.canRead()) {
        when (hashType) {
            "SHA-256", "SHA-512", "MD5", "SHA-1" -> {
                val digest = MessageDigest.getInstance(hashType)
                // Reading in 8192-byte chunks keeps memory use the same whatever the file size.
                // read returns -1 only at the end of the stream.
                val buffer = ByteArray(8192)
                FileInputStream(file).use { input ->
                    var read = input.read(buffer)
                    while (read != -1) {
                        // Only the first read bytes are fed in, since the last chunk usually fills
                        // the buffer only partly.
                        digest.update(buffer, 0, read)
                        read = input.read(buffer)
                    }
                }
                // "%02x" turns each signed byte into two unsigned hex digits, so a 32-byte SHA-256
                // digest gives 64 characters.
                digest.digest().joinToString("") { "%02x".format(it) }
            }
            "CRC16" -> crc16(file.readText())
            "CRC32" -> {
                val crc = CRC32()
                val buffer = ByteArray(8192)
                FileInputStream(file).use { input ->
                    var read = input.read(buffer)
                    while (read != -1) {
                        crc.update(buffer, 0, read)
                        read = input.read(buffer)
                    }
                }
                // CRC32.value is already an unsigned 32-bit Long, so it needs no mask before
                // printing.
                crc.value.toString(16).uppercase(Locale.ROOT).padStart(8, '0')
            }
            else -> "Unknown hash type"
        }
    } else {
        "File not found or not readable"
    }
} catch (e: Exception) {
    "Error: ${e.message}"
}

/** CRC-16 mit Startwert 0xFFFF und dem gegebenen Polynom (sonst 0x1021) über die UTF-8-Bytes des Textes. */
private fun crc16(text: String, polynomial: Int = 0x1021): String {
    // The register starts at 0xFFFF and gets no final xor, so for empty text the result is "FFFF".
    var crc = 0xFFFF
    for (byte in text.toByteArray(Charsets.UTF_8)) {
        // The byte goes into the top 8 of the 16 register bits, because this CRC shifts left, most
        // significant bit first. A negative byte also sets bits above bit 15, but those never
        // reach bit 15 and are removed by the final mask.
        crc = crc xor (byte.toInt() shl 8)
        for (bit in 0 until 8) {
            // The left shift lets bits above 16 pile up in the Int. They never feed back into the
            // low 16 bits, so masking once at the end gives the same result as masking on every
            // step.
            crc = if (crc and 0x8000 != 0) (crc shl 1) xor polynomial else crc shl 1
        }
    }
    // Padding to four uppercase digits keeps leading zeros, so 0xA1 prints as "00A1".
    return (crc and 0xFFFF).toString(16).uppercase(Locale.ROOT).padStart(4, '0')
}

// The polynomial is only validated by the caller. It is given in reflected form, as the default
// 0xEDB88320 is, with start value and final xor 0xFFFFFFFF, as in the standard CRC32.
private fun crc32FilePolynomial(filePath: String, polynomial: Long): String = try {
    // Applies the same existence and readability checks as hashFile, with the same fixed message
    // and the same "Error: " form for exceptions.
    val file = File(filePath)
    if (file.exists() && file.canRead()) {
        // Only the low 32 bits of the parsed value are kept, so an entry like "1EDB88320" acts as
        // EDB88320.
        val reflected = polynomial and 0xFFFFFFFFL
        var crc = 0xFFFFFFFFL
        val buffer = ByteArray(8192)
        FileInputStream(file).use { input ->
            var read = input.read(buffer)
            while (read != -1) {
                // Bytes are processed one at a time inside each chunk, so where the chunks break
                // has no effect on the result.
                for (index in 0 until read) {
                    crc = crc xor (buffer[index].toLong() and 0xFFL)
                    for (bit in 0 until 8) {
                        crc = if (crc and 1L != 0L) (crc ushr 1) xor reflected else crc ushr 1
                    }
                }
                read = input.read(buffer)
            }
        }
        (crc xor 0xFFFFFFFFL).toString(16).uppercase(Locale.ROOT).padStart(8, '0')
    } else {
        "File not found or not readable"
    }
} catch (e: Exception) {
    "Error: ${e.message}"
}

/**
 * Streams the file through the same MSB-first CRC-16 as crc16, with start value 0xFFFF and no
 * final xor, using the polynomial parsed from the settings field.
 */
private fun crc16FilePolynomial(filePath: String, polynomial: Int): String = try {
    val file = File(filePath)
    if (file.exists() && file.canRead()) {
        var crc = 0xFFFF
        val buffer = ByteArray(8192)
        FileInputStream(file).use { input ->
            var read = input.read(buffer)
            while (read != -1) {
                for (index in 0 until read) {
                    // The byte is masked to 0 to 255 before shifting, so it sets no bits above 16.
                    // Those bits still come from the left shift and are removed by the final mask.
                    crc = crc xor ((buffer[index].toInt() and 0xFF) shl 8)
                    for (bit in 0 until 8) {
                        crc = if (crc and 0x8000 != 0) (crc shl 1) xor polynomial else crc shl 1
                    }
                }
                read = input.read(buffer)
            }
        }
        (crc and 0xFFFF).toString(16).uppercase(Locale.ROOT).padStart(4, '0')
    } else {
        "File not found or not readable"
    }
} catch (e: Exception) {
    "Error: ${e.message}"
}
