/*
 * Keeps several ScrollStates following one position flow, scrolling the targets one after another
 * and skipping small differences.
 */
package biz.torsano.clipboard.ui.components

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Scrolls each target to the emitted position (capped at its max) when it drifts by more than the threshold.
 */
internal class ScrollPositionCollector(
    val toBeSynced: List<ScrollState>,
    val sensitivity: Int
) : FlowCollector<Int> {

    override suspend fun emit(position: Int) {
        for (t in toBeSynced) {
            // Clamps the position to this target's range: position 500 with maxValue 300 gives
            // 300.
            val maxLen = Math.min(position, t.maxValue)
            // Scrolls only on a real gap: with value 290, target 300 and sensitivity 20 the gap is
            // 10, so there is no scroll; with value 250 the gap is 50, so it scrolls.
            if (Math.abs(t.value - maxLen) > sensitivity) {
                t.scrollTo(maxLen)
            }
        }
    }
}
