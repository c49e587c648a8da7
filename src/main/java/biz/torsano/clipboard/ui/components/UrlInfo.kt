package biz.torsano.clipboard.ui.components

/**
 * Helper class to hold URL breakdown information
 */
internal data class UrlInfo(
    val host: String,
    val path: String,
    val protocol: String,
    val port: String,
    val query: String,
    val fragment: String
)
