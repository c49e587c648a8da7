/*
 * Runs Compose content headlessly for tests and exposes its semantics tree. A PlatformContext
 * built on PlatformContext.Empty overrides only the semantics owner listener, which adds and
 * removes owners as the scene reports them. The scene renders into an offscreen Skia raster
 * surface. Tests build the scene, call settle so composition and layout run, then query nodes or
 * send input through scene. close releases the scene.
 */
package biz.torsano.clipboard

import androidx.compose.runtime.Composable
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.scene.SingleLayerComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Surface

/** A headless scene whose semantics owners are recorded, so nodes can be found and acted on. */
@OptIn(InternalComposeUiApi::class)
class SemanticsScene(width: Int, height: Int, content: @Composable () -> Unit) : AutoCloseable {
    /**
     * Changed only by the listener callbacks below. nodes reads whatever owners are present at the
     * time.
     */
    private val owners = mutableListOf<SemanticsOwner>()
    private val surface = Surface.makeRasterN32Premul(width, height)
    /**
     * Public so tests can send pointer and key events straight to the scene.
     */
    val scene = run {
        val platform = object : PlatformContext by PlatformContext.Empty {
            override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
                override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) { owners += semanticsOwner }
                override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) { owners -= semanticsOwner }
                override fun onSemanticsChange(semanticsOwner: SemanticsOwner) {}
                override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) {}
            }
        }
        val context = object : ComposeSceneContext { override val platformContext = platform }
        // Density(1f) makes one dp equal one pixel, so node bounds match the surface size given
        // here.
        SingleLayerComposeScene(
            density = Density(1f), size = IntSize(width, height),
            coroutineContext = Dispatchers.Unconfined, composeSceneContext = context
        ).apply { setContent(content) }
    }

    /**
     * Each frame renders with the current nanoTime so the frame clock moves on. The sleep between
     * frames gives asynchronous work, such as state flow updates, time to arrive before the next
     * frame.
     */
    fun settle(frames: Int = 5, sleepMs: Long = 20) {
        repeat(frames) { scene.render(surface.canvas.asComposeCanvas(), System.nanoTime()); Thread.sleep(sleepMs) }
    }

    /**
     * With mergingEnabled, descendants' texts are merged into clickable parents, so a card's node
     * reports the texts inside it.
     */
    fun nodes(): List<SemanticsNode> = owners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * first throws NoSuchElementException when no node matches, which fails the calling test.
     */
    fun node(predicate: (SemanticsNode) -> Boolean): SemanticsNode = nodes().first(predicate)

    override fun close() = scene.close()
}

/** The node's texts, its editable text included. */
fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }
