package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.icons.RoomTokens
import biz.torsano.clipboard.domain.model.Role
import biz.torsano.clipboard.domain.model.Room
import java.time.ZonedDateTime
import kotlinx.coroutines.delay

internal class EnableCollaborationTask(
    private val owner: CollaborationManager,
    private val item: Room,
    private val tokens: RoomTokens
) {
    suspend fun runSuspend() {
        val snapshot = owner.documentService.getSnapshot()
        val stateBytes = snapshot.first
        val roomId = snapshot.second
        val now = ZonedDateTime.now()
        val database = owner.repository

        val updated = database.updateSharing(
            item.id,
            true,
            item.title,
            tokens.getUserId(),
            tokens.getUserName(),
            Role.OWNER,
            tokens.isOwner(),
            false,
            now
        )

        // Room state is saved only when the sharing update reports success.
        if (updated) {
            owner.repository.updateRoomState(item.id, roomId, stateBytes, now)
        }

        val updatedItem = item.copy(
            roomId = roomId,
            documentState = stateBytes,
            version = "1.0",
            updatedAt = now,
            onlineEnabled = true,
            userId = tokens.getUserId(),
            userName = tokens.getUserName(),
            role = Role.OWNER,
            isOwner = tokens.isOwner()
        )

        // A failed sharing update leaves the current item and connection untouched.
        if (!updated) return

        val current = owner.currentItem
        // Stops if another item became current while the snapshot and database writes ran.
        if (current?.id != item.id) return

        owner.currentItem = updatedItem

        owner.connection.connect(updatedItem)

        // Waits at most 50 × 100 ms, about five seconds, for the connection.
        var connectionAttempt = 0
        while (!owner.connection.isConnected() && connectionAttempt < 50) {
            delay(100)
            connectionAttempt++
        }

        if (owner.connection.isConnected()) {
            owner.getLogger().debug("Sending complete state update when enabling collaboration for item ${item.id}")

            // An empty state is only logged: nothing is sent, queued or checkpointed.
            if (stateBytes.isNotEmpty()) {
                // The full state is sent, then queued, then checkpointed.
                owner.connection.sendData(item.id, stateBytes)
                val emptyUpdate = ByteArray(2)
                owner.updateQueue.enqueue(item.id, stateBytes, emptyUpdate)
                owner.connection.sendCheckpoint()
            } else {
                owner.getLogger().error("Document state is empty when enabling collaboration")
            }
        } else {
            owner.getLogger().warn("Failed to establish connection after waiting")
        }
    }
}
