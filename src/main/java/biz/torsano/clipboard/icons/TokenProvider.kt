package biz.torsano.clipboard.icons

/**
 * Provides JWT tokens for authenticating with a room on the sync server.
 */

interface TokenProvider {
    /**
     * Implementations may cache per roomId and throw SyncException when tokens cannot be obtained.
     */
    fun getRoomTokens(roomId: String, isReadOnly: Boolean): RoomTokens
}
