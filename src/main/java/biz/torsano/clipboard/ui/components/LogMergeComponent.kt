/*
 * Shows a Compose screen that takes the file paths of a clipboard item, keeps the ones that look
 * like logs, and lets the user merge them into one chronologically sorted text once at least two
 * remain. The merge runs on the IO dispatcher. It reads every file and parses a timestamp from
 * each line, trying the user's optional regex|format pairs before the built-in list. Untimed lines
 * are attached to the timed line before them, all lines are sorted, and timed lines are rewritten
 * with a reformatted timestamp and an optional source name. The result can be copied as text, or
 * saved through a native save dialog and then put on the clipboard as a file. All screen state is
 * held in remembered Compose state, so it survives recomposition but is reset when the content
 * leaves composition.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.domain.services.ClipboardService
import biz.torsano.clipboard.icons.iconFont
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log File Merger Component
 *
 * Provides functionality to merge multiple log files by timestamp.
 */


@Composable
fun LogMergerContent(
    item: ClipboardItem?,
    onDismiss: () -> Unit,
    service: ClipboardService
) {
    // Component state
    var mergedResult by remember { mutableStateOf("") }
    // Set before the merge coroutine starts and cleared in its finally block, so the merge button
    // stays disabled and shows "Merging..." for the whole run, including runs that throw.
    var isMerging by remember { mutableStateOf(false) }
    // Null hides the error card. Starting a merge resets it, but a failed save sets it without
    // clearing mergedResult, so an error and an earlier result can be shown together.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Used only to format output. Sorting uses epoch milliseconds, so this pattern never changes
    // the order. An invalid pattern makes the merge fail, and the formatter's message appears in
    // the error card.
    var timestampFormat by remember { mutableStateOf("yyyy-MM-dd HH:mm:ss") }
    var includeSourceNames by remember { mutableStateOf(true) }
    // The text is kept while the switch is off but is passed to the merge only when
    // useCustomPatterns is true. Turning the switch off disables the patterns without losing them.
    var customPattern by remember { mutableStateOf("") }
    var useCustomPatterns by remember { mutableStateOf(false) }

    // The scope is tied to this composable's place in composition, so a merge or save still
    // running when the content leaves composition is cancelled with it.
    val coroutineScope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "Log File Merger",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = "Merge multiple log files by timestamp. Files will be sorted chronologically and can optionally include source filenames.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Get log files from current item
        val filePaths = item?.takeIf { it.contentType == ContentType.FILES }?.filePaths

        // Covers a null item, an item whose content type isn't FILES, and a FILES item with a null
        // or empty path list. Each of these shows the "No log files found" card.
        if (!filePaths.isNullOrEmpty()) {
            // The name is the text after the last / or \, lowercased. Because && binds tighter
            // than ||, a name is kept when it ends in .log, or when it ends in .txt and contains
            // "log" anywhere. Example: "App.LOG" and "catalog.txt" pass; "notes.txt" and "log.csv"
            // don't.
            val logFiles = filePaths
                .filter { it.isNotBlank() }
                .filter { val name = it.split("/", "\\").last().lowercase(); name.endsWith(".log") || name.endsWith(".txt") && name.contains("log") }

            // With fewer than two matches the count is shown instead. It can be 0 even when the
            // clipboard held files, because none had a log-like name.
            if (logFiles.size >= 2) {
                // Log files list
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "Log Files to Merge (${logFiles.size} files):",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )

                        // Files are listed in clipboard order. The merge reads them in the same
                        // order, which also decides how lines with equal timestamps from different
                        // files are ordered in the result.
                        logFiles.forEach { filePath ->
                            val fileName = filePath.split("/", "\\").lastOrNull() ?: filePath

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The glyph is drawn with the icon font, so fileIconFor returns a
                                // code point rather than readable text.
                                Text(
                                    text = fileIconFor(fileName),
                                    fontFamily = iconFont,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.padding(end = 8.dp)
                                )
                                Text(
                                    text = fileName,
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                }

                // Merge settings
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "Merge Settings",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(bottom = 16.dp)
                        )

                        // Output timestamp format
                        OutlinedTextField(
                            value = timestampFormat,
                            onValueChange = { timestampFormat = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Output Timestamp Format") },
                            placeholder = { Text("yyyy-MM-dd HH:mm:ss") },
                            supportingText = { Text("All timestamps will be converted to this unified format for sorting") },
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        // Custom patterns toggle
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Switch(
                                checked = useCustomPatterns,
                                onCheckedChange = { useCustomPatterns = it }
                            )
                            Text(
                                text = "Add additional timestamp patterns",
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(start = 8.dp)
                            )
                        }

                        // Additional timestamp patterns, only shown when enabled
                        if (useCustomPatterns) {
                            Spacer(modifier = Modifier.height(8.dp))
                            // The text is read by parseTimestamp, which splits it on commas and
                            // then on "|". Keep the hint texts in step with those splitting rules.
                            OutlinedTextField(
                                value = customPattern,
                                onValueChange = { customPattern = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Additional Timestamp Patterns (Advanced)") },
                                placeholder = { Text("\\w{3} \\d{2}, \\d{4} \\d{2}:\\d{2}:\\d{2} [AP]M|MMM dd, yyyy hh:mm:ss a") },
                                supportingText = { Text("Optional: regex|format pairs, comma-separated. Built-in patterns handle most logs automatically.") },
                                maxLines = 3,
                            )
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        // Include source filenames toggle
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Switch(
                                checked = includeSourceNames,
                                onCheckedChange = { includeSourceNames = it }
                            )
                            Text(
                                text = "Include source filenames",
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(start = 8.dp)
                            )
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        Text(
                            text = "Built-in patterns include: ISO 8601, [YYYY-MM-DD HH:mm:ss], MMM dd, yyyy hh:mm:ss a, Apache/Nginx logs, and more. Add custom patterns only for unusual timestamp formats not covered by the built-in ones.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // The click clears the error and marks the merge busy before launching. After the
                // next recomposition the button is disabled, so further clicks are ignored until
                // the run ends.
                Button(
                    onClick = {
                        isMerging = true
                        errorMessage = null

                        coroutineScope.launch {
                            // On success the previous result is replaced as a whole. On failure
                            // mergedResult keeps its old value and only errorMessage changes.
                            try {
                                // Reading and sorting run on the IO dispatcher, so the window
                                // stays responsive and "Merging..." is shown until they finish.
                                mergedResult = withContext(Dispatchers.IO) {
                                    mergeLogFiles(
                                        files = logFiles,
                                        timestampFormat = timestampFormat,
                                        customPatterns = if (useCustomPatterns) customPattern else null,
                                        includeSourceNames = includeSourceNames
                                    )
                                }
                            } catch (e: Exception) {
                                // The wrapped messages nest. A missing file, for example, shows as
                                // "Error merging log files: Failed to merge log files: Log file
                                // not found: <path>".
                                errorMessage = "Error merging log files: ${e.message}"
                            } finally {
                                isMerging = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isMerging
                ) {
                    if (isMerging) {
                        Text("Merging...")
                    } else {
                        Text("Merge Log Files")
                    }
                }

                // Error message
                errorMessage?.let { message ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                    ) {
                        Text(
                            text = message,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                }

                // Result display
                if (mergedResult.isNotEmpty()) {
                    // Shown only for a non-empty result. Merging files that hold only blank lines
                    // therefore shows neither a result nor an error.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Merged Log Result",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Medium
                                )

                                // Action buttons
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Button(
                                        onClick = {
                                            coroutineScope.launch {
                                                // Copies the current merged text as text content,
                                                // tagged with fixed source application and window
                                                // title strings.
                                                service.setTextClipboard(
                                                    text = mergedResult,
                                                    sourceApplication = "Cunning Tools - Log Merger",
                                                    windowTitle = "Merged Log Data"
                                                )
                                            }
                                        },
                                        colors = ButtonDefaults.buttonColors()
                                    ) {
                                        Text("Copy")
                                    }

                                    Button(
                                        onClick = {
                                            coroutineScope.launch {
                                                try {
                                                    // Save the file first
                                                    val filePath = withContext(Dispatchers.IO) { saveMergedLog(mergedResult) }
                                                    if (filePath != null) {
                                                        // Send the file as clipboard content
                                                        sendMergedLog(filePath,service)

                                                    }
                                                } catch (e: Exception) {
                                                    // The message is wrapped twice, e.g. "Error saving
                                                    // file: Failed to save log file: <cause>". The
                                                    // merged result stays on screen.
                                                    errorMessage =  "Error saving file: ${e.message}"
                                                }
                                            }
                                        },
                                        colors = ButtonDefaults.buttonColors()
                                    ) {
                                        Text("Save")
                                    }
                                }
                            }

                            Spacer(modifier = Modifier.height(16.dp))

                            // Read-only view. onValueChange ignores input, so the field always
                            // shows mergedResult.
                            OutlinedTextField(
                                value = mergedResult,
                                onValueChange = {  },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(400.dp),
                                readOnly = true,
                                textStyle = TextStyle(
                                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                                    fontFamily = FontFamily.Monospace
                                ),
                                maxLines = Int.MAX_VALUE,
                            )
                        }
                    }
                }
            } else {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) {
                    Text(
                        text = "At least 2 log files are required for merging. Found ${logFiles.size} log file(s).",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        } else {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
            ) {
                Text(
                    text = "No log files found in clipboard. Copy log files to clipboard to use this feature.",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    modifier = Modifier.padding(16.dp)
                )
            }
        }
    }
}

/**
 * Applies the same test as the list filter: after lowercasing, .log, or .txt with "log" in the
 * name. Any other name gets the second glyph.
 */
private fun fileIconFor(fileName: String): String {
    val lower = fileName.lowercase()
    return if (lower.endsWith(".log") || (lower.endsWith(".txt") && lower.contains("log"))) {
        "\uf15c"
    } else {
        "\uf15b"
    }
}

/**
 * Errors from setFilesClipboard are caught and dropped, so the caller continues as if the
 * clipboard had been updated.
 */
private suspend fun sendMergedLog(filePath: String, service: ClipboardService) {
    try {
        // Use the service to set the file as clipboard content
        service.setFilesClipboard(
            listOf(filePath),
            sourceApplication = "Cunning Tools - Log Merger",
            windowTitle = "Merged Log File"
        )
    } catch (e: Exception) {
        // Clipboard failures are ignored; the file has already been saved
    }
}

/**
 * Returns the absolute path that was written. Returns null when the dialog is cancelled or the
 * user declines to replace an existing file. Any exception is rethrown with a "Failed to save log
 * file:" prefix.
 */
private fun saveMergedLog(mergedContent: String): String? {
    return try {
        // The default name uses local time to the second in the pattern yyyyMMdd_HHmmss. Two saves
        // within the same second therefore propose the same name.
        val timestamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault())
            .format(java.util.Date())
        val defaultFilename = "merged_logs_$timestamp.log"

        // An invisible Frame owns the dialog. It is disposed both when a file was chosen and when
        // the dialog was cancelled.
        val frame = java.awt.Frame()
        val fileDialog = java.awt.FileDialog(
            frame,
            "Save Merged Log As...",
            java.awt.FileDialog.SAVE
        )
        fileDialog.file = defaultFilename
        // A save FileDialog is modal, so this call blocks until the user confirms or cancels.
        // directory and file are read only after it returns.
        fileDialog.isVisible = true

        val selectedDirectory = fileDialog.directory
        val selectedFile = fileDialog.file

        // Either value is null when the dialog was cancelled.
        if (selectedDirectory != null && selectedFile != null) {
            var file = java.io.File(selectedDirectory, selectedFile)
            frame.dispose()

            // Ensure file name ends with .log
            if (!file.name.lowercase().endsWith(".log")) {
                // The extension is appended, not swapped: "merged.txt" becomes "merged.txt.log".
                // The name changed after the dialog closed, so an existing file under the new name
                // gets its own replace prompt.
                file = File(file.absolutePath + ".log")
                // The prompt has no parent window. Choosing "No" or closing it returns null
                // without writing. A name that already ends in .log skips this check, and an
                // existing file is then overwritten without a prompt from this code.
                if (file.exists() && javax.swing.JOptionPane.showConfirmDialog(
                        null,
                        "${file.name} already exists. Do you want to replace it?",
                        "Save Merged Log As...",
                        javax.swing.JOptionPane.YES_NO_OPTION
                    ) != javax.swing.JOptionPane.YES_OPTION
                ) {
                    return null
                }
            }

            // writeText writes UTF-8 and replaces any existing contents of the file.
            file.writeText(mergedContent)
            return file.absolutePath
        }

        frame.dispose()
        null
    } catch (e: Exception) {
        // Every failure, write errors included, becomes a plain Exception that keeps only the
        // cause's message.
        throw Exception("Failed to save log file: ${e.message}")
    }
}

/**
 * Merge multiple log files by timestamp
 */
internal fun mergeLogFiles(
    files: List<String>,
    timestampFormat: String,
    customPatterns: String?,
    includeSourceNames: Boolean
): String {
    // Any failure is rethrown as a plain Exception whose message starts "Failed to merge log
    // files:". This covers a missing file, a read error and an invalid output format.
    return try {
        val allEntries = mutableListOf<LogEntry>()
        // Records the entries whose own line had no parseable timestamp. Membership is by
        // instance, not equals, so an untimed line can't be confused with an identical entry
        // elsewhere.
        val untimed = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<LogEntry, Boolean>())

        // Read all log files
        files.forEach { filePath ->
            val file = File(filePath)
            // A single missing file aborts the whole merge, and nothing is returned.
            if (!file.exists()) {
                throw Exception("Log file not found: $filePath")
            }

            val sourceName = filePath.split("/", "\\").lastOrNull() ?: filePath
            // readLines uses UTF-8 and loads the whole file into memory. Blank lines are dropped,
            // and lines without a timestamp, such as stack trace lines, take the timestamp of the
            // line before them so they stay with their entry.
            var lastTimestamp = Long.MIN_VALUE
            file.readLines().forEach { line ->
                if (line.isNotBlank()) {
                    val parsed = parseTimestamp(line, customPatterns)
                    // Example: the lines "10:00:01 ERROR x", "  at Foo.bar", "10:00:02 INFO y" get
                    // the values parsed for 10:00:01, 10:00:01 and 10:00:02. lastTimestamp
                    // restarts for every file, so lines before a file's first timestamp keep
                    // Long.MIN_VALUE and sort to the very top.
                    val timestamp = if (parsed == Long.MIN_VALUE) lastTimestamp else parsed.also { lastTimestamp = it }
                    allEntries.add(LogEntry(
                        timestamp = timestamp,
                        originalLine = line,
                        sourceFile = sourceName
                    ))
                    // Marks only lines that used the inherited value, so the output step can print
                    // them unchanged.
                    if (parsed == Long.MIN_VALUE) untimed.add(allEntries.last())
                }
            }
        }

        // Sort by timestamp
        allEntries.sortBy { it.timestamp }

        // Build result
        val result = StringBuilder()
        // Built once for all entries, using the default locale. An invalid pattern throws here
        // even when there is nothing to output.
        val outputFormatter = java.text.SimpleDateFormat(timestampFormat, java.util.Locale.getDefault())

        // By this point sortBy has reordered allEntries, and it is stable. Entries with the same
        // timestamp keep their reading order, so a continuation line stays right after its parent,
        // and each file's group of equal times comes in file order.
        allEntries.forEach { entry ->
            if (entry in untimed) {
                // Untimed lines are written as they were, with no timestamp or source prefix,
                // directly under the entry they were attached to.
                result.appendLine(entry.originalLine)
                return@forEach
            }
            // Times are shown in the default time zone, whatever offset the line carried.
            // Time-only lines parse onto the epoch date and syslog lines into the epoch year, so
            // they display that date and sort before fully dated lines.
            val formattedTime = outputFormatter.format(java.util.Date(entry.timestamp))
            // Only a timestamp at the very start is stripped. A timestamp found later in the line
            // stays in the text, so it appears twice in the output.
            val cleanedLine = stripTimestampPrefix(entry.originalLine)
            if (includeSourceNames) {
                result.appendLine("[$formattedTime] [${entry.sourceFile}] $cleanedLine")
            } else {
                result.appendLine("[$formattedTime] $cleanedLine")
            }
        }

        // Kotlin's appendLine adds "\n", so every line ends with "\n", including the last, and an
        // empty entry list yields an empty string.
        result.toString()
    } catch (e: Exception) {
        throw Exception("Failed to merge log files: ${e.message}")
    }
}

