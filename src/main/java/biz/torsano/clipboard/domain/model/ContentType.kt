/*
 * Lists the kinds of clipboard content and maps each kind to a display label. The when expression
 * has no else branch, so adding a constant without a label fails to compile.
 */
package biz.torsano.clipboard.domain.model

/**
 * 标识剪贴板条目内容或格式类型的内容类型枚举。
 */
enum class ContentType {
    TEXT,
    RICH_TEXT,
    IMAGE,
    HTML,
    FILES,
    SPREADSHEET,
    NUMBER,
    ISO_DATE,
    JWT_TOKEN,
    URL,
    CERTIFICATE,
    PEM_KEY,
    COLOR,
    UNKNOWN;

    /**
     * 返回人类可读的单词用于标签显示。
     */
    fun getLabel(): String {
        return when (this) {
            TEXT -> "Text"
            RICH_TEXT -> "Rich Text"
            IMAGE -> "Image"
            HTML -> "HTML"
            FILES -> "Files"
            SPREADSHEET -> "Spreadsheet"
            NUMBER -> "Number"
            ISO_DATE -> "ISO Date"
            JWT_TOKEN -> "JWT Token"
            URL -> "URL"
            CERTIFICATE -> "Certificate"
            // PEM_KEY gets the shorter label "Key" instead of one spelled from its constant name.
            PEM_KEY -> "Key"
            COLOR -> "Color"
            UNKNOWN -> "Unknown"
        }
    }
}
