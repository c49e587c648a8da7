// Stand-in for the Yrs (y-crdt) binding at.yrs4j (not served by any registry): the document,
// its options, its root text and its transactions, with only the members the program calls.
package at.yrs4j.c.b

import at.yrs4j.yrslib.YrsBranch

/** Offset kind of text indices; [b] = UTF-16 code units (Kotlin String indices), the only kind kept. */
enum class a { a, b }

/** Document options. */
class c private constructor() {
    var offsetKind: at.yrs4j.c.b.a = at.yrs4j.c.b.a.b
        private set

    fun a(kind: at.yrs4j.c.b.a) {
        offsetKind = kind
    }

    companion object {
        @JvmStatic
        fun b(): c = c()
    }
}

/** A document holding one root text; each document instance is a new client with a random id. */
class b_2 private constructor(@Suppress("unused") private val options: c) {
    internal val store = Store((java.util.concurrent.ThreadLocalRandom.current().nextLong(1L, 1L shl 53)))

    /** Opens a read transaction. */
    fun b(): e = e(this)

    /** Opens a write transaction. */
    fun c(): e = e(this)

    companion object {
        @JvmStatic
        fun a(options: c): b_2 = b_2(options)
    }
}

/** A transaction on a document: state vector, updates and commit. */
class e internal constructor(internal val doc: b_2) {
    private val handle = at.yrs4j.yrslib.a(doc)

    /** Commits (releases) the transaction. */
    fun b() {}

    /** Native transaction handle. */
    fun a(): Any = handle

    /** State vector of the document. */
    fun c(): ByteArray = doc.store.stateVector()

    /** Update holding everything a peer with state vector [stateVector] lacks. */
    fun a(stateVector: ByteArray): ByteArray = doc.store.updateSince(stateVector)

    /** Applies an update (idempotent, any order). */
    fun b(update: ByteArray) {
        doc.store.apply(update)
    }
}

/** The root text of a document. */
class d private constructor(private val doc: b_2, val name: String) {
    private val branch = YrsBranch(doc)

    /** Native branch handle. */
    fun a(): Any = branch

    /** Text content. */
    fun b(txn: e): String = txn.doc.store.text()

    /** Length in UTF-16 units. */
    fun a(txn: e): Int = txn.doc.store.length()

    /** Inserts [chunk] at [index]; [attributes] (formatting) are not kept. */
    fun a(txn: e, index: Int, chunk: String, @Suppress("UNUSED_PARAMETER") attributes: Any?) {
        txn.doc.store.insert(index, chunk)
    }

    /** Removes [length] units from [index]. */
    fun a(txn: e, index: Int, length: Int) {
        txn.doc.store.remove(index, length)
    }

    companion object {
        @JvmStatic
        fun a(doc: b_2, name: String): d = d(doc, name)
    }
}
