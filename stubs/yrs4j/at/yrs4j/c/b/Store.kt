// Stand-in for the Yrs (y-crdt) binding at.yrs4j, which no registry serves: a small sequence CRDT
// (one root text per document) with only what the program calls. Not wire-compatible with Yjs.
package at.yrs4j.c.b

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Id of one inserted UTF-16 unit: the inserting client and its per-client clock (0, 1, 2 ...). */
internal data class Id(val client: Long, val clock: Long)

/**
 * One inserted UTF-16 unit. [origin] is the unit left of it when it was inserted (null = start);
 * [lamport] orders concurrent inserts after the same origin.
 */
internal class Item(val id: Id, val lamport: Long, val origin: Id?, val ch: Char) {
    var deleted = false
}

/**
 * The replicated sequence (RGA): items in document order, deleted ones kept as tombstones.
 * State vector = next expected clock per client; an update = blocks of items plus the delete set.
 * Applying is idempotent and order-independent: items wait until their origin and their client's
 * previous clock are present.
 */
internal class Store(private val localClient: Long) {
    private val items = ArrayList<Item>()
    private val byId = HashMap<Id, Item>()
    private val nextClock = HashMap<Long, Long>()
    private val deletes = HashSet<Id>()
    private val pending = HashMap<Long, java.util.TreeMap<Long, Item>>()
    private var maxLamport = 0L
    private var lastIndex = -1

    // ---- local edits (indices in UTF-16 units of the visible text) ----

    fun text(): String {
        val sb = StringBuilder()
        for (item in items) if (!item.deleted) sb.append(item.ch)
        return sb.toString()
    }

    fun length(): Int = items.count { !it.deleted }

    /** Position in [items] of the visible unit at [index], or items.size when index == length. */
    private fun position(index: Int): Int {
        var visible = 0
        for (i in items.indices) {
            if (!items[i].deleted) {
                if (visible == index) return i
                visible++
            }
        }
        if (visible == index) return items.size
        throw IndexOutOfBoundsException("index $index out of 0..$visible")
    }

    fun insert(index: Int, chunk: String) {
        if (chunk.isEmpty()) return
        var origin: Id? = if (index == 0) null else items[position(index - 1)].id
        for (ch in chunk) {
            val clock = nextClock[localClient] ?: 0L
            val item = Item(Id(localClient, clock), maxLamport + 1, origin, ch)
            integrate(item)
            origin = item.id
        }
    }

    fun remove(index: Int, length: Int) {
        if (length <= 0) return
        var i = position(index)
        var left = length
        while (left > 0 && i < items.size) {
            val item = items[i]
            if (!item.deleted) {
                item.deleted = true
                deletes.add(item.id)
                left--
            }
            i++
        }
        if (left > 0) throw IndexOutOfBoundsException("remove past the end of the text")
    }

    // ---- sticky indexes ----

    /** Id of the unit the caret at [index] sticks to (assoc >= 0: the unit right of it; null = end). */
    fun stickyAt(index: Int, assoc: Int): Id? {
        return if (assoc >= 0) {
            val p = position(index)
            if (p == items.size) null else items[p].id
        } else {
            if (index == 0) null else items[position(index - 1)].id
        }
    }

    /** Visible index of a caret stuck to [id]; null id = end (assoc >= 0) or start (assoc < 0). */
    fun resolve(id: Id?, assoc: Int): Int {
        if (id == null) return if (assoc >= 0) length() else 0
        val target = byId[id] ?: throw IllegalStateException("unknown item ${id.client}:${id.clock}")
        var visible = 0
        for (item in items) {
            if (item === target) break
            if (!item.deleted) visible++
        }
        return if (assoc < 0 && !target.deleted) visible + 1 else visible
    }

    // ---- integration ----

    private fun key(a: Item, b: Item): Int {
        val c = a.lamport.compareTo(b.lamport)
        return if (c != 0) c else a.id.client.compareTo(b.id.client)
    }

    private fun integrate(item: Item) {
        var i: Int
        if (item.origin == null) {
            i = 0
        } else {
            val originItem = byId.getValue(item.origin)
            i = if (lastIndex in items.indices && items[lastIndex] === originItem) lastIndex + 1
            else items.indexOfFirst { it === originItem } + 1
        }
        while (i < items.size && key(items[i], item) > 0) i++
        items.add(i, item)
        lastIndex = i
        byId[item.id] = item
        nextClock[item.id.client] = item.id.clock + 1
        if (item.lamport > maxLamport) maxLamport = item.lamport
        if (item.id in deletes) item.deleted = true
    }

