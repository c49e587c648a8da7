/*
 * Drives HexEditorComponent through its semantics actions as a user would. The test types a hex
 * search, waits for the hit counter, clicks the first byte cell, types a new value and presses
 * Save, then compares the bytes handed to onSave. The temp file holds ABCABC, so searching for 42
 * 43 matches twice, and replacing 41 with 5A turns the first A into Z.
 */
package biz.torsano.clipboard.tools

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import biz.torsano.clipboard.SemanticsScene
import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.texts
import biz.torsano.clipboard.ui.components.HexEditorComponent
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertTrue

class HexEditorTest {
    @Test
    fun `bytes of a file are searched, edited and saved`() {
        val file = File.createTempFile("hex", ".bin").apply { writeBytes("ABCABC".toByteArray()); deleteOnExit() }
        val item = ClipboardItem(
            contentType = ContentType.FILES, searchable = "", displayText = file.name, plainText = file.path,
            filePaths = listOf(file.path), availableFormats = emptyList(), formatData = ClipboardData()
        )
        // Only onSave sets this; if it stays null, the final content check fails.
        var saved: ByteArray? = null
        SemanticsScene(1400, 900) { HexEditorComponent(item, onSave = { saved = it }, onCancel = {}) }.use { scene ->
            scene.settle()
            // Search for "42 43": two hits.
            val search = scene.node { n -> n.config.contains(SemanticsActions.SetText) && "Search hex" in n.texts() }
            // The SetText action sets the field's whole text at once, without simulated
            // keystrokes.
            search.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("4243"))
            // The search runs 300 ms after the last keystroke.
            val deadline = System.currentTimeMillis() + 5000
            // Settling in a loop until the counter shows, with a five-second deadline, allows for
            // the delay without a fixed sleep.
            while (scene.nodes().none { "1/2" in it.texts() } && System.currentTimeMillis() < deadline) scene.settle()
            assertTrue(scene.nodes().any { "1/2" in it.texts() }, "search shows 1/2")

            // Click the first byte (41), type 5A, save.
            scene.node { n -> n.texts() == listOf("41") && n.config.contains(SemanticsActions.OnClick) }
                .config[SemanticsActions.OnClick].action!!.invoke()
            scene.settle()
            // After the click, the cell editor is found as the one text field that is not the
            // search field.
            val cell = scene.node { n -> n.config.contains(SemanticsActions.SetText) && "Search hex" !in n.texts() }
            cell.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("5A"))
            scene.settle()
            scene.node { n -> "Save" in n.texts() && n.config.contains(SemanticsActions.OnClick) }
                .config[SemanticsActions.OnClick].action!!.invoke()
            // Only the first byte changes: 0x5A is Z, and the remaining bytes stay BCABC.
            assertContentEquals("ZBCABC".toByteArray(), saved)
        }
    }
}
