package biz.torsano.clipboard.text

object TextSanitizer {

    /**
     * Keeps printable ASCII, tab, line breaks and the printable Latin-1 range;
     * every other character becomes a space.
     */
    fun sanitize(text: String): String {
        // Each character maps to exactly one, so the length never changes; an emoji (two UTF-16
        // units) becomes two spaces.
        return text.map { char ->
            when {
                char.code in 0x20..0x7E -> char
                char == '\n' || char == '\r' || char == '\t' -> char
                char.code in 0xA0..0xFF -> char
                else -> ' '
            }
        }.joinToString("")
    }
}
