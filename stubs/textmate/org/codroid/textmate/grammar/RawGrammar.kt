// A stand-in for the grammar model of the TextMate tokenizer org.codroid.textmate (not served by
// any registry reachable here): the parsed JSON of a grammar, and the rule stack carried from one
// line to the next.
package org.codroid.textmate.grammar

import org.json.JSONObject

/** A grammar as read from its JSON file (scopeName, patterns, repository). */
class RawGrammar(val json: JSONObject) {
    val scopeName: String get() = json.optString("scopeName", "")
}

/** One open begin/end rule: its end pattern and the scopes it adds. */
class StackFrame(val rule: Any, val end: String, val scopes: List<String>, val patterns: List<Any>)

/** The rule stack: the begin/end rules still open at the end of a line. */
class D(val frames: List<StackFrame>) {
    companion object a {
        /** The state before the first line. */
        fun a(): D = D(emptyList())
    }
}
