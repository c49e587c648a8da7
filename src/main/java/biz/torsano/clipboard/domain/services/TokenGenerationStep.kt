package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.Room

internal class TokenGenerationStep(
    private val owner: CollaborationManager,
    private val item: Room
) {
    suspend fun runSuspend() {
        owner.statusMessage.value = "Generating authentication token..." to 100
        // Collaboration starts only once a token is acquired; on failure the error message stays
        // showing.
        val tokenAcquired = owner.tokenService.ensureApiToken()

        if (tokenAcquired) {
            owner.statusMessage.value = null
            owner.startCollaboration(item)
        } else {
            owner.statusMessage.value = "Failed to generate authentication token. Please check your internet connection." to 500
        }
    }
}
