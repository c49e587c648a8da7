package biz.torsano.clipboard.tools

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.scene.SingleLayerComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import biz.torsano.clipboard.ui.components.HexEditorComponent
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Surface

@OptIn(InternalComposeUiApi::class)
class HexEditorTest {
    // A headless scene whose semantics owners are recorded, so nodes can be found and acted on.
    private val owners = mutableListOf<SemanticsOwner>()
    private val surface = Surface.makeRasterN32Premul(1400, 900)

    private fun scene(content: @androidx.compose.runtime.Composable () -> Unit): ComposeScene {
        val platform = object : PlatformContext by PlatformContext.Empty {
            override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
                override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) { owners += semanticsOwner }
                override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) { owners -= semanticsOwner }
                override fun onSemanticsChange(semanticsOwner: SemanticsOwner) {}
                override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) {}
            }
        }
        val context = object : ComposeSceneContext { override val platformContext = platform }
        return SingleLayerComposeScene(
            density = Density(1f), size = IntSize(1400, 900),
            coroutineContext = Dispatchers.Unconfined, composeSceneContext = context
        ).apply { setContent(content) }
    }

    private fun ComposeScene.nodes(): List<SemanticsNode> =
        owners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

    private fun ComposeScene.node(predicate: (SemanticsNode) -> Boolean): SemanticsNode =
        nodes().first(predicate)

    private fun ComposeScene.settle(ms: Long = 50) {
        repeat(4) { render(surface.canvas.asComposeCanvas(), System.nanoTime()); Thread.sleep(ms / 4 + 1) }
        render(surface.canvas.asComposeCanvas(), System.nanoTime())
    }

    @Test
    fun `bytes of a file are searched, edited and saved`() {
        val file = File.createTempFile("hex", ".bin").apply { writeBytes("ABCABC".toByteArray()); deleteOnExit() }
        val item = ClipboardItem(
            contentType = ContentType.FILES, searchable = "", displayText = file.name, plainText = file.path,
            filePaths = listOf(file.path), availableFormats = emptyList(), formatData = ClipboardData()
        )
        var saved: ByteArray? = null
        val scene = scene { HexEditorComponent(item, onSave = { saved = it }, onCancel = {}) }
        try {
            scene.settle()
            // Search for "42 43": two hits.
            val search = scene.node { n -> n.config.contains(SemanticsActions.SetText) && "Search hex" in n.texts() }
            search.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("4243"))
            // The search runs 300 ms after the last keystroke.
            val deadline = System.currentTimeMillis() + 5000
            while (scene.nodes().none { "1/2" in it.texts() } && System.currentTimeMillis() < deadline) scene.settle()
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
