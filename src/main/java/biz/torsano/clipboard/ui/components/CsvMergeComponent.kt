/*
 * Provides a Compose screen that merges two or more CSV files from a clipboard item into one CSV
 * sorted by a chosen column, saves it through a file dialog and puts the saved file back on the
 * clipboard. CsvMergerContent keeps the UI state and loads the column names shared by all files on
 * an IO thread. It also rebuilds a five-row preview whenever the item, the sort column or the
 * column mode changes. Both the preview and the final output come from mergeDocumentsCsv, which
 * splits lines with parseCsvLine, orders rows by parseSortValue keys and writes every field
 * quoted. saveMergedCsv then asks for a destination, and addFilesToClipboard hands the saved path
 * to ClipboardService.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.icons.iconFont
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.domain.services.ClipboardService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CsvMergerContent(item: ClipboardItem?, onBack: () -> Unit, service: ClipboardService) {
    // Column names present in every readable file, sorted alphabetically; they fill the dropdown
    // and are refreshed by the first LaunchedEffect.
    var commonHeaders by remember { mutableStateOf<List<String>>(emptyList()) }
    // Chosen sort column; empty means none is chosen, which disables the merge button and clears
    // the preview.
    var sortColumn by remember { mutableStateOf("") }
    // Text of the preview card: a header line plus up to five merged rows, or an error message
    // from the preview effect.
    var preview by remember { mutableStateOf("") }
    // Only the final merge reads this flag; the preview is always built with a header line.
    var includeHeaders by remember { mutableStateOf(true) }
    // True writes the union of all headers and false only their intersection; it is also a key of
    // the preview effect, so toggling it rebuilds the preview.
    var includeAllColumns by remember { mutableStateOf(true) }
    
    // CSV merge state
    var isMerging by remember { mutableStateOf(false) }
    // Each merge click clears both messages before starting, so the result cards show only the
    // latest run.
    var error by remember { mutableStateOf<String?>(null) }
    var successMessage by remember { mutableStateOf<String?>(null) }
    // Scope tied to this composable; a merge coroutine launched in it is cancelled if the screen
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()
    var expandedSortColumnDropdown by remember { mutableStateOf(false) }
    
    // Runs whenever item changes and reads the header lines on Dispatchers.IO so disk access stays
    // off the UI thread. A previously chosen sort column missing from the new header set is
    // cleared, which in turn restarts the preview effect. Any read failure empties both the header
    // list and the choice.
    LaunchedEffect(key1 = item) {
        if (item?.contentType == ContentType.FILES && !item.filePaths.isNullOrEmpty()) {
            // The extension match is case-insensitive, so a name ending in .CSV counts.
            val csvFiles = item.filePaths.filter { it.lowercase().endsWith(".csv") }
            if (csvFiles.size >= 2) {
                try {
                    val headers = withContext(Dispatchers.IO) { getCsvHeadersCommon(csvFiles) }
                    commonHeaders = headers
                    if (sortColumn.isNotBlank() && !headers.contains(sortColumn)) {
                        sortColumn = ""
                    }
                } catch (_: Exception) {
                    commonHeaders = emptyList()
                    sortColumn = ""
                }
            }
        }
    }
    
    // includeHeaders is not a key because the preview always has headers. When a key changes the
    // running effect is cancelled and restarted, so only the newest preview result is assigned.
    LaunchedEffect(key1 = item, key2 = sortColumn, key3 = includeAllColumns) {
        if (
            item?.contentType == ContentType.FILES &&
            !item.filePaths.isNullOrEmpty() &&
            sortColumn.isNotBlank()
        ) {
            val csvFiles = item.filePaths
                .filter { it.lowercase().endsWith(".csv") }
            if (csvFiles.size >= 2) {
                try {
                    // With limit 5, mergeDocumentsCsv sorts all rows before keeping the first
                    // five, so the preview shows the true start of the merged output.
                    preview = withContext(Dispatchers.IO) { mergeDocumentsCsv(csvFiles, sortColumn, true, includeAllColumns, 5) }
                } catch (ex: Exception) {
                    // Preview failures appear inside the preview box, leaving the error card to
                    // the merge button.
                    preview = "Preview error: ${ex.message}"
                }
            }
        } else {
            // Without a sort column there is nothing to preview; an empty string hides the preview
            // card.
            preview = ""
        }
    }
    
    // Vertical scrolling keeps the preview and result cards reachable when the window is short.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "CSV File Merger",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            text = "Merge multiple CSV files by sorting on specified columns. You can sort by two columns and automatically detect timestamp formats.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        
        if (item?.contentType == ContentType.FILES && !item.filePaths.isNullOrEmpty()) {
            // Same .csv selection as the effects, with blank paths dropped first; the merge
            // button's click handler captures this list.
            val csvFiles = item.filePaths.filter { it.isNotBlank() }.filter { it.lowercase().endsWith(".csv") }
            if (csvFiles.size >= 2) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "CSV Files to Merge (${csvFiles.size} files):",
                            modifier = Modifier.padding(bottom = 8.dp),
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // The display name is the text after the last / or \, so both Unix and
                        // Windows paths show only the file name.
                        csvFiles.forEach { file ->
                            val fileName = file.split("/", "\\").lastOrNull() ?: file
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // getFileIcon picks the glyph by extension; it only renders as an
                                // icon with iconFont.
                                Text(
                                    text = getFileIcon(fileName),
                                    modifier = Modifier.padding(end = 8.dp),
                                    color = MaterialTheme.colorScheme.primary,
                                    fontFamily = iconFont
                                )
                                Text(
                                    text = fileName,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "Merge Settings",
                            modifier = Modifier.padding(bottom = 16.dp),
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // The dropdown is the only way to set sortColumn: the text field below is
                        // read-only and ignores typing.
                        ExposedDropdownMenuBox(
                            expanded = expandedSortColumnDropdown,
                            onExpandedChange = { expandedSortColumnDropdown = it },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            OutlinedTextField(
                                value = sortColumn,
                                onValueChange = {},
                                modifier = Modifier.fillMaxWidth().menuAnchor(),
                                readOnly = true,
                                label = { Text("Sort Column") },
                                placeholder = { Text("Select a column") },
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedSortColumnDropdown)
                                },
                                supportingText = {
                                    Text(
                                        if (commonHeaders.isEmpty()) "No common headers found"
                                        else "Select from ${commonHeaders.size} common headers"
                                    )
                                },
                                colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
                            )
                            ExposedDropdownMenu(
                                expanded = expandedSortColumnDropdown,
                                onDismissRequest = { expandedSortColumnDropdown = false }
                            ) {
                                // With no shared headers a disabled entry is shown, so the menu
                                // still opens but nothing can be chosen.
                                if (commonHeaders.isEmpty()) {
                                    DropdownMenuItem(
                                        text = { Text("No headers available") },
                                        onClick = {},
                                        enabled = false
                                    )
                                } else {
                                    // Choosing a header sets sortColumn and closes the menu; the
                                    // new value restarts the preview effect.
                                    commonHeaders.forEach { header ->
                                        DropdownMenuItem(
                                            text = { Text(header) },
                                            onClick = {
                                                sortColumn = header
                                                expandedSortColumnDropdown = false
                                            }
                                        )
                                    }
                                }
                            }
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(
                                checked = includeHeaders,
                                onCheckedChange = { includeHeaders = it }
                            )
                            Text(
                                text = "Include headers in output",
                                modifier = Modifier.padding(start = 8.dp),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(
                                checked = includeAllColumns,
                                onCheckedChange = { includeAllColumns = it }
                            )
                            Text(
                                text = "Include all columns from all files",
                                modifier = Modifier.padding(start = 8.dp),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = if (includeAllColumns) {
                                "Note: All columns from all files will be included. Missing columns in some files will be filled with empty values. Timestamps are automatically detected for sorting."
                            } else {
                                "Note: Only columns that exist in ALL files will be included. Files will be sorted by the specified column with automatic timestamp detection."
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                if (preview.isNotEmpty() && sortColumn.isNotBlank()) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                text = "Merge Preview (First 5 rows):",
                                modifier = Modifier.padding(bottom = 8.dp),
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.titleMedium
                            )
                            // Read-only monospace field with a fixed 200 dp height and no line
                            // cap, so every preview line is kept.
                            OutlinedTextField(
                                value = preview,
                                onValueChange = {},
                                modifier = Modifier.fillMaxWidth().height(200.dp),
                                readOnly = true,
                                textStyle = TextStyle(
                                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                                    fontFamily = FontFamily.Monospace
                                ),
                                maxLines = Int.MAX_VALUE
                            )
                        }
                    }
                }
                
                // The blank check guards the click even though the button is disabled without a
                // column. isMerging is set before launching so the button disables and shows the
                // spinner at once, and finally resets it after success, cancel or failure.
                Button(
                    onClick = {
                        if (sortColumn.isBlank()) {
                            error = "Please select a sort column"
                            return@Button
                        }
                        isMerging = true
                        error = null
                        successMessage = null
                        
                        coroutineScope.launch {
                            try {
                                // Uses the captured csvFiles and the current settings, with no row
                                // limit unlike the preview.
                                val mergedCsv = withContext(Dispatchers.IO) { mergeDocumentsCsv(csvFiles, sortColumn, includeHeaders, includeAllColumns) }
                                // saveMergedCsv returns null when the user cancels the dialog or
                                // declines to replace an existing file.
                                val savedPath = withContext(Dispatchers.IO) { saveMergedCsv(mergedCsv) }
                                
                                if (savedPath != null) {
                                    // addFilesToClipboard swallows its own errors, so a saved file
                                    // always leads to the success message.
                                    addFilesToClipboard(savedPath, service)
                                    
                                    successMessage = "CSV files merged successfully! Saved to: $savedPath and added to clipboard"
                                } else {
                                    successMessage = "CSV merge cancelled by user"
                                }
                            } catch (ex: Exception) {
                                // ex.message already carries the nested prefixes, for example
                                // Error merging CSV files: Failed to merge CSV files: Sort column
                                // 'x' not found in all CSV files.
                                error = "Error merging CSV files: ${ex.message}"
                            } finally {
                                isMerging = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isMerging && sortColumn.isNotBlank()
                ) {
                    if (isMerging) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            Text("Merging and saving...")
                        }
                    } else {
                        Text("Merge and Save CSV Files")
                    }
                }
                
                successMessage?.let { message ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                    ) {
                        Text(
                            text = message,
                            modifier = Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                }
                
                error?.let { message ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                    ) {
                        Text(
                            text = message,
                            modifier = Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                    }
                }
            } else {
                // Reached when the item's files include zero or one .csv path; the card reports
                // that count.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) {
                    Text(
                        text = "At least 2 CSV files are required for merging. Found ${csvFiles.size} CSV file(s).",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        } else {
            // Reached when item is null, is not a FILES item or has no paths.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
            ) {
                Text(
                    text = "Select at least 2 CSV files to merge.",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer
                )
            }
        }
    }
}

/**
 * Returns one icon-font glyph for names ending in .csv in any case and a different glyph for every
 * other name.
 */
