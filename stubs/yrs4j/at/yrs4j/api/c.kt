// Stand-in for the Yrs (y-crdt) binding at.yrs4j (not served by any registry): the library entry.
package at.yrs4j.api

import at.yrs4j.yrslib.YrsBranch
import at.yrs4j.yrslib.YrsStickyIndex

class c private constructor() {
    /** The functions of the (here pure-JVM) library. */
    class Lib internal constructor() {
        fun ysticky_index_from_index(branch: YrsBranch, txn: at.yrs4j.yrslib.a, index: Int, assoc: Byte): YrsStickyIndex? {
            return try {
                YrsStickyIndex(branch.doc.store.stickyAt(index, assoc.toInt()), assoc.toInt())
            } catch (e: IndexOutOfBoundsException) {
                null
            }
        }

        fun ysticky_index_destroy(index: YrsStickyIndex) {}
    }

    companion object {
        @JvmField
        val a: Lib = Lib()

        /** Loads the platform binding; the stand-in needs no natives. */
        @JvmStatic
        fun a(binding: Any) {}
    }
}
