/*
 * Applies strings collected from a flow to a text field state. The first accepted string replaces
 * the field with the default selection and turns reusingSelection on. Later strings carry the
 * cursor over into the new text.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.ranges.coerceIn
import kotlinx.coroutines.flow.FlowCollector

internal class TextChangeCollector(
    private val updating: MutableState<Boolean>,
    private val textState: MutableState<TextFieldValue>,
    private val reusingSelection: MutableState<Boolean>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Values that arrive during an update, or that match the current text, are dropped.
        if (updating.value) return
        if (value == textState.value.text.toString()) return
        updating.value = true
        if (!reusingSelection.value) {
            textState.value = TextFieldValue(text = value)
            reusingSelection.value = true
        } else {
            // Carry the cursor over from the old text to the new one
            val newSelection = mapOffset(
                textState.value.text.toString(),
                value,
                textState.value.selection.start
            ).coerceIn(0, value.length)
            // Only selection.start is mapped, so a range collapses to one cursor. A mapped offset
            // of 12 on 8-character text is clamped to 8.
            textState.value = TextFieldValue(
                text = value,
                selection = TextRange(newSelection),
            )
        }
        updating.value = false
    }
}