private fun getFileIcon(fileName: String): String {
    return if (fileName.lowercase().endsWith(".csv")) "\uf1c3" else "\uf15b"
}

/**
 * Intersects the first-line headers of the files. The first readable file seeds the set and each
 * later one narrows it with retainAll, so missing or empty files are skipped and do not shrink the
 * result. Example: header lines a,b,c and b,c,d give [b, c]. Duplicate names within one header
 * line collapse to one entry.
 */
private fun getCsvHeadersCommon(csvContents: List<String>): List<String> {
    val commonHeaders = mutableSetOf<String>()
    // isFirst separates seeding from narrowing, because retainAll on an empty starting set would
    // keep it empty forever.
    var isFirst = true
    
    for (csvFilePath in csvContents) {
        val file = File(csvFilePath)
        if (!file.exists()) continue
        
        val lines = file.readLines()
        if (lines.isEmpty()) continue
        
        val headers = parseCsvLine(lines.first())
        
        if (isFirst) {
            commonHeaders.addAll(headers)
            isFirst = false
        } else {
            commonHeaders.retainAll(headers.toSet())
        }
    }
    
    // Sorting makes the dropdown order independent of file order.
    return commonHeaders.toList().sorted()
}

/**
 * Builds the merged CSV text in three passes over the files: header intersection, header union,
 * then rows. Each data row becomes a map from header to value limited to the output columns, with
 * absent columns set to empty strings. Rows are then ordered by the sort column and written with
 * every field quoted, and limit caps the written rows after sorting.
 */
