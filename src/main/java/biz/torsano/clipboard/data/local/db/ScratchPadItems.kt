package biz.torsano.clipboard.data.local.db

/**
 * Data class representing the ScratchPadItems table from the database.
 * 
 * This class represents a row in the ScratchPadItems table and contains
 * all fields of the table including CRDT state.
 */
public data class ScratchPadItems(
  /** Unique identifier for the scratchpad item */
  public val id: String,
  /** Title of the scratchpad item */
  public val title: String,
  /** Content of the scratchpad item */
  public val content: String,
  /** CRDT state for collaborative editing */
  public val crdtState: ByteArray,
  /** CRDT version for synchronization */
  public val crdtVersion: String,
  /** When the item was created */
  public val createdAt: String,
  /** When the item was last modified */
  public val lastModified: String,
  /** Timestamp of the last synchronization */
  public val lastSyncTimestamp: Long?,
  /** Whether collaboration is enabled */
  public val isCollaborationEnabled: Long,
  /** Key for collaboration */
  public val collaborationKey: String,
  /** User ID of the creator */
  public val creatorUserId: String,
  /** Room token for collaboration */
  public val roomToken: String?,
  /** Viewer token for read-only access */
  public val viewerToken: String?,
  /** Type of token */
  public val tokenType: String,
  /** Whether this item is read-only */
  public val isReadOnly: Long,
  /** Whether this item was imported */
  public val isImported: Long
)
