package biz.torsano.clipboard.util

import java.awt.event.InputEvent

/**
 * Text helpers for clipboard items: the search summary, the display preview, the content
 * detectors that refine a text item's type, and the hotkey modifier parser.
 */
object TextUtils {
    private const val SUMMARY_LENGTH = 1000
    private const val PREVIEW_LENGTH = 500

    private val whitespace = Regex("\\s+")
    private val number = Regex("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?")
    private val isoTimestamp =
        Regex("\\d{4}-\\d{2}-\\d{2}([T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?)?")
    private val jwt = Regex("eyJ[A-Za-z0-9_-]*\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*")
    private val url = Regex("(https?|ftp)://[^\\s/$.?#][^\\s]*", RegexOption.IGNORE_CASE)
    private val color = Regex(
        "#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})|rgba?\\(\\s*\\d{1,3}\\s*,\\s*\\d{1,3}\\s*,\\s*\\d{1,3}\\s*(,\\s*[0-9.]+\\s*)?\\)"
    )
    private val privateKey = Regex("-----BEGIN ([A-Z]+ )?PRIVATE KEY-----")

    /** The text searched by the quick search: whitespace collapsed, cut to SUMMARY_LENGTH. */
    fun summarize(text: String): String = whitespace.replace(text.trim(), " ").take(SUMMARY_LENGTH)

    /** The text shown on a card: cut to PREVIEW_LENGTH characters. */
    fun truncate(text: String): String =
        if (text.length > PREVIEW_LENGTH) text.take(PREVIEW_LENGTH) + "…" else text

    fun isNumber(text: String): Boolean = number.matches(text.trim())

    fun isIsoTimestamp(text: String): Boolean = isoTimestamp.matches(text.trim())

    fun isJwt(text: String): Boolean = jwt.matches(text.trim())

    fun isUrl(text: String): Boolean = url.matches(text.trim())

    fun isColor(text: String): Boolean = color.matches(text.trim())

    fun isCertificate(text: String): Boolean = text.trim().startsWith("-----BEGIN CERTIFICATE-----")

    fun isPrivateKey(text: String): Boolean = privateKey.containsMatchIn(text.trim().take(64))

    /**
     * Turns a modifier string as stored in the settings ("Ctrl+Shift", "Cmd+Alt") into AWT
     * extended modifier masks; Cmd, Meta, Win and Super give META_DOWN_MASK.
     */
    fun parseModifierMask(modifiers: String): Int {
        var mask = 0
        for (part in modifiers.split('+', ' ')) {
            when (part.trim().lowercase()) {
                "ctrl", "control" -> mask = mask or InputEvent.CTRL_DOWN_MASK
                "shift" -> mask = mask or InputEvent.SHIFT_DOWN_MASK
                "alt", "option", "opt" -> mask = mask or InputEvent.ALT_DOWN_MASK
                "cmd", "command", "meta", "win", "super" -> mask = mask or InputEvent.META_DOWN_MASK
            }
        }
        return mask
    }
}
