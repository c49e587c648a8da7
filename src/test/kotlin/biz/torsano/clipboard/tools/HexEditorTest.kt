package biz.torsano.clipboard.tools

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.ui.components.HexEditorComponent
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalComposeUiApi::class)
class HexEditorTest {
    private fun ImageComposeScene.nodes(): List<SemanticsNode> =
        roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

    private fun ImageComposeScene.node(predicate: (SemanticsNode) -> Boolean): SemanticsNode =
        nodes().first(predicate)

    private fun ImageComposeScene.settle(ms: Long = 50) {
        repeat(4) { render(); Thread.sleep(ms / 4 + 1) }
        render()
    }

    @Test
    fun `bytes of a file are searched, edited and saved`() {
        val file = File.createTempFile("hex", ".bin").apply { writeBytes("ABCABC".toByteArray()); deleteOnExit() }
        val item = ClipboardItem(
            contentType = ContentType.FILES, searchable = "", displayText = file.name, plainText = file.path,
            filePaths = listOf(file.path), availableFormats = emptyList(), formatData = ClipboardData()
        )
        var saved: ByteArray? = null
        val scene = ImageComposeScene(1400, 900, Density(1f)) {
            HexEditorComponent(item, onSave = { saved = it }, onCancel = {})
        }
        try {
            scene.settle()
            // Search for "42 43": two hits.
            val search = scene.node { n -> n.config.contains(SemanticsActions.SetText) && "Search hex" in n.texts() }
            search.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("4243"))
            scene.settle(500)
            assertTrue(scene.nodes().any { "1/2" in it.texts() }, "search shows 1/2")

            // Click the first byte (41), type 5A, save.
            scene.node { n -> n.texts() == listOf("41") && n.config.contains(SemanticsActions.OnClick) }
                .config[SemanticsActions.OnClick].action!!.invoke()
            scene.settle()
            val cell = scene.node { n -> n.config.contains(SemanticsActions.SetText) && "Search hex" !in n.texts() }
            cell.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("5A"))
            scene.settle()
            scene.node { n -> "Save" in n.texts() && n.config.contains(SemanticsActions.OnClick) }
                .config[SemanticsActions.OnClick].action!!.invoke()
            assertContentEquals("ZBCABC".toByteArray(), saved)
        } finally {
            scene.close()
        }
    }
}
