/*
 * Checks the line chunks, counts and whitespace modes of DiffViewModel, and that
 * DiffMerger.applyEdits turns a DocumentSession holding one text into another. The view model is
 * driven by setTexts and applyIgnoreMode and read back through diffs, addCount and deleteCount.
 */
package biz.torsano.clipboard.tools

import biz.torsano.clipboard.domain.model.WhitespaceMode
import biz.torsano.clipboard.ui.components.ChangeType
import biz.torsano.clipboard.viewmodel.DiffViewModel
import biz.torsano.clipboard.domain.services.TextDiffer
import biz.torsano.clipboard.text.DiffMerger
import biz.torsano.clipboard.icons.DocumentSession
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TextDiffTest {
    @Test
    fun `diff chunks of two texts`() {
        val vm = DiffViewModel()
        // Line b becomes B, and a fifth line e is appended.
        vm.setTexts("a\nb\nc\nd", "a\nB\nc\nd\ne")
        assertEquals(listOf(ChangeType.CHANGE, ChangeType.ADD), vm.diffs.map { it.type })
        val change = vm.diffs[0]
        // The change covers line index 1 on both sides; start and end are equal for a single line,
        // so the end indexes are inclusive.
        assertEquals(listOf(1, 1, 1, 1), listOf(change.startA, change.endA, change.startB, change.endB))
        val add = vm.diffs[1]
        // An added chunk has startA -1 and sits at index 4 on side B.
        assertEquals(listOf(-1, 4, 4), listOf(add.startA, add.startB, add.endB))
        // The counts are per line: the changed line counts as one add and one delete, and the
        // appended e makes the second add.
        assertEquals(2, vm.addCount)
        assertEquals(1, vm.deleteCount)
    }

    @Test
    fun `whitespace modes`() {
        val vm = DiffViewModel()
        // Left has the lines "x = 1" and "  y"; right has "x=1", "y  " and an empty last line
        // after the trailing newline.
        vm.setTexts("x = 1\n  y", "x=1\ny  \n")
        assertEquals(listOf(ChangeType.CHANGE), vm.diffs.map { it.type })
        // Trimming makes "  y" match "y  " but not "x = 1" match "x=1", which leaves that change
        // and the added empty line.
        vm.applyIgnoreMode(WhitespaceMode.TRIM_WHITESPACES)
        assertEquals(listOf(ChangeType.CHANGE, ChangeType.ADD), vm.diffs.map { it.type })
        // Removing all whitespace makes both x lines equal, so only the empty line remains as an
        // addition.
        vm.applyIgnoreMode(WhitespaceMode.IGNORE_WHITESPACES)
        assertEquals(listOf(ChangeType.ADD), vm.diffs.map { it.type })
        vm.applyIgnoreMode(WhitespaceMode.IGNORE_WHITESPACES_AND_EMPTY_LINES)
        assertTrue(vm.diffs.isEmpty())
    }

    @Test
    fun `large edits with emoji and separate inserts apply to the shared document`() = runBlocking {
        val old = "start b\uD83D\uDE00" + "c".repeat(60) + " end"
        val new = "start XbY\uD83D\uDE00" + "c".repeat(60) + "Z end"
        val session = DocumentSession()
        session.withTransaction { txn, _, text -> text.a(txn, 0, old, null) }
        // The text that applyEdits returns must equal new.
        assertEquals(new, DiffMerger.applyEdits(session, old, new, TextDiffer()))
    }
}
