package biz.torsano.clipboard.icons

/**
 * The token pair the server issues for one room (POST /api/generate-token): the owner's token,
 * the token handed to invited viewers, the room id and whether viewers may only read.
 */
data class RoomTokens(
    val ownerToken: String,
    val viewerToken: String,
    val roomId: String,
    val isReadOnly: Boolean
)
