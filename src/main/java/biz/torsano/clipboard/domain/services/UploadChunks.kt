/*
 * Sends a byte array over the provider's web socket as numbered, Base64-encoded JSON chunks sized
 * by the provider's chunkSize, pausing briefly before the first send and between sends. On
 * cancellation it cancels the given job, removes and fails the pending upload callback, drops the
 * download and upload-job entries keyed by file name, and rethrows. On any other error it does the
 * same cleanup but reports the failure by resuming the continuation.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.FileChunkData
import biz.torsano.clipboard.domain.model.FileChunkMessage
import biz.torsano.clipboard.domain.model.FileEntry

import java.util.concurrent.CancellationException

import kotlin.io.encoding.Base64

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private suspend fun CoroutineScope.uploadChunks(
    provider: WebSocketProvider,
    chunkCount: Int,
    data: ByteArray,
    fileName: String,
    job: Job,
    continuation: CancellableContinuation<Result<FileEntry>>
) {
    try {
        // Small delay before starting chunked upload
        delay(100L)
        
        for (chunkIndex in 0 until chunkCount) {
            // Check if the coroutine was cancelled before sending each chunk
            if (!isActive) {
                throw CancellationException("Upload cancelled by user")
            }
            
            // With a chunkSize of 1000 and 2500 bytes, chunk 2 spans 2000 until 2500, so only the
            // last chunk can be shorter.
            val start = chunkIndex * provider.chunkSize
            val end = minOf(start + provider.chunkSize, data.size)
            val chunk = data.sliceArray(start until end)
            
            val chunkMessage = FileChunkMessage(
                type = "file_upload_chunk",
                data = FileChunkData(
                    fileId = fileName,
                    chunkIndex = chunkIndex,
                    totalChunks = chunkCount,
                    data = Base64.encode(chunk)
                ),
                roomId = provider.roomId,
                clientId = provider.clientId.toString(),
                creatorUserId = provider.creatorUserId
            )
            
            val chunkJson = Json.encodeToString(chunkMessage)
            // When webSocket is null the send is skipped, and the loop still moves on to the next
            // chunk.
            provider.webSocket?.send(chunkJson)
            
            // Small delay between chunks
            delay(10L)
        }
    } catch (e: CancellationException) {
        // Clean up callbacks and downloads on cancellation
        job.cancel()
        // The callback is taken out of the map before it is invoked, so this path can fail it only
        // once.
        provider.uploadCallbacks.remove(fileName)?.invoke(Result.failure(e))
        provider.downloads.remove(fileName)
        provider.uploadJobs.remove(fileName)
        throw e // Re-throw CancellationException
    } catch (e: Exception) {
        // Clean up callbacks and downloads on error
        job.cancel()
        // Here the callback is removed without being called, and the failure reaches the waiting
        // caller through the continuation below.
        provider.uploadCallbacks.remove(fileName)
        provider.downloads.remove(fileName)
        provider.uploadJobs.remove(fileName)
        continuation.resume(Result.failure(e), null)
    }
}
