package biz.torsano.clipboard.domain.services

/**
 * Strips common proxy/protocol prefixes and surrounding whitespace.
 */
private fun stripUrlPrefixes(raw: String): String {
    // Prefixes are stripped in order, once each; leading whitespace blocks stripping because trim
    // runs last.
    return raw
        .removePrefix("http://")
        .removePrefix("https://")
        .removePrefix("socks4://")
        .removePrefix("socks5://")
        .trim()
}

fun normalizeUrl(raw: String): String {
    return stripUrlPrefixes(raw)
}
