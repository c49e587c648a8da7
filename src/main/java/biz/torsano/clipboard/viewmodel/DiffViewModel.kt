/*
 * Holds two texts and the line diff between them as Compose state for the UI to observe. Every
 * setter is private, so setTexts and applyIgnoreMode are the only ways in. Each of them stores its
 * input and then reruns recomputeDiff. That step splits both texts into lines, normalizes them by
 * the whitespace mode and diffs them with java-diff-utils. It then rebuilds the sorted chunk list
 * and the added and deleted line counts.
 */
package biz.torsano.clipboard.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import biz.torsano.clipboard.ui.components.ChangeType
import biz.torsano.clipboard.ui.components.DiffChunk
import biz.torsano.clipboard.domain.model.WhitespaceMode
import com.github.difflib.DiffUtils

class DiffViewModel : ViewModel() {

    var leftText by mutableStateOf("")
        private set
    var rightText by mutableStateOf("")
        private set

    var leftLines by mutableStateOf(emptyList<String>())
        private set
    var rightLines by mutableStateOf(emptyList<String>())
        private set

    var diffs by mutableStateOf(emptyList<DiffChunk>())
        private set

    var addCount by mutableStateOf(0)
        private set
    var deleteCount by mutableStateOf(0)
        private set

    var ignoreMode: WhitespaceMode by mutableStateOf(WhitespaceMode.DO_NOT_IGNORE)
        private set

    fun setTexts(left: String, right: String) {
        leftText = left
        rightText = right
        recomputeDiff()
    }

    fun applyIgnoreMode(mode: WhitespaceMode) {
        ignoreMode = mode
        recomputeDiff()
    }

    private fun recomputeDiff() {

        // Splitting on \n turns a trailing newline into a final empty line, so "a\n" becomes ["a",
        // ""].
        leftLines = leftText.split("\n")
        rightLines = rightText.split("\n")

        // TRIM removes only outer whitespace, while IGNORE removes every whitespace run, so "a b"
        // equals "ab". The last mode also drops lines left empty, so diff positions count only the
        // remaining lines.
        val leftPreProcessed = when(ignoreMode) {
            WhitespaceMode.DO_NOT_IGNORE -> leftLines
            WhitespaceMode.TRIM_WHITESPACES -> leftLines.map { it.trim() }
            WhitespaceMode.IGNORE_WHITESPACES -> leftLines.map { it.replace("\\s+".toRegex(), "") }
            WhitespaceMode.IGNORE_WHITESPACES_AND_EMPTY_LINES -> leftLines.map { it.replace("\\s+".toRegex(), "") }.filter { it.isNotEmpty() }
        }

        val rightPreProcessed = when(ignoreMode) {
            WhitespaceMode.DO_NOT_IGNORE -> rightLines
            WhitespaceMode.TRIM_WHITESPACES -> rightLines.map { it.trim() }
            WhitespaceMode.IGNORE_WHITESPACES -> rightLines.map { it.replace("\\s+".toRegex(), "") }
            WhitespaceMode.IGNORE_WHITESPACES_AND_EMPTY_LINES -> rightLines.map { it.replace("\\s+".toRegex(), "") }.filter { it.isNotEmpty() }
        }

        val patch = DiffUtils.diff(leftPreProcessed, rightPreProcessed)

        diffs = patch.deltas.map {
            // An empty side gets -1 for both start and end. Otherwise the end is inclusive, so
            // position 3 with size 2 gives 3..4. The raw starts keep the library position even for
            // an empty side.
            DiffChunk(
                startA = if(it.source.size() == 0) -1 else it.source.position,
                endA = if(it.source.size() == 0) -1 else it.source.position + it.source.size() - 1,
                startB = if(it.target.size() == 0) -1 else it.target.position,
                endB = if(it.target.size() == 0) -1 else it.target.position + it.target.size() - 1,
                type = if(it.type == com.github.difflib.patch.DeltaType.INSERT) ChangeType.ADD
                    else if(it.type == com.github.difflib.patch.DeltaType.DELETE) ChangeType.DELETE
                    else ChangeType.CHANGE,
                rawStartA = it.source.position,
                rawStartB = it.target.position
            )
        }.sortedWith(ChangeRecordComparator())

        // Calculate stats based on patch
        addCount = 0
        // The counters are reset before summing so that repeated recomputes do not pile up.
        deleteCount = 0

        for (delta in patch.deltas) {
            when (delta.type) {
                com.github.difflib.patch.DeltaType.INSERT -> addCount += delta.target.lines.size
                com.github.difflib.patch.DeltaType.DELETE -> deleteCount += delta.source.lines.size
                // A CHANGE counts on both sides, so 2 lines replaced by 3 add 2 deletions and 3
                // additions.
                com.github.difflib.patch.DeltaType.CHANGE -> {
                    deleteCount += delta.source.lines.size
                    addCount += delta.target.lines.size
                }
                else -> {}
            }
        }
    }

}
