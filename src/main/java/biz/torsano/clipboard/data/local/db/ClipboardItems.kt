package biz.torsano.clipboard.data.local.db

/**
 * Data class representing the ClipboardItems table from the database.
 * 
 * This is a typesafe representation of the SQLDelight-generated ClipboardItems.
 */
public data class ClipboardItems(
  /** Unique identifier for the clipboard item */
  public val id: Long,
  /** Type of content */
  public val contentType: String,
  /** Text used for search */
  public val searchable: String,
  /** Text representation for display in UI */
  public val displayText: String,
  /** Full raw text content */
  public val plainText: String,
  /** Whether the item is pinned */
  public val isPinned: Long?,
  /** When the item was copied */
  public val createdAt: String,
  /** Source app name of the copied item */
  public val sourceApp: String,
  /** Application icon for display */
  public val appIcon: ByteArray?,
  /** Title of the window where the content was copied from */
  public val windowTitle: String?,
  /** Hash of the content */
  public val contentHash: String?,
  /** Color associated with the clipboard item */
  public val bgColor: Long?,
  /** Data formats available in this item */
  public val availableFormats: String,
  /** Thumbnail image for display */
  public val thumbnail: ByteArray?,
  /** File paths in case of a copied file */
  public val filePaths: String?
)
