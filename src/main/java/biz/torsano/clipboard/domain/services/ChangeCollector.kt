/*
 * Adapts a flow of nullable capture results to ClipboardService: each value passed to emit goes
 * through forwardDocument, which ignores null and hands the others to storeClipboardResult.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.ClipboardCaptureResult
import kotlinx.coroutines.flow.FlowCollector

internal class ChangeCollector(
    private val target: ClipboardService
) : FlowCollector<ClipboardCaptureResult?> {
    suspend fun forwardDocument(document: ClipboardCaptureResult?) {
        document?.let { target.storeClipboardResult(it) }
    }

    override suspend fun emit(value: ClipboardCaptureResult?) {
        forwardDocument(value)
    }
}
