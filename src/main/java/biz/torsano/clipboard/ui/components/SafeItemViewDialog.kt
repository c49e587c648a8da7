/*
 * Holds the private callbacks for a group of string and boolean MutableState holders, each
 * forwarding a new value to its matching setTextN or setFlagN function. Three flags also get a
 * toggle button: a click reads the flag through getFlagN, negates it and writes it back with
 * setFlagN, while the button's icon picks one of two icon-font glyphs from the same flag. Because
 * the button and the icon receive the same holder, they always act on one shared value.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import biz.torsano.clipboard.icons.iconFont

/**
 * Passes the value on unchanged; any trimming or checking belongs to setText6, not here.
 */
private fun onText6Change(state: MutableState<String>, value: String) {
    setText6(state, value)
}

private fun onText7Change(state: MutableState<String>, value: String) {
    setText7(state, value)
}

private fun onText8Change(state: MutableState<String>, value: String) {
    setText8(state, value)
}

/**
 * Reads and then writes the same holder, so a false flag becomes true; two quick taps each read
 * the value the previous tap wrote and end back where they started.
 */
private fun toggleFlag3(state: MutableState<Boolean>) {
    setFlag3(state, !getFlag3(state))
}

// Icon-font glyph that switches with the flag's value
@Composable
private fun Flag3Icon(state: MutableState<Boolean>) {
    Text(
        text = if (getFlag3(state)) "\uf070" else "\uf06e",
        fontFamily = iconFont
    )
}

@Composable
private fun Flag3ToggleButton(state: MutableState<Boolean>) {
    // The click lambda captures the same holder that Flag3Icon reads.
    IconButton(onClick = { toggleFlag3(state) }) {
        Flag3Icon(state)
    }
}

/**
 * Unlike toggleFlag3, this writes the given value directly, so passing true leaves an already true
 * flag true.
 */
private fun onFlag3Change(state: MutableState<Boolean>, value: Boolean) {
    setFlag3(state, value)
}

private fun onText9Change(state: MutableState<String>, value: String) {
    setText9(state, value)
}

private fun onText10Change(state: MutableState<String>, value: String) {
    setText10(state, value)
}

private fun onText11Change(state: MutableState<String>, value: String) {
    setText11(state, value)
}

private fun toggleFlag4(state: MutableState<Boolean>) {
    setFlag4(state, !getFlag4(state))
}

@Composable
private fun Flag4Icon(state: MutableState<Boolean>) {
    // Unlike the Flag3 and Flag5 icons, this one also applies the style from
    // MaterialTheme.typography.l().
    Text(
        text = if (getFlag4(state)) "\uf070" else "\uf06e",
        fontFamily = iconFont,
        style = MaterialTheme.typography.l()
    )
}

@Composable
private fun Flag4ToggleButton(state: MutableState<Boolean>) {
    IconButton(onClick = { toggleFlag4(state) }) {
        Flag4Icon(state)
    }
}

private fun onFlag4Change(state: MutableState<Boolean>, value: Boolean) {
    setFlag4(state, value)
}

private fun onText12Change(state: MutableState<String>, value: String) {
    setText12(state, value)
}

private fun onText13Change(state: MutableState<String>, value: String) {
    setText13(state, value)
}

private fun onText14Change(state: MutableState<String>, value: String) {
    setText14(state, value)
}

private fun onText15Change(state: MutableState<String>, value: String) {
    setText15(state, value)
}

private fun onText16Change(state: MutableState<String>, value: String) {
    setText16(state, value)
}

private fun onText17Change(state: MutableState<String>, value: String) {
    setText17(state, value)
}

private fun onText18Change(state: MutableState<String>, value: String) {
    setText18(state, value)
}

private fun onText19Change(state: MutableState<String>, value: String) {
    setText19(state, value)
}

private fun onText20Change(state: MutableState<String>, value: String) {
    setText20(state, value)
}

/**
 * Uses the same read, negate and write order as toggleFlag3.
 */
private fun toggleFlag5(state: MutableState<Boolean>) {
    setFlag5(state, !getFlag5(state))
}

@Composable
private fun Flag5Icon(state: MutableState<Boolean>) {
    Text(
        text = if (getFlag5(state)) "\uf070" else "\uf06e",
        fontFamily = iconFont
    )
}

@Composable
private fun Flag5ToggleButton(state: MutableState<Boolean>) {
    IconButton(onClick = { toggleFlag5(state) }) {
        Flag5Icon(state)
    }
}

/**
 * Writes the given value as is, so repeating the same value leaves the flag unchanged.
 */
private fun onFlag5Change(state: MutableState<Boolean>, value: Boolean) {
    setFlag5(state, value)
}

private fun onText21Change(state: MutableState<String>, value: String) {
    setText21(state, value)
}

private fun onText22Change(state: MutableState<String>, value: String) {
    setText22(state, value)
}

private fun onText23Change(state: MutableState<String>, value: String) {
    setText23(state, value)
}

private fun onText24Change(state: MutableState<String>, value: String) {
    setText24(state, value)
}

/**
 * This is declared before onText25Change, but each callback forwards only to its own setter, so
 * the order has no effect.
 */
private fun onText26Change(state: MutableState<String>, value: String) {
    setText26(state, value)
}

private fun onText25Change(state: MutableState<String>, value: String) {
    setText25(state, value)
}

private fun onText27Change(state: MutableState<String>, value: String) {
    setText27(state, value)
}
