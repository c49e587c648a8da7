package biz.torsano.clipboard.domain.services

import com.github.difflib.DiffUtils
import com.github.difflib.patch.DeltaType

/**
 * Computes text diffs as lists of insert and delete edits
 */
class TextDiffer {

    /**
     * Compute text edits to transform oldText into newText
     */
    fun diff(oldText: String, newText: String): List<TextEdit> {
        // Equal texts give no edits; every later path therefore has at least one differing
        // character.
        if (oldText == newText) return emptyList()

        // Find longest common prefix
        var prefix = 0
        while (prefix < minOf(oldText.length, newText.length) &&
               oldText[prefix] == newText[prefix]) {
            prefix++
        }

        // Old text is a prefix of the new text, e.g. "ab" to "abc" gives Insert(2, "c").
        if (prefix == oldText.length) {
            // Only additions
            return listOf(TextEdit.Insert(prefix, newText.substring(prefix)))
        }

        // Find longest common suffix
        var suffix = 0
        // The suffix is limited to what remains after the prefix in both texts, so prefix and
        // suffix never overlap: "aa" to "aaa" has prefix 2 and the earlier return handles it.
        while (suffix < oldText.length - prefix &&
               suffix < newText.length - prefix &&
               oldText[oldText.length - 1 - suffix] == newText[newText.length - 1 - suffix]) {
            suffix++
        }

        // New text is a prefix of the old one, e.g. "abc" to "ab" gives Delete(2, 1).
        if (prefix == newText.length) {
            // Only deletions
            return listOf(TextEdit.Delete(prefix, oldText.length - prefix))
        }

        // The changed middle section
        val oldMiddle = oldText.substring(prefix, oldText.length - suffix)
        val newMiddle = newText.substring(prefix, newText.length - suffix)

        // For small changes, just do simple replacement
        val oldMiddleLen = oldMiddle.length
        val newMiddleLen = newMiddle.length
        // Small middles, or texts with no shared prefix or suffix, become at most one Delete and
        // one Insert at the same position; && binds tighter than ||.
        if (oldMiddleLen <= 50 && newMiddleLen <= 50 || prefix == 0 && suffix == 0) {
            val edits = mutableListOf<TextEdit>()
            if (oldMiddleLen > 0) edits.add(TextEdit.Delete(prefix, oldMiddleLen))
            // Delete comes before Insert at the same position, matching the sort order used for
            // library edits.
            if (newMiddleLen > 0) edits.add(TextEdit.Insert(prefix, newText.substring(prefix, newText.length - suffix)))
            return edits
        }

        // Use the diff library for larger changes
        val oldCodePoints = splitCodePoints(oldMiddle)
        val diff = DiffUtils.diff(oldCodePoints, splitCodePoints(newMiddle))

        // Library positions and sizes count code points within the middle; edits count UTF-16
        // chars like prefix, so they are converted by summing the code points' char counts.
        return mergeEdits(
            diff.deltas
                .flatMap {
                    val position = prefix + oldCodePoints.subList(0, it.source.position).sumOf { cp -> cp.length }
                    val length = it.source.lines.sumOf { cp -> cp.length }
                    when (it.type) {
                        DeltaType.CHANGE -> listOf(
                            TextEdit.Delete(position, length),
                            TextEdit.Insert(position, it.target.lines.joinToString(""))
                        )
                        DeltaType.DELETE -> listOf(TextEdit.Delete(position, length))
                        DeltaType.INSERT -> listOf(TextEdit.Insert(position, it.target.lines.joinToString("")))
                        else -> emptyList<TextEdit>()
                    }
                }
                .sortedWith(compareBy<TextEdit> { it.sortPosition() }.thenBy { it.sortKind() })
        )
    }

    /**
     * Split string into code points for proper emoji handling
     */
    private fun splitCodePoints(s: String): List<String> {
        // Surrogate pairs stay in one element, so an emoji is never split between two edits.
        val result = mutableListOf<String>()
        var i = 0
        while (i < s.length) {
            val codePoint = Character.codePointAt(s, i)
            val charCount = Character.charCount(codePoint)
            result.add(s.substring(i, i + charCount))
            i += charCount
        }
        return result
    }

    /**
     * Merges neighbours after sorting: Deletes at one position add their lengths, and an Insert
     * joins the next Insert at the same position (positions refer to the old text).
     */
    private fun mergeEdits(list: List<TextEdit>): List<TextEdit> {
        if (list.size <= 1) return list
        val out = ArrayList<TextEdit>()
        var iterator = list.first()
        for (i in 1 until list.size) {
            val edit = list[i]
            iterator = when {
                iterator is TextEdit.Delete && edit is TextEdit.Delete &&
                    iterator.position == edit.position -> {
                    TextEdit.Delete(iterator.position, iterator.length + edit.length)
                }
                iterator is TextEdit.Insert && edit is TextEdit.Insert &&
                    iterator.position == edit.position -> {
                    TextEdit.Insert(iterator.position, iterator.text + edit.text)
                }
                else -> {
                    out.add(iterator)
                    edit
                }
            }
        }
        out.add(iterator)
        return out
    }

    private fun TextEdit.sortPosition(): Int = when (this) {
        is TextEdit.Delete -> position
        is TextEdit.Insert -> position
    }

    /**
     * At an equal position a Delete sorts before an Insert.
     */
    private fun TextEdit.sortKind(): Int = when (this) {
        is TextEdit.Delete -> 0
        is TextEdit.Insert -> 1
    }

    /**
     * A text edit: Delete removes a number of characters at a position,
     * Insert inserts a string at a position.
     */
    sealed class TextEdit {
        data class Insert(val position: Int, val text: String) : TextEdit()
        data class Delete(val position: Int, val length: Int) : TextEdit()
    }
}
