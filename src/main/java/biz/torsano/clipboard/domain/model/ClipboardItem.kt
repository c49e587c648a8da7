package biz.torsano.clipboard.domain.model

import androidx.compose.ui.graphics.Color
import java.io.Serializable
import java.time.ZonedDateTime

/**
 * 表示捕获的剪贴板项目。
 * 此类是领域模型的一部分。
 *
 * @property itemId 唯一ID，默认为-1。
 * @property searchable 提供用于搜索的可搜索文本表示。
 * @property createdAt 此剪贴板项目被捕获的日期和时间。
 * @property isPinned 指示此项目是否被固定。
 * @property contentType 此项目的内容类型的枚举。
 * @property plainText 剪贴板内容的纯文本表示。
 * @property availableFormats 此剪贴板项目可用的原始格式。
 * @property formatData 原始剪贴板格式数据。
 * @property windowTitle 与剪贴板内容关联的窗口标题（如果可用）。
 * @property iconColor 用于图标背景的颜色（可选）。
 * @property iconTextColor 用于图标文本的颜色（可选）。
 * @property bgColor 用于卡片背景的背景颜色（可选）。
 */
data class ClipboardItem(
    val itemId: Long = -1,
    val contentType: ContentType, // 此项目内容类型的枚举
    val searchable: String,
    val displayText: String,
    val plainText: String,
    val sourceApplication: String? = null,
    val sourceAppIcon: ByteArray? = null,
    val windowTitle: String? = null,
    val createdAt: ZonedDateTime = ZonedDateTime.now(),
    val isPinned: Boolean = false,

    val iconColor: Color? = null,
    val iconTextColor: Color? = null,
    val bgColor: Color? = null,

    // Image data
    val thumbnail: ByteArray? = null,

    val filePaths: List<String>? = null,
    // 来自 ClipboardCaptureResult 的 Format data 字段
    val availableFormats: List<String>,
    val formatData: ClipboardData
) : Serializable {

    /**
     * Builds an item from a capture result; createdAt is taken at construction time and isPinned
     * always starts false, while iconColor and iconTextColor are left null.
     */
    constructor(
        itemId: Long,
        result: ClipboardCaptureResult
    ) : this(
        itemId = itemId,
        contentType = result.contentType,
        searchable = result.searchable,
        displayText = result.displayText,
        plainText = result.plainText,
        sourceApplication = result.sourceApplication,
        sourceAppIcon = result.sourceAppIcon,
        windowTitle = result.windowTitle,
        createdAt = ZonedDateTime.now(),
        isPinned = false,
        bgColor = result.bgColor,
        thumbnail = result.thumbnail,
        filePaths = result.filePaths,
        availableFormats = result.availableFormats,
        formatData = result.formatData
    )
    /**
     * 返回内容的基于哈希的键。
     * 如果存在纯文本，则使用纯文本。否则，根据内容类型使用缩略图或文件路径。
     * @return 表示内容的字符串。
     */
    fun getContentKey(): String {
        // The key is a 32-bit hash in hex, so distinct contents can collide; it suits quick
        // duplicate checks, not identity.
        return computeContentHash(this)
    }

    /**
     * [getContentKey] 方法使用的实用函数。
     * 计算内容哈希并以十六进制字符串返回。
     * @param item ClipboardItem 以计算哈希。
     * @return 剪贴板项目内容的哈希字符串。
     */
    private fun computeContentHash(item: ClipboardItem): String {
        // 如果非空，则优先使用纯文本
        // Images carry "Image: WxH" as plain text, so they are keyed by their thumbnail below.
        if (item.plainText.isNotEmpty() && !(item.contentType == ContentType.IMAGE && item.thumbnail != null)) {
            return item.plainText.hashCode().toString(16)
        }

        // 对于图像，使用缩略图
        if (item.contentType == ContentType.IMAGE && item.thumbnail != null) {
            // contentHashCode hashes the bytes, not the array reference, so equal thumbnails give
            // equal keys.
            return item.thumbnail.contentHashCode().toString(16)
        }

        // 对于文件，连接路径并计算哈希
        if (item.contentType == ContentType.FILES && item.filePaths != null) {
            // joinToString uses ", " as separator, so path order matters and a path containing ",
            // " can match a different list.
            return item.filePaths.joinToString().hashCode().toString(16)
        }

        // Reached only when plain text is empty, so rich text is keyed by its thumbnail bytes.
        if (item.contentType == ContentType.RICH_TEXT && item.thumbnail != null) {
            return item.thumbnail.contentHashCode().toString(16)
        }

        // Fallback for empty plain text with no usable thumbnail or paths; every such item gets
        // the hash of the empty string, so they all share one key.
        return item.plainText.hashCode().toString(16)
    }
}
