/*
 * Builds the header row of a dialog that shows a SafeItem and lets the user edit it, plus small
 * helpers that write text and flags into Compose MutableState. EditorContent gets one boolean mode
 * flag and twenty-seven string states from its caller. It shows a title and two icon buttons, and
 * the first button is routed to handleFieldToggle. That helper reads the state values when the
 * button is clicked, not when the row is composed. The single visibleFlag state drives the title,
 * the icon and the switch between viewing and saving.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.domain.model.SafeItem
import biz.torsano.clipboard.icons.getIconFont

// Hands the edited fields to onAction when leaving edit mode, otherwise enters edit mode.
private fun handleFieldToggle(
    onAction: (String, Any) -> Unit,
    isEditing: MutableState<Boolean>,
    title: MutableState<String>,
    item: SafeItem,
    field2: MutableState<String>,
    field3: MutableState<String>,
    field4: MutableState<String>,
    field5: MutableState<String>,
    field6: MutableState<String>,
    field7: MutableState<String>,
    field8: MutableState<String>,
    field9: MutableState<String>,
    field10: MutableState<String>,
    field11: MutableState<String>,
    field12: MutableState<String>,
    field13: MutableState<String>,
    field14: MutableState<String>,
    field15: MutableState<String>,
    field16: MutableState<String>,
    field17: MutableState<String>,
    field18: MutableState<String>,
    field19: MutableState<String>,
    field20: MutableState<String>,
    field21: MutableState<String>,
    field22: MutableState<String>,
    field23: MutableState<String>,
    field24: MutableState<String>,
    field25: MutableState<String>,
    field26: MutableState<String>,
    field27: MutableState<String>
) {
    // When editing, the title state and all field states go out in one call. The second argument
    // is whatever buildEditedItem assembles from item and field2 to field27.
    if (isEditing.value) {
        onAction(
            title.value,
            buildEditedItem(
                item, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11,
                field12, field13, field14, field15, field16, field17, field18, field19, field20, field21,
                field22, field23, field24, field25, field26, field27
            )
        )
        // Cleared only after onAction returns, so an exception thrown from onAction leaves the
        // dialog in edit mode.
        isEditing.value = false
    } else {
        // The first press only switches mode; nothing is sent to onAction.
        isEditing.value = true
    }
}

@Composable
private fun VisibilityToggleIcon(visibleFlag: MutableState<Boolean>) {
    // Picks one of two icon-font glyphs by the flag, so the button's look follows the current
    // mode.
    val icon = if (visibleFlag.value) {
        "\uf0c7"
    } else {
        "\uf044"
    }
    Text(
        text = icon,
        color = MaterialTheme.colorScheme.primary,
        fontFamily = getIconFont()
    )
}

@Composable
private fun EditorContent(
    item: SafeItem,
    visibleFlag: MutableState<Boolean>,
    onAction: (String, Any) -> Unit,
    onDismiss: () -> Unit,
    state1: MutableState<String>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<String>,
    state5: MutableState<String>,
    state6: MutableState<String>,
    state7: MutableState<String>,
    state8: MutableState<String>,
    state9: MutableState<String>,
    state10: MutableState<String>,
    state11: MutableState<String>,
    state12: MutableState<String>,
    state13: MutableState<String>,
    state14: MutableState<String>,
    state15: MutableState<String>,
    state16: MutableState<String>,
    state17: MutableState<String>,
    state18: MutableState<String>,
    state19: MutableState<String>,
    state20: MutableState<String>,
    state21: MutableState<String>,
    state22: MutableState<String>,
    state23: MutableState<String>,
    state24: MutableState<String>,
    state25: MutableState<String>,
    state26: MutableState<String>,
    state27: MutableState<String>
) {
    // SpaceBetween pushes the title to the left edge and the button group to the right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // In edit mode the title comes from the item type's enum name. Underscores become spaces,
        // the text is lowercased and the first letter is capitalised, so SOME_TYPE becomes "Edit
        // Some type". Otherwise the item's own title is shown.
        val title = if (visibleFlag.value) {
            val itemName = item.itemType.name
                .replace("_", " ")
                .lowercase()
            val maybe = itemName.replaceFirstChar { it.uppercase() }
            "Edit $maybe"
        } else {
            item.title
        }
        Text(text = title)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keyed on onAction and item only. The states are captured as objects and read at
            // click time, so typed text reaches the handler without rebuilding the lambda.
            val confirmAction = remember(onAction, item) {
                {
                    // Argument order matters: state1 fills the title slot before item, and state2
                    // through state27 map to field2 through field27 in turn.
                    handleFieldToggle(
                        onAction, visibleFlag,
                        state1, item, state2, state3, state4, state5, state6, state7, state8, state9,
                        state10, state11, state12, state13, state14, state15, state16, state17,
                        state18, state19, state20, state21, state22, state23, state24, state25,
                        state26, state27
                    )
                }
            }
            IconButton(onClick = confirmAction) {
                VisibilityToggleIcon(visibleFlag)
            }
            // Calls onDismiss directly, without saving, in either mode.
            IconButton(onClick = onDismiss, content = SafeItemViewDialogLambdas.dismissButtonContent)
        }
    }
}

/**
 * Each of these setters copies the new text into the given state, which recomposes anything that
 * reads it.
 */
private fun onFirstTextChange(state: MutableState<String>, s1: String) {
    state.value = s1
}

private fun onSecondTextChange(state: MutableState<String>, s1: String) {
    state.value = s1
}

private fun onThirdTextChange(state: MutableState<String>, s1: String) {
    state.value = s1
}

/**
 * Flips the flag, so repeated presses alternate between true and false.
 */
private fun toggleFlag2(state: MutableState<Boolean>) {
    state.value = !state.value
}

@Composable
private fun FlagToggleIcon(state: MutableState<Boolean>) {
    // Shows one glyph while the flag is true and another while it is false.
    Text(
        text = if (state.value) {
            "\uf070"
        } else {
            "\uf06e"
        },
        fontFamily = getIconFont()
    )
}

@Composable
private fun FlagToggleButton(state: MutableState<Boolean>) {
    // Remembered without keys, so the same lambda object is reused across recompositions.
    val toggleAction: () -> Unit = remember { { toggleFlag2(state) } }
    IconButton(onClick = toggleAction) {
        FlagToggleIcon(state)
    }
}

/**
 * Sets the flag to the given value instead of flipping it.
 */
private fun onFlag2Change(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * A plain copy like the setters above, for further text fields.
 */
private fun onFourthTextChange(state: MutableState<String>, s1: String) {
    state.value = s1
}

private fun onFifthTextChange(state: MutableState<String>, s1: String) {
    state.value = s1
}
