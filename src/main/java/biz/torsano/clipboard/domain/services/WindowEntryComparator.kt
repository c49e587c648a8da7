/*
 * Orders clipboard items chronologically by createdAt, earliest first; equal values compare as
 * zero.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.ClipboardItem

class WindowEntryComparator : Comparator<ClipboardItem> {
    override fun compare(a: ClipboardItem, b: ClipboardItem): Int {
        return compareValues(a.createdAt, b.createdAt)
    }
}
