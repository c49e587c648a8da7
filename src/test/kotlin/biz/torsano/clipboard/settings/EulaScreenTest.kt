/*
 * Checks the license agreement's accept and decline paths. One test renders EulaScreen in a 900 by
 * 600 SemanticsScene and drives it only through semantics actions. The other checks that
 * WindowStack maps closing the dialog to its decline callback.
 */
package biz.torsano.clipboard.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import biz.torsano.clipboard.SemanticsScene
import biz.torsano.clipboard.texts
import biz.torsano.clipboard.ui.screens.EulaScreen
import biz.torsano.clipboard.ui.window.WindowStack
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class EulaScreenTest {
    /**
     * Matches the node that both shows "Accept" and has a click action, not just the text label.
     */
    private fun SemanticsScene.acceptButton() = node { "Accept" in it.texts() && it.config.contains(SemanticsActions.OnClick) }

    /** Accept stays disabled until the agreement has been scrolled to its end. */
    @Test
    fun acceptIsEnabledOnlyAfterScrollingToTheEnd() {
        var accepted = 0
        SemanticsScene(900, 600) { EulaScreen(onAccept = { accepted++ }, onDecline = {}) }.use { scene ->
            scene.settle(10)
            assertTrue(scene.acceptButton().config.contains(SemanticsProperties.Disabled))

            // Picks the first node that accepts ScrollBy.
            val scrollable = scene.node { it.config.contains(SemanticsActions.ScrollBy) }
            repeat(20) {
                scrollable.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 1000f)
                // Settling after each scroll lets the screen recompose and update the button's
                // enabled state.
                scene.settle(10)
            }

            val accept = scene.acceptButton()
            assertFalse(accept.config.contains(SemanticsProperties.Disabled))
            accept.config[SemanticsActions.OnClick].action!!.invoke()
            // The click must call onAccept exactly once.
            assertEquals(1, accepted)
        }
    }

    /** Closing the License Agreement window (title-bar X, Esc) declines it, as Decline does. */
    @Test
    fun closingTheWindowDeclines() {
        var declined = 0
        val windows = WindowStack()
        windows.addDialog(onAccept = {}, onDecline = { declined++ })
        // The single stacked item is the dialog just added.
        windows.closeItem(windows.getItems.single())
        assertEquals(1, declined)
    }
}
