/*
 * Holds one log line together with its timestamp and the file it came from.
 */
package biz.torsano.clipboard.ui.components

data class LogEntry(
    val timestamp: Long,
    val originalLine: String,
    val sourceFile: String
)
