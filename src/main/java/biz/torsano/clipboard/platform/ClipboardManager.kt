package biz.torsano.clipboard.platform

import biz.torsano.clipboard.domain.model.ClipboardCaptureResult
import biz.torsano.clipboard.domain.model.ClipboardItem
import kotlinx.coroutines.flow.Flow

/**
 * The platform clipboard: emits a capture for every change of the system clipboard and writes
 * stored items back to it.
 */
interface ClipboardManager {
    /** Changes of the system clipboard; null when a change could not be read. */
    fun observeChanges(): Flow<ClipboardCaptureResult?>

    /** Puts every format the item holds on the system clipboard. */
    fun setContent(item: ClipboardItem)

    /** Starts watching the system clipboard. */
    fun startMonitoring()
}
