package biz.torsano.clipboard.data.local.db

/**
 * Data class for clipboard item format information.
 * This includes only format name and data.
 */
public data class GetFormatsForItem(
  public val formatName: String,
  public val formatData: ByteArray
)