    private fun integratePending() {
        var progress = true
        while (progress) {
            progress = false
            for ((client, queue) in pending) {
                while (queue.isNotEmpty()) {
                    val first = queue.firstEntry().value
                    val expected = nextClock[client] ?: 0L
                    if (first.id.clock < expected) { queue.pollFirstEntry(); continue }
                    if (first.id.clock > expected) break
                    if (first.origin != null && first.origin !in byId) break
                    queue.pollFirstEntry()
                    integrate(first)
                    progress = true
                }
            }
            pending.values.removeIf { it.isEmpty() }
        }
    }

    // ---- encoding ----

    fun stateVector(): ByteArray {
        val out = ByteArrayOutputStream()
        writeVar(out, nextClock.size.toLong())
        for ((client, clock) in nextClock) {
            writeVar(out, client)
            writeVar(out, clock)
        }
        return out.toByteArray()
    }

    /** The items and deletes a peer with state vector [sv] lacks; [0,0] (empty vector) = full state. */
    fun updateSince(sv: ByteArray): ByteArray {
        val remote = HashMap<Long, Long>()
        if (sv.isNotEmpty()) {
            val input = ByteArrayInputStream(sv)
            repeat(readVar(input).toInt()) { remote[readVar(input)] = readVar(input) }
        }
        val missing = ArrayList<Item>()
        for (item in items) if (item.id.clock >= (remote[item.id.client] ?: 0L)) missing.add(item)
        for (queue in pending.values) missing.addAll(queue.values)
        missing.sortWith(compareBy<Item>({ it.id.client }, { it.id.clock }))

        // Runs of one client's consecutive units typed one after another are written as one block.
        val blocks = ArrayList<List<Item>>()
        var run = ArrayList<Item>()
        for (item in missing) {
            val prev = run.lastOrNull()
            if (prev != null && !(item.id.client == prev.id.client && item.id.clock == prev.id.clock + 1 &&
                        item.lamport == prev.lamport + 1 && item.origin == prev.id)) {
                blocks.add(run)
                run = ArrayList()
            }
            run.add(item)
        }
        if (run.isNotEmpty()) blocks.add(run)

        val out = ByteArrayOutputStream()
        writeVar(out, blocks.size.toLong())
        for (block in blocks) {
            val first = block[0]
            writeVar(out, first.id.client)
            writeVar(out, first.id.clock)
            writeVar(out, first.lamport)
            if (first.origin == null) {
                out.write(0)
            } else {
                out.write(1)
                writeVar(out, first.origin.client)
                writeVar(out, first.origin.clock)
            }
            writeVar(out, block.size.toLong())
            for (item in block) writeVar(out, item.ch.code.toLong())
        }
        val sortedDeletes = deletes.sortedWith(compareBy<Id>({ it.client }, { it.clock }))
        val ranges = ArrayList<LongArray>()
        for (id in sortedDeletes) {
            val last = ranges.lastOrNull()
            if (last != null && last[0] == id.client && last[1] + last[2] == id.clock) last[2]++
            else ranges.add(longArrayOf(id.client, id.clock, 1))
        }
        writeVar(out, ranges.size.toLong())
        for (r in ranges) r.forEach { writeVar(out, it) }
        return out.toByteArray()
    }

    fun apply(update: ByteArray) {
        if (update.isEmpty()) return
        val input = ByteArrayInputStream(update)
        val incoming = ArrayList<Item>()
        repeat(readVar(input).toInt()) {
            val client = readVar(input)
            val clock = readVar(input)
            val lamport = readVar(input)
            var origin: Id? = when (input.read()) {
                0 -> null
                1 -> Id(readVar(input), readVar(input))
                else -> throw IllegalArgumentException("malformed update")
            }
            val count = readVar(input)
            for (k in 0 until count) {
                val item = Item(Id(client, clock + k), lamport + k, origin, readVar(input).toInt().toChar())
                incoming.add(item)
                origin = item.id
            }
        }
        val newDeletes = ArrayList<Id>()
        repeat(readVar(input).toInt()) {
            val client = readVar(input)
            val clock = readVar(input)
            val len = readVar(input)
            for (k in 0 until len) newDeletes.add(Id(client, clock + k))
        }
        for (id in newDeletes) {
            deletes.add(id)
            byId[id]?.deleted = true
        }
        for (item in incoming) {
            if (item.id in byId) continue
            if (item.lamport > maxLamport) maxLamport = item.lamport
            pending.getOrPut(item.id.client) { java.util.TreeMap() }.putIfAbsent(item.id.clock, item)
        }
        integratePending()
    }

    private fun writeVar(out: ByteArrayOutputStream, value: Long) {
        require(value >= 0) { "negative value" }
        var v = value
        while (v >= 0x80) {
            out.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        out.write(v.toInt())
    }

    private fun readVar(input: ByteArrayInputStream): Long {
        var result = 0L
        var shift = 0
        while (true) {
            val b = input.read()
            if (b < 0) throw IllegalArgumentException("truncated update")
            result = result or ((b and 0x7F).toLong() shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
            if (shift > 63) throw IllegalArgumentException("malformed varint")
        }
    }
}
