package biz.torsano.clipboard.settings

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
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import biz.torsano.clipboard.ui.screens.EulaScreen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Surface

@OptIn(InternalComposeUiApi::class)
class EulaScreenTest {
    private val owners = mutableListOf<SemanticsOwner>()
    private val surface = Surface.makeRasterN32Premul(900, 600)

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
            density = Density(1f), size = IntSize(900, 600),
            coroutineContext = Dispatchers.Unconfined, composeSceneContext = context
        ).apply { setContent(content) }
    }

    private fun ComposeScene.settle() {
        repeat(10) { render(surface.canvas.asComposeCanvas(), System.nanoTime()); Thread.sleep(20) }
    }

    private fun ComposeScene.node(predicate: (SemanticsNode) -> Boolean): SemanticsNode =
        owners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.first(predicate)

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun ComposeScene.acceptButton() = node { "Accept" in it.texts() && it.config.contains(SemanticsActions.OnClick) }

    /** Accept stays disabled until the agreement has been scrolled to its end. */
    @Test
    fun acceptIsEnabledOnlyAfterScrollingToTheEnd() {
        var accepted = 0
        val scene = scene { EulaScreen(onAccept = { accepted++ }, onDecline = {}) }
        try {
            scene.settle()
            assertTrue(scene.acceptButton().config.contains(SemanticsProperties.Disabled))

            val scrollable = scene.node { it.config.contains(SemanticsActions.ScrollBy) }
            repeat(20) {
                scrollable.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 1000f)
                scene.settle()
            }

            val accept = scene.acceptButton()
            assertFalse(accept.config.contains(SemanticsProperties.Disabled))
            accept.config[SemanticsActions.OnClick].action!!.invoke()
            assertEquals(1, accepted)
        } finally {
            scene.close()
        }
    }
}
