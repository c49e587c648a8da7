/*
 * Holds one application's serializable work-time total, its per-window-title breakdown, a
 * selection flag and optional icon bytes. It overrides equality and hashing so that two instances
 * with the same icon contents compare as equal.
 */
package biz.torsano.clipboard.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ApplicationWorkTime(
    val applicationName: String,
    val totalMinutes: Int,
    val isSelected: Boolean = true,
    val windowTitles: List<WindowTitleWorkTime>,
    val appIcon: ByteArray? = null
) {
    // The icon bytes are compared by content, not by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApplicationWorkTime) return false
        if (applicationName != other.applicationName) return false
        if (totalMinutes != other.totalMinutes) return false
        if (isSelected != other.isSelected) return false
        if (windowTitles != other.windowTitles) return false
        // Two null icons count as equal, while a null icon and a non-null icon never match.
        if (appIcon != null) {
            if (other.appIcon == null) return false
            if (!appIcon.contentEquals(other.appIcon)) return false
        } else if (other.appIcon != null) return false
        return true
    }

    /**
     * Combines the fields with the multiplier 31 and uses the array's content hash, or 0 when
     * there is no icon, so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = applicationName.hashCode()
        result = 31 * result + totalMinutes
        result = 31 * result + isSelected.hashCode()
        result = 31 * result + windowTitles.hashCode()
        result = 31 * result + (appIcon?.contentHashCode() ?: 0)
        return result
    }
}
