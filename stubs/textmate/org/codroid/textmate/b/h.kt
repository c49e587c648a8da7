// A stand-in for the regex library of the TextMate tokenizer org.codroid.textmate (not served by
// any registry reachable here). It compiles grammar patterns with java.util.regex.
package org.codroid.textmate.b

import java.util.regex.Pattern

class h {
    private val cache = HashMap<String, Pattern?>()

    /** Compiles [source]; a pattern java.util.regex rejects gives null and is skipped. */
    @Synchronized
    fun a(source: String): Pattern? = cache.getOrPut(source) {
        try {
            Pattern.compile(source)
        } catch (e: Exception) {
            null
        }
    }
}
