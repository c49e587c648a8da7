// Stand-in for the Yrs (y-crdt) binding at.yrs4j (not served by any registry): sticky index
// encoding ({"item":{"client":..,"clock":..},"assoc":..}) and resolution.
package at.yrs4j.api

import at.yrs4j.c.b.Id
import at.yrs4j.yrslib.YrsStickyIndex

class b_2 private constructor() {
    /** A resolved sticky index: [a] is the index in the text. */
    class a internal constructor(@JvmField val a: Int)

    companion object {
        private val itemPattern = Regex("\"item\"\\s*:\\s*\\{([^}]*)\\}")
        private val clientPattern = Regex("\"client\"\\s*:\\s*(\\d+)")
        private val clockPattern = Regex("\"clock\"\\s*:\\s*(\\d+)")
        private val assocPattern = Regex("\"assoc\"\\s*:\\s*(-?\\d+)")

        /** Encodes as JSON. */
        @JvmStatic
        fun a(index: YrsStickyIndex): String? {
            val item = index.item?.let { "{\"client\":${it.client},\"clock\":${it.clock}}" } ?: "null"
            return "{\"item\":$item,\"assoc\":${index.assoc}}"
        }

        /** Decodes from JSON; null when the text holds no sticky index. */
        @JvmStatic
        fun a(json: String): YrsStickyIndex? {
            val assoc = assocPattern.find(json)?.groupValues?.get(1)?.toInt() ?: return null
            val itemBody = itemPattern.find(json)?.groupValues?.get(1)
            if (itemBody == null) {
                return if (Regex("\"item\"\\s*:\\s*null").containsMatchIn(json)) YrsStickyIndex(null, assoc) else null
            }
            val client = clientPattern.find(itemBody)?.groupValues?.get(1)?.toLong() ?: return null
            val clock = clockPattern.find(itemBody)?.groupValues?.get(1)?.toLong() ?: return null
            return YrsStickyIndex(Id(client, clock), assoc)
        }

        /** Resolves against the document's current text; throws when the item is not known yet. */
        @JvmStatic
        fun a(index: YrsStickyIndex, doc: at.yrs4j.c.b.b_2): a = a(doc.store.resolve(index.item, index.assoc))
    }
}