/**
 * Parse timestamp from log line using common patterns
 */
private fun parseTimestamp(line: String, customPatterns: String?): Long {
    // The outer try turns any unexpected exception into the same "no timestamp" result as a line
    // with no match.
    return try {
        // Try custom patterns first
        if (!customPatterns.isNullOrBlank()) {
            // The custom text is a comma-separated list of "regex|format" entries. An entry is
            // skipped unless it splits into exactly two parts on "|". A regex that itself contains
            // "|" or "," is cut apart and ignored, or fails to compile and is skipped, so the
            // built-in patterns below are still tried.
            customPatterns.split(",").forEach { pattern ->
                val parts = pattern.trim().split("|")
                if (parts.size == 2) {
                    // An invalid regex skips this entry instead of failing the merge.
                    val regex = runCatching { parts[0].trim().toRegex() }.getOrNull() ?: return@forEach
                    val format = parts[1].trim()
                    // find searches anywhere in the line, not only at its start.
                    val match = regex.find(line)
                    if (match != null) {
                        // When the regex matches but the format can't parse the match, the next
                        // custom entry is tried, then the built-in list.
                        val timestamp = parseWithLocales(match.value, format)
                        if (timestamp != null) return timestamp
                    }
                }
            }
        }

        // Try common log timestamp patterns
        val commonPatterns = listOf(
            // ISO 8601 formats
            // XXX reads Z and +02:00, XX reads +0200.
            "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}(Z|[+-]\\d{2}:\\d{2})".toRegex() to "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}[+-]\\d{4}".toRegex() to "yyyy-MM-dd'T'HH:mm:ss.SSSXX",
            "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(Z|[+-]\\d{2}:\\d{2})".toRegex() to "yyyy-MM-dd'T'HH:mm:ssXXX",
            "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[+-]\\d{4}".toRegex() to "yyyy-MM-dd'T'HH:mm:ssXX",
            "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}".toRegex() to "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}".toRegex() to "yyyy-MM-dd'T'HH:mm:ss",
            "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}".toRegex() to "yyyy-MM-dd HH:mm:ss.SSS",
            "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}".toRegex() to "yyyy-MM-dd HH:mm:ss",
            // Common US formats
            "\\w{3} \\d{2}, \\d{4} \\d{2}:\\d{2}:\\d{2} [AP]M".toRegex() to "MMM dd, yyyy hh:mm:ss a",
            // Common log formats
            "\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\]".toRegex() to "'['yyyy-MM-dd HH:mm:ss']'",
            "\\d{2}/\\w{3}/\\d{4}:\\d{2}:\\d{2}:\\d{2} [+-]\\d{4}".toRegex() to "dd/MMM/yyyy:HH:mm:ss Z", // Apache/Nginx
            // Syslog format
            "\\w{3} \\d{1,2} \\d{2}:\\d{2}:\\d{2}".toRegex() to "MMM dd HH:mm:ss",
            "\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}".toRegex() to "yyyy/MM/dd HH:mm:ss",
            "\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}".toRegex() to "MM-dd-yyyy HH:mm:ss",
            // Time-only formats
            "\\d{2}:\\d{2}:\\d{2}\\.\\d{3}".toRegex() to "HH:mm:ss.SSS",
            "\\d{2}:\\d{2}:\\d{2}".toRegex() to "HH:mm:ss"
        )

        // The first pattern in list order that both matches and parses wins, so longer forms must
        // precede their prefixes. For "…T10:00:00.123Z" the millisecond-and-zone pattern wins
        // before the time-only one could pick out "10:00:00". The list is rebuilt and its regexes
        // compiled on every call.
        for ((pattern, format) in commonPatterns) {
            val match = pattern.find(line)
            if (match != null) {
                val timestamp = parseWithLocales(match.value, format)
                if (timestamp != null) return timestamp
            }
        }

        // If no timestamp found, return Long.MIN_VALUE so the caller can attach the line to the
        // entry before it
        Long.MIN_VALUE
    } catch (_: Exception) {
        // Same sentinel as the no-match case, so the caller attaches the line to the entry before
        // it.
        Long.MIN_VALUE
    }
}