internal fun mergeDocumentsCsv(
    csvContents: List<String>,
    sortColumn: String,
    hasHeaders: Boolean,
    useAllColumns: Boolean,
    limit: Int? = null
): String {
    // Every failure, including the ones thrown below, is rethrown with the prefix Failed to merge
    // CSV files: and the original exception type is lost.
    try {
        val allRows = mutableListOf<Map<String, String>>()
        val allHeaders = mutableSetOf<String>()
        
        val commonHeaders = getCsvHeadersCommon(csvContents).toSet()
        // The sort column must exist in every readable file, so every row has a value for it.
        if (sortColumn !in commonHeaders) {
            throw Exception("Sort column '$sortColumn' not found in all CSV files")
        }
        
        for (csvFilePath in csvContents) {
            val file = File(csvFilePath)
            // getCsvHeadersCommon skips missing files, so a missing path is reported here instead.
            if (!file.exists()) {
                throw Exception("CSV file not found: $csvFilePath")
            }
            val lines = file.readLines()
            if (lines.isEmpty()) continue
            
            val headers = parseCsvLine(lines.first())
            allHeaders.addAll(headers)
        }
        
        // Both column sets are sorted alphabetically, so output column order ignores the column
        // order in the files.
        val finalHeaders = if (useAllColumns) {
            allHeaders.toList().sorted()
        } else {
            commonHeaders.toList().sorted()
        }
        
        for (csvFilePath in csvContents) {
            val file = File(csvFilePath)
            // Each file is read again here; an empty file contributes no rows.
            val lines = file.readLines()
            if (lines.isEmpty()) continue
            
            val headers = parseCsvLine(lines.first())
            
            // The first line is the header, so data starts at the second line; blank lines are
            // skipped.
            for (line in lines.drop(1)) {
                if (line.isBlank()) continue
                
                val values = parseCsvLine(line)
                val row = mutableMapOf<String, String>()
                
                // Values are matched by position: values past the header count are dropped, and if
                // a header name repeats, the later column's value wins.
                headers.forEachIndexed { index, header ->
                    if (index < values.size && header in finalHeaders) {
                        row[header] = values[index]
                    }
                }
                
                // Filling every missing output column with an empty string keeps each row
                // complete, so rows from files lacking a column still write the full number of
                // fields.
                finalHeaders.forEach { header ->
                    if (header !in row) row[header] = ""
                }
                
                allRows.add(row)
            }
        }
        
        if (finalHeaders.isEmpty()) {
            throw Exception("No headers found")
        }
        
        // sortedWith is stable, so rows with equal keys stay in file order, then line order. Keys
        // are Long for dates and whole numbers, sharing one numeric scale, and String otherwise.
        // Keys of the same type compare naturally, and any Long sorts before any String. Example:
        // values 10, abc and 7 give keys 7, 10, abc.
        val sortedRows = allRows.sortedWith { a, b ->
            val aValue = a[sortColumn] ?: ""
            val bValue = b[sortColumn] ?: ""
            
            val aKey = parseSortValue(aValue)
            val bKey = parseSortValue(bValue)
            
            if (aKey::class == bKey::class) compareValues(aKey, bKey) else if (aKey is Long) -1 else 1
        }
        
        val output = StringBuilder()
        // This sorted copy fixes the column order for both the header line and the data lines.
        val writer = finalHeaders.sorted()
        if (hasHeaders) {
            // Each header is wrapped in double quotes with inner quotes doubled, so a"b is written
            // as "a""b".
            output.appendLine(writer.joinToString(",") { "\"${it.replace("\"", "\"\"")}\"" })
        }
        
        // take keeps at most limit rows and returns every row when there are fewer.
        val rowsToWrite = if (limit != null) sortedRows.take(limit) else sortedRows
        for (row in rowsToWrite) {
            val values = writer.map { "\"${(row[it] ?: "").replace("\"", "\"\"")}\"" }
            output.appendLine(values.joinToString(","))
        }
        
        return output.toString()
    } catch (ex: Exception) {
        throw Exception("Failed to merge CSV files: ${ex.message}")
    }
}

