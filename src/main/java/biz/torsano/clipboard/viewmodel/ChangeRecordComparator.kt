/*
 * Orders diff chunks by where they start, using the left start line and falling back to the right
 * start line when the left one is negative.
 */
package biz.torsano.clipboard.viewmodel

import biz.torsano.clipboard.ui.components.DiffChunk
import java.util.Comparator

class ChangeRecordComparator: Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val key1 = (o1 as DiffChunk).startA.takeIf { it >= 0 } ?: o1.startB
        val key2 = (o2 as DiffChunk).startA.takeIf { it >= 0 } ?: o2.startB
        return compareValues(key1, key2)
    }
}