/**
 * Using the first anchored pattern that changes the line, removes a leading timestamp and the
 * whitespace after it, then trims both ends. Example: "12:30:05.250 INFO start" loses
 * "12:30:05.250 " and becomes "INFO start". Offsets here accept an optional colon, so both +02:00
 * and +0200 are removed.
 */
private fun stripTimestampPrefix(line: String): String {
    val patterns = listOf(
        "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}(Z|[+-]\\d{2}:?\\d{2})\\s*".toRegex(),
        "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(Z|[+-]\\d{2}:?\\d{2})\\s*".toRegex(),
        "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\s*".toRegex(),
        "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\s*".toRegex(),
        "^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\s*".toRegex(),
        "^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\s*".toRegex(),
        "^\\w{3} \\d{2}, \\d{4} \\d{2}:\\d{2}:\\d{2} [AP]M\\s*[-]?\\s*".toRegex(),
        "^\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\]\\s*".toRegex(),
        "^\\d{2}/\\w{3}/\\d{4}:\\d{2}:\\d{2}:\\d{2} [+-]\\d{4}\\s*".toRegex(),
        "^\\w{3} \\d{1,2} \\d{2}:\\d{2}:\\d{2}\\s*".toRegex(),
        "^\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}\\s*".toRegex(),
        "^\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}\\s*".toRegex(),
        "^\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\s*".toRegex(),
        "^\\d{2}:\\d{2}:\\d{2}\\s*".toRegex()
    )

    // Order matters as in parseTimestamp. If the seconds-only pattern came before the millisecond
    // one, "12:30:05.250 INFO" would lose only "12:30:05" and keep ".250 INFO".
    for (pattern in patterns) {
        val replaced = pattern.replace(line, "")
        if (replaced != line) {
            // trim also removes trailing whitespace. The US-format pattern additionally eats a "-"
            // separator after the AM/PM marker.
            return replaced.trim()
        }
    }
    // Lines without a leading timestamp are returned unchanged, so the caller prints them in full
    // after the reformatted time.
    return line
}

/**
 * Tries the default locale, then English, then US, and returns the first successful parse as epoch
 * milliseconds; null means none of them parsed. English month names such as "Mar" fail under a
 * non-English default locale and succeed on the second try.
 */
private fun parseWithLocales(value: String, format: String): Long? {
    val locales = listOf(java.util.Locale.getDefault(), java.util.Locale.ENGLISH, java.util.Locale.US)
    for (loc in locales) {
        try {
            // A new formatter is created for each attempt. It is lenient by default, so
            // out-of-range fields roll over, e.g. month 13 moves into the next year.
            val sdf = java.text.SimpleDateFormat(format, loc)
            val date = sdf.parse(value)
            // Formats without a zone or offset are read in the default time zone.
            return date.time
        } catch (_: Exception) { }
    }
    return null
}
