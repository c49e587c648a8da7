package biz.torsano.clipboard.data.mapper

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import biz.torsano.clipboard.data.local.db.ClipboardDatabase
import biz.torsano.clipboard.data.local.db.ClipboardItems
import biz.torsano.clipboard.domain.model.ClipboardData
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ContentType
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class ClipboardItemMapper(private val database: ClipboardDatabase) {

    private val formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME

    fun toDomain(entity: ClipboardItems): ClipboardItem {
        // Runs one query for each mapped item, so mapping a list of N rows issues N extra queries.
        val formatEntities =
            database.clipboardDatabaseQueries.getFormatsForItem(entity.id).executeAsList()

        // `associate` keeps the last pair when a format name repeats, so only the later row's data
        // survives.
        val formats = formatEntities.associate { format ->
            format.formatName to format.formatData
        }

        return ClipboardItem(
            itemId = entity.id,
            contentType = ContentType.valueOf(entity.contentType),
            searchable = entity.searchable,
            displayText = entity.displayText,
            plainText = entity.plainText,
            sourceApplication = entity.sourceApp,
            sourceAppIcon = entity.appIcon,
            windowTitle = entity.windowTitle,
            createdAt = ZonedDateTime.parse(entity.createdAt, formatter),
            isPinned = entity.isPinned == 1L, // SQLite INTEGER (0/1) to Boolean conversion
            bgColor = entity.bgColor?.let { Color(it.toInt()) },
            thumbnail = entity.thumbnail,
            filePaths = entity.filePaths?.split("\\,"),
            availableFormats = entity.availableFormats.split(","),
            formatData = ClipboardData(formats)
        )
    }

    fun toEntity(item: ClipboardItem): ClipboardItems {
        return ClipboardItems(
            id = item.itemId,
            contentType = item.contentType.name,
            searchable = item.searchable,
            displayText = item.displayText,
            plainText = item.plainText,
            sourceApp = item.sourceApplication ?: "Unknown",
            appIcon = item.sourceAppIcon,
            windowTitle = item.windowTitle,
            createdAt = item.createdAt.format(formatter),
            isPinned = if (item.isPinned) 1L else 0L, // Boolean to SQLite INTEGER conversion
            bgColor = item.bgColor?.toArgb()?.toLong(),
            contentHash = item.getContentKey(),
            availableFormats = item.availableFormats.joinToString(","),
            thumbnail = item.thumbnail,
            filePaths = item.filePaths?.joinToString("\\,")
        )
    }
}
