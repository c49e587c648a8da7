package biz.torsano.clipboard.domain.services

/**
 * Strips common proxy/protocol prefixes and surrounding whitespace.
 */
private fun stripUrlPrefixes(raw: String): String {
    // Prefixes are stripped in order, once each; whitespace is trimmed before and after stripping.
    return raw
        .trim()
        .removePrefix("http://")
        .removePrefix("https://")
        .removePrefix("socks4://")
        .removePrefix("socks5://")
        .trim()
}

fun normalizeUrl(raw: String): String {
    return stripUrlPrefixes(raw)
}
