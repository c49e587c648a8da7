package biz.torsano.clipboard.domain.services

import kotlinx.coroutines.delay

internal suspend fun WebSocketProvider.uploadTimeout(timeoutMs: Long, transferId: String) {
    delay(timeoutMs)
    
    // Check if upload is still pending and timeout it
    val pendingCallback = uploadCallbacks.remove(transferId)
    downloads.remove(transferId)
    
    // Removing the callback first means completion and timeout can't both invoke it; null means
    // already finished.
    pendingCallback?.invoke(Result.failure(Exception("File upload timed out after ${timeoutMs}ms")))
}
