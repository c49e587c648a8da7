/*
 * Sorts clipboard items oldest first by comparing their createdAt values in ascending order.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.ClipboardItem

class EntryTimeComparator : Comparator<ClipboardItem> {
    override fun compare(a: ClipboardItem, b: ClipboardItem): Int {
        return compareValues(a.createdAt, b.createdAt)
    }
}
