package biz.torsano.clipboard.icons

/**
 * Utility functions for proxy host strings.
 */

fun normalizeHost(raw: String): String = stripScheme(raw)

/**
 * Only the first matching prefix is removed, and matching is case-sensitive. Whitespace is trimmed
 * after the prefixes, so leading spaces block prefix removal.
 */
private fun stripScheme(host: String): String {
    return host
        .removePrefix("http://")
        .removePrefix("https://")
        .removePrefix("socks4://")
        .removePrefix("socks5://")
        .trim()
}
