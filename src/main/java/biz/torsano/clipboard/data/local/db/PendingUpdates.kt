package biz.torsano.clipboard.data.local.db

/**
 * Data class representing pending updates.
 */
public data class PendingUpdates(
  public val id: Long,
  public val documentId: String,
  public val updateData: ByteArray,
  public val stateVector: ByteArray,
  public val timestamp: Long
)
