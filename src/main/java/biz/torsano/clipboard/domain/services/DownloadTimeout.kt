package biz.torsano.clipboard.domain.services

import kotlinx.coroutines.delay

private suspend fun WebSocketProvider.downloadTimeout(timeoutMs: Long, transferId: String) {
    delay(timeoutMs)
    
    // Check if download is still pending and timeout it
    val pendingCallback = downloadCallbacks.remove(transferId)
    downloads.remove(transferId)
    
    // Removing the callback first means completion and timeout can't both invoke it; null means
    // already finished.
    pendingCallback?.invoke(Result.failure(Exception("File download timed out after ${timeoutMs}ms")))
}