/**
 * Splits one line on commas outside double quotes. A quote switches quoted mode wherever it
 * appears, a doubled quote inside quotes yields one literal quote, and the quote characters
 * themselves are dropped. Each field is trimmed. Example: a, "x,y" , "say ""hi""" gives the fields
 * a, x,y and say "hi".
 */
private fun parseCsvLine(line: String): List<String> {
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var inQuotes = false
    var i = 0
    
    while (i < line.length) {
        val char = line[i]
        when {
            char == '"' && !inQuotes -> inQuotes = true
            char == '"' && inQuotes -> {
                // Looking ahead at i + 1 recognises an escaped pair; the extra i++ skips its
                // second quote.
                if (i + 1 < line.length && line[i + 1] == '"') {
                    current.append('"')
                    i++
                } else {
                    inQuotes = false
                }
            }
            char == ',' && !inQuotes -> {
                result.add(current.toString().trim())
                current.clear()
            }
            else -> current.append(char)
        }
        i++
    }
    // The last field has no trailing comma, so it is added after the loop; an empty line yields
    // one empty field, and a line ending in a comma yields a trailing empty field.
    result.add(current.toString().trim())
    return result
}

// Dates sort as epoch millis, whole numbers as longs, everything else as text.
private fun parseSortValue(value: String): Comparable<*> {
    // Blank values are returned as the String itself and skip date and number parsing.
    if (value.isBlank()) return value
    
    // Order matters because parse accepts a match at the start of the text and ignores what
    // follows, so longer patterns come first; otherwise yyyy-MM-dd would match a full timestamp
    // and drop its time. A value whose first field is above 12 fails the strict MM/dd patterns and
    // is read as dd/MM; otherwise the month is read first.
    val dateFormats = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "MM/dd/yyyy HH:mm:ss",
        "MM/dd/yyyy",
        "dd/MM/yyyy HH:mm:ss",
        "dd/MM/yyyy",
        "HH:mm:ss"
    )
    
    for (format in dateFormats) {
        val time = parseDateWithLocales(value, format)
        if (time != null) {
            return time
        }
    }
    
    // Only whole numbers become Long; a decimal such as 1.5 or a number outside the Long range
    // stays text and sorts as a string.
    return try {
        value.toLong()
    } catch (_: Exception) {
        value
    }
}

