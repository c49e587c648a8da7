/*
 * Lists the tools that a ToolMenuItem can name through its type field. Declaration order fixes
 * each constant's ordinal and the order that values() returns.
 */
package biz.torsano.clipboard.ui.components

enum class ToolType {

    // format conversions
    BASE64_ENCODE,
    BASE64_DECODE,
    URL_ENCODE,
    URL_DECODE,
    JSON_TO_YAML,
    YAML_TO_JSON,
    ASCII_TO_HEX,
    HEX_TO_ASCII,

    HEX_EDITOR,
    HASH_CALCULATOR,
    COLOR_PICKER,
    UNIX_TIME_CONVERTER,
    MERGE_FILES,

    MERGE_ARCHIVES,
    PRINT_ALL_PDFS,
    MERGE_PDFS,
    MERGE_VIDEOS,
    MERGE_AUDIO,

    IMAGE_TO_ASCII,
    MERGE_CSV_FILES,
    MERGE_LOG_FILES,
    CERTIFICATE_ANALYZER
}
