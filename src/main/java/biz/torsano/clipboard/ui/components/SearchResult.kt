package biz.torsano.clipboard.ui.components

/**
 * Equality and hashing compare all five fields.
 */
data class SearchResult(
    val startIndex: Int,
    val endIndex: Int,
    val lineNumber: Int,
    val column: Int,
    val lineContent: String
)
