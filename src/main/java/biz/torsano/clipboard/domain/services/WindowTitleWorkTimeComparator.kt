/*
 * Orders window-title work times by the earliest timestamp among their clipboard items, so the
 * group that started first comes first.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.WindowTitleWorkTime

class WindowTitleWorkTimeComparator : Comparator<WindowTitleWorkTime> {
    override fun compare(a: WindowTitleWorkTime, b: WindowTitleWorkTime): Int {
        // An empty item list falls back to Long.MAX_VALUE, which places such entries last.
        val aFirstEntry = a.clipboardItems.minByOrNull { it.timestamp }?.timestamp ?: Long.MAX_VALUE
        val bFirstEntry = b.clipboardItems.minByOrNull { it.timestamp }?.timestamp ?: Long.MAX_VALUE
        return compareValues(aFirstEntry, bFirstEntry)
    }
}
