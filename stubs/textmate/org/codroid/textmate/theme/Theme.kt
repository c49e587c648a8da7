// A stand-in for the theme part of the TextMate tokenizer org.codroid.textmate (not served by any
// registry reachable here): theme rules, scope stacks and matching a token's scopes to a colour.
package org.codroid.textmate.theme

/** A theme rule. */
class c(
    val scope: String,
    val parentScopes: List<String>?,
    val index: Int,
    val fontStyle: Byte,
    val foreground: String?,
    val background: String?,
)

/** A scope stack, root to leaf. */
class e(val scopes: List<String>) {
    companion object a {
        fun a(vararg scopes: String): e = e(scopes.toList())
    }
}

/** The style found for a scope stack. */
class StyleAttributes(val fontStyle: Byte, private val foregroundId: UInt, val backgroundId: UInt) {
    /** The foreground colour id (0 = the default colour). */
    fun b(): UInt = foregroundId
}

/** A theme: its rules and the colour map (ids from 1). */
class g private constructor(private val rules: List<c>, private val colors: Map<String, UInt>) {
    companion object a {
        fun a(rules: MutableList<c>): g {
            val colors = LinkedHashMap<String, UInt>()
            rules.forEach { rule ->
                listOfNotNull(rule.foreground, rule.background).forEach { color ->
                    val key = color.uppercase()
                    if (key !in colors) colors[key] = (colors.size + 1).toUInt()
                }
            }
            return g(rules.toList(), colors)
        }
    }

    /** The colour map: id -> "#RRGGBB". */
    fun a(): Map<UInt, String> = colors.entries.associate { it.value to it.key }

    private fun matches(ruleScope: String, scope: String) =
        ruleScope.isNotEmpty() && (scope == ruleScope || scope.startsWith("$ruleScope."))

    /**
     * The style of the rule that fits the deepest scope with the longest selector; the rule with
     * an empty scope is the default. Rule scopes may list several selectors split by commas.
     */
    fun a(stack: e?): StyleAttributes? {
        val scopes = stack?.scopes ?: emptyList()
        var best: c? = null
        var bestDepth = -1
        var bestLength = -1
        for (rule in rules) {
            val selectors = rule.scope.split(',').map { it.trim() }
            for (selector in selectors) {
                val leaf = selector.split(' ').last()
                for (depth in scopes.indices.reversed()) {
                    if (matches(leaf, scopes[depth])) {
                        if (depth > bestDepth || (depth == bestDepth && leaf.length > bestLength)) {
                            best = rule; bestDepth = depth; bestLength = leaf.length
                        }
                        break
                    }
                }
            }
        }
        val default = rules.firstOrNull { it.scope.isEmpty() }
        val rule = best ?: default ?: return null
        val fg = (rule.foreground ?: default?.foreground)?.let { colors[it.uppercase()] } ?: 0u
        val bg = (rule.background ?: default?.background)?.let { colors[it.uppercase()] } ?: 0u
        return StyleAttributes(rule.fontStyle, fg, bg)
    }
}
