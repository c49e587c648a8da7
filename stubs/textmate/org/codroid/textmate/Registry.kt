// A stand-in for the TextMate tokenizer org.codroid.textmate (not served by any registry reachable
// here), with only the members the editor calls: a registry that loads grammars by scope name,
// grammar parsing from JSON, and a line tokenizer that follows the grammar's regex rules
// (match / begin / end / patterns / include / repository / name / contentName).
package org.codroid.textmate

import org.codroid.textmate.b.h
import org.codroid.textmate.grammar.RawGrammar
import org.codroid.textmate.grammar.StackFrame
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream

/** Registry options: the regex library and the loader of a grammar by scope name. */
class x(
    val registry: h,
    val loadGrammar: (String) -> RawGrammar?,
)

/** The grammar registry. */
class w(private val options: x) {
    private val grammars = HashMap<String, D?>()

    /** Loads (once) the grammar of [scopeName]; null when there is none. */
    @Synchronized
    fun a(scopeName: String): D? = grammars.getOrPut(scopeName) {
        options.loadGrammar(scopeName)?.let { D(it, options.registry) }
    }
}

/** Grammar file helpers. */
object E {
    /** Parses a grammar file (JSON). */
    fun a(input: InputStream, path: String): RawGrammar {
        val text = input.bufferedReader(Charsets.UTF_8).use { it.readText() }
        return RawGrammar(JSONObject(text))
    }
}

/** A token: [a] start, [b] end (exclusive), [c] scopes root to leaf. */
class Token(private val start: Int, private val end: Int, private val scopes: Array<String>) {
    fun a(): Int = start
    fun b(): Int = end
    fun c(): Array<String> = scopes
}

/** The result of tokenizing one line: [a] tokens, [b] the state for the next line. */
class TokenizeLineResult(private val tokens: Array<Token>, private val state: org.codroid.textmate.grammar.D) {
    fun a(): Array<Token> = tokens
    fun b(): org.codroid.textmate.grammar.D = state
}

/** A compiled grammar. */
class D(private val raw: RawGrammar, private val regex: h) {
    private val root: JSONObject = raw.json
    private val rootScope: String = raw.scopeName

    private fun names(name: String?): List<String> =
        name?.split(' ')?.filter { it.isNotBlank() } ?: emptyList()

    /** The match / begin rules reachable from [patterns], with includes resolved. */
    private fun flatten(patterns: JSONArray?, seen: MutableSet<Any> = HashSet()): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        if (patterns == null) return out
        for (i in 0 until patterns.length()) {
            val rule = patterns.optJSONObject(i) ?: continue
            val include = rule.optString("include", "")
            when {
                include.isNotEmpty() -> {
                    val target: JSONObject? = when {
                        include == "\$self" || include == "\$base" || include == rootScope -> root
                        include.startsWith("#") ->
                            root.optJSONObject("repository")?.optJSONObject(include.substring(1))
                        else -> null
                    }
                    if (target != null && seen.add(include)) {
                        out += if (target.has("match") || target.has("begin")) listOf(target)
                        else flatten(target.optJSONArray("patterns"), seen)
                    }
                }
                rule.has("match") || rule.has("begin") -> out += rule
                rule.has("patterns") -> out += flatten(rule.optJSONArray("patterns"), seen)
            }
        }
        return out
    }

    /** Tokenizes [line] starting from [prev]; [timeLimit] is not used. */
    fun a(line: String, prev: org.codroid.textmate.grammar.D, timeLimit: Int): TokenizeLineResult {
        val frames = prev.frames.toMutableList()
        val tokens = ArrayList<Token>()
        var pos = 0
        fun scopes(extra: List<String> = emptyList()): Array<String> =
            (listOf(rootScope) + frames.flatMap { it.scopes } + extra).toTypedArray()
        fun emit(start: Int, end: Int, extra: List<String> = emptyList()) {
            if (end > start) tokens += Token(start, end, scopes(extra))
        }

        while (pos <= line.length) {
            val top = frames.lastOrNull()
            @Suppress("UNCHECKED_CAST")
            val candidates = if (top != null) top.patterns as List<JSONObject>
            else flatten(root.optJSONArray("patterns"))

            var bestStart = Int.MAX_VALUE
            var bestEnd = -1
            var bestRule: JSONObject? = null
            var endWins = false

            if (top != null) {
                val m = regex.a(top.end)?.matcher(line)
                if (m != null && m.find(pos)) {
                    bestStart = m.start(); bestEnd = m.end(); endWins = true
                }
            }
            for (rule in candidates) {
                val source = rule.optString("match", rule.optString("begin", ""))
                val m = regex.a(source)?.matcher(line) ?: continue
                if (m.find(pos) && m.start() < bestStart) {
                    bestStart = m.start(); bestEnd = m.end(); bestRule = rule; endWins = false
                }
            }

            if (!endWins && bestRule == null) break
            emit(pos, bestStart)

            if (endWins) {
                val frame = frames.removeAt(frames.size - 1)
                // The end match keeps the rule's name but not its contentName.
                val content = names((frame.rule as JSONObject).optString("contentName", null))
                val outer = frame.scopes.dropLast(content.size)
                tokens += Token(bestStart, bestEnd, scopes() + outer)
                pos = bestEnd
                if (bestEnd == bestStart && frames.isEmpty() && pos >= line.length) break
                continue
            }

            val rule = bestRule!!
            val name = names(rule.optString("name", null))
            if (rule.has("match")) {
                emit(bestStart, bestEnd, name)
            } else {
                emit(bestStart, bestEnd, name)
                frames += StackFrame(
                    rule,
                    rule.optString("end", "\\z"),
                    name + names(rule.optString("contentName", null)),
                    flatten(rule.optJSONArray("patterns")),
                )
            }
            // An empty match must not stall the loop.
            pos = if (bestEnd > pos) bestEnd else {
                emit(pos, minOf(pos + 1, line.length))
                pos + 1
            }
            if (bestEnd == bestStart && rule.has("match") && pos > line.length) break
        }
        if (pos < line.length) emit(pos, line.length)
        return TokenizeLineResult(tokens.toTypedArray(), org.codroid.textmate.grammar.D(frames.toList()))
    }
}
