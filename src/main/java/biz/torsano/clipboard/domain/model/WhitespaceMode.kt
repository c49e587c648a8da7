package biz.torsano.clipboard.domain.model

/**
 * How the text compare treats whitespace before diffing the lines.
 */
enum class WhitespaceMode(val label: String) {
    DO_NOT_IGNORE("Do not ignore"),
    TRIM_WHITESPACES("Trim whitespaces"),
    IGNORE_WHITESPACES("Ignore whitespaces"),
    IGNORE_WHITESPACES_AND_EMPTY_LINES("Ignore whitespaces and empty lines"),
}