/**
 * Tries the pattern in the default, English and US locales and returns epoch milliseconds from the
 * first success, or null if all three fail. A new SimpleDateFormat per attempt avoids sharing that
 * non-thread-safe class between calls.
 */
private fun parseDateWithLocales(value: String, pattern: String): Long? {
    for (locale in listOf(Locale.getDefault(), Locale.ENGLISH, Locale.US)) {
        try {
            // Parsed in UTC, which has no daylight-saving gap to refuse; the values are only compared.
            return SimpleDateFormat(pattern, locale).apply {
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them over, which lets the pattern list fall through from MM/dd to dd/MM.
                isLenient = false
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }.parse(value).time
        } catch (_: Exception) {
            // Try next locale
        }
    }
    return null
}

/**
 * Shows a modal AWT save dialog that proposes merged_csv_ plus a yyyyMMdd_HHmmss timestamp, writes
 * content to the chosen file and returns its absolute path, or null when the user cancels. Errors
 * are rethrown with the prefix Failed to save CSV file:.
 */
private fun saveMergedCsv(content: String): String? {
    try {
        val fileName = "merged_csv_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.csv"
        // An invisible Frame owns the dialog and is disposed on both the cancel path and the
        // continue path.
        val frame = Frame()
        val fileDialog = FileDialog(frame, "Save Merged CSV As...", FileDialog.SAVE)
        fileDialog.file = fileName
        // For a modal FileDialog this call blocks until the user closes it.
        fileDialog.isVisible = true
        
        // A null directory or file name means the dialog was cancelled.
        if (fileDialog.directory == null || fileDialog.file == null) {
            frame.dispose()
            return null
        }
        
        val outputFile = File(fileDialog.directory, fileDialog.file)
        frame.dispose()
        // Names typed without .csv get the extension appended, so report becomes report.csv; names
        // already ending in .csv in any case are kept.
        val finalFile = if (!outputFile.name.lowercase().endsWith(".csv")) {
            File(outputFile.absolutePath + ".csv").also {
                // The return null inside also is a non-local return from saveMergedCsv, so
                // declining the replace prompt behaves like cancelling.
                if (it.exists() && javax.swing.JOptionPane.showConfirmDialog(
                        null,
                        "${it.name} already exists. Do you want to replace it?",
                        "Save Merged CSV As...",
                        javax.swing.JOptionPane.YES_NO_OPTION
                    ) != javax.swing.JOptionPane.YES_OPTION
                ) {
                    return null
                }
            }
        } else {
            outputFile
        }
        
        // The dialog confirmed replacing the name it was given; a name extended with .csv is
        // confirmed above.
        finalFile.writeText(content)
        // The caller shows this path in the success message and puts it on the clipboard.
        return finalFile.absolutePath
    } catch (ex: Exception) {
        throw Exception("Failed to save CSV file: ${ex.message}")
    }
}

/**
 * Puts the saved file on the clipboard as a one-path list labelled with a fixed source name and
 * window title. Any exception is discarded, so clipboard trouble never turns a saved merge into a
 * reported failure.
 */
private suspend fun addFilesToClipboard(filePath: String, clipboardService: ClipboardService) {
    try {
        clipboardService.setFilesClipboard(
            paths = listOf(filePath),
            sourceApplication = "Example Toolkit - CSV Merger",
            windowTitle = "Merged CSV File"
        )
    } catch (_: Exception) {
        // Clipboard failures are ignored
    }
}
