/*
 * Turns clipboard entries from a date range into estimated work minutes along two paths.
 * loadWorkTimes groups entries by day and application, splits each group into sessions at long
 * gaps and stores a sorted flat list. loadHierarchicalWorkTimes groups entries by day, then
 * application, then window title, gives each entry a capped number of minutes and publishes the
 * result in hierarchicalWorkTimes. setAppEnabled, setWindowEnabled and getEnabledDuration work
 * only on whatever the last hierarchical load published, so before that load the setters change
 * nothing and the duration is 0. Both loads read the shared settings field, which the settings
 * flow can replace at any time.
 */
package biz.torsano.clipboard.domain.services

import biz.torsano.clipboard.domain.model.ApplicationWorkTime
import biz.torsano.clipboard.domain.model.ClipboardItem
import biz.torsano.clipboard.domain.model.ClipboardItemReference
import biz.torsano.clipboard.domain.model.HierarchicalWorkTimeEstimate
import biz.torsano.clipboard.domain.model.AppSettings
import biz.torsano.clipboard.domain.model.WindowTitleWorkTime
import biz.torsano.clipboard.domain.model.WorkSession
import biz.torsano.clipboard.domain.model.WorkTimeEstimate
import biz.torsano.clipboard.domain.repository.ClipboardRepository
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Estimates work time from clipboard activity.
 */
class WorkTimeViewModel(
    internal val activityRepository: ClipboardRepository,
    private val activitySource: StartupSettingsService,
    scope: CoroutineScope,
) : ScopedService(scope) {
    /**
     * Last flat result, sorted by WorkTimeEstimateComparator. Only loadWorkTimes writes it.
     */
    private val mutableWorkTimes = MutableStateFlow<List<WorkTimeEstimate>>(emptyList())
    private val workTimes: StateFlow<List<WorkTimeEstimate>> = mutableWorkTimes.asStateFlow()

    /**
     * Written by loadHierarchicalWorkTimes and by both selection setters. Each write assigns a new
     * list, so collectors see a new value.
     */
    private val mutableHierarchicalWorkTimes = MutableStateFlow<List<HierarchicalWorkTimeEstimate>>(emptyList())
    val hierarchicalWorkTimes: StateFlow<List<HierarchicalWorkTimeEstimate>> =
        mutableHierarchicalWorkTimes.asStateFlow()

    /**
     * Read when a load reaches its grouping step, so a replacement affects later loads only and
     * never rescales estimates already published.
     */
    private var settings: AppSettings = activitySource.getSettings()

    init {
        scope.launch {
            // Settings are replaced whenever the service emits. Until the first emission the
            // settings read at construction apply.
            activitySource.observeSettings().collect(SettingsFlowCollector(this@WorkTimeViewModel))
        }
    }

    /**
     * Only swaps the stored value. Published estimates keep the minutes computed under the old
     * settings until the next load.
     */
    internal fun updateSettings(newSettings: AppSettings) {
        settings = newSettings
    }

    suspend fun loadWorkTimes(
        startDate: LocalDate,
        endDate: LocalDate,
    ): List<WorkTimeEstimate> =
        try {
            val items =
                runOnIo {
                    loadWorkTimeEntries(startDate, endDate)
                }
            // The key pairs the entry's local date with its application. Entries with no source
            // application fall under "Unknown", together with any real application of that name.
            val groupedItems =
                items.groupBy { item ->
                    val date = item.createdAt.toLocalDate()
                    val application = item.sourceApplication ?: "Unknown"
                    date to application
                }

            groupedItems
                .map { (key, items) ->
                    val (date, application) = key
                    // The same setting is both the gap that ends a session and the buffer added to
                    // it. With 5 minutes, copies at 9:00, 9:03 and 9:20 form sessions of 3+5=8 and
                    // 5 minutes, 13 in total.
                    val sessions = splitSessions(items, settings.workTimeMinutesPerCopy)
                    val totalMinutes = sessions.sumOf { it.minutes }
                    WorkTimeEstimate(
                        date = date.toString(),
                        application = application,
                        totalMinutes = totalMinutes,
                        clipboardItems =
                            items.map { item ->
                                ClipboardItemReference(
                                    timestamp = item.createdAt.toInstant().toEpochMilli(),
                                    title = item.displayText,
                                    content = item.plainText.take(100),
                                )
                            },
                    )
                }
                // The state holds the sorted estimates; the caller gets them in grouping order
                .also { mutableWorkTimes.value = it.sortedWith(WorkTimeEstimateComparator()) }
        } catch (e: Exception) {
            // Any failure, including one during loading, returns an empty list and leaves the
            // stored flat result unchanged.
            logger.error("Error calculating work time", e)
            emptyList()
        }

    private fun splitSessions(
        items: List<ClipboardItem>,
        sessionGapMinutes: Int,
    ): List<WorkSession> {
        if (items.isEmpty()) return emptyList()

        // Entries are sorted before scanning because the gap is measured between neighbours. Gaps
        // are only meaningful if the comparator orders entries by creation time.
        val sortedItems = items.sortedWith(EntryTimeComparator())
        val sessions = mutableListOf<WorkSession>()

        // The first entry opens the first session. The empty check above guarantees it exists.
        var sessionStart = sortedItems.first().createdAt
        var sessionEnd = sessionStart
        var sessionItems = mutableListOf(sortedItems.first())

        for (i in 1..<sortedItems.size) {
            val currentItem = sortedItems[i]
            val previousItem = sortedItems[i - 1]
            // ChronoUnit.MINUTES counts whole minutes only, so a gap of 5 min 59 s counts as 5.
            val gapMinutes =
                java.time.temporal.ChronoUnit.MINUTES
                    .between(previousItem.createdAt, currentItem.createdAt)

            // The comparison is strict, so with a setting of 5 a gap of exactly 5 minutes still
            // continues the session.
            if (gapMinutes > sessionGapMinutes) {
                sessions.add(buildSession(sessionStart, sessionEnd, sessionItems, sessionGapMinutes))
                sessionStart = currentItem.createdAt
                sessionEnd = currentItem.createdAt
                sessionItems = mutableListOf(currentItem)
            } else {
                sessionEnd = currentItem.createdAt
                sessionItems.add(currentItem)
            }
        }

        // The loop only closes a session when it meets a gap, so the open session is added here.
        sessions.add(buildSession(sessionStart, sessionEnd, sessionItems, sessionGapMinutes))
        return sessions
    }

    /**
     * Builds one session record from its bounds and entries.
     */
    private fun buildSession(
        start: ZonedDateTime,
        end: ZonedDateTime,
        items: List<ClipboardItem>,
        bufferMinutes: Int,
    ): WorkSession {
        // A single entry has a span of 0, so both branches equal span plus buffer. Two entries 3
        // minutes apart with a buffer of 5 give 8.
        val minutes =
            if (items.size == 1) {
                bufferMinutes
            } else {
                (
                    java.time.temporal.ChronoUnit.MINUTES
                        .between(start, end)
                        .toInt() + bufferMinutes
                )
            }
        // The end is pushed out by the buffer. The application comes from the first entry, which
        // matches every entry here because callers group by application first.
        return WorkSession(
            application = items.first().sourceApplication ?: "Unknown",
            start = start,
            end = end.plusMinutes(bufferMinutes.toLong()),
            itemCount = items.size,
            minutes = minutes,
        )
    }

    /**
     * Loads work time estimates with hierarchical structure (App → Windows) grouped by date
     */
    suspend fun loadHierarchicalWorkTimes(
        startDate: LocalDate,
        endDate: LocalDate,
    ): List<HierarchicalWorkTimeEstimate> =
        try {
            val items =
                runOnIo {
                    loadHierarchyEntries(startDate, endDate)
                }
            val itemsByDate =
                items.groupBy { item ->
                    item.createdAt.toLocalDate()
                }

            itemsByDate
                .map { (date, dateItems) ->
                    val itemsByApplication =
                        dateItems.groupBy { item ->
                            item.sourceApplication ?: "Unknown"
                        }

                    val applicationWorkTimes =
                        itemsByApplication
                            .map { (application, appItems) ->
                                // Calculate application total time using gap-based logic
                                val sortedAppItems = appItems.sortedWith(AppEntryComparator())
                                // Per-entry minutes are stored so the window totals below reuse
                                // the same values as the application total.
                                val itemMinutes = mutableMapOf<ClipboardItem, Int>()

                                sortedAppItems.forEachIndexed { index, item ->
                                    val minutes =
                                        if (index == sortedAppItems.size - 1) {
                                            // Last item in the group gets the full gap minutes
                                            settings.workTimeMinutesPerCopy
                                        } else {
                                            val nextItem = sortedAppItems[index + 1]
                                            val gapMinutes =
                                                java.time.temporal.ChronoUnit.MINUTES
                                                    .between(item.createdAt, nextItem.createdAt)
                                                    .toInt()
                                            // Each gap is clamped to between 1 and the setting.
                                            // With a setting of 5, gaps of 0, 3 and 30 minutes
                                            // give 1, 3 and 5, and the last entry always gets 5.
                                            maxOf(1, minOf(gapMinutes, settings.workTimeMinutesPerCopy))
                                        }
                                    itemMinutes[item] = minutes
                                }

                                val totalMinutes = itemMinutes.values.sum()

                                // Group by window title for the hierarchy

                                val windowTitleWorkTimes =
                                    sortedAppItems
                                        .groupBy { item ->
                                            item.windowTitle ?: "Untitled Window"
                                        }.map { (windowTitle, windowItems) ->
                                            val windowTotalMinutes =
                                                windowItems.sumOf { item ->
                                                    itemMinutes[item] ?: 0
                                                }
                                            // Window entries are re-sorted for display. The
                                            // minutes were already fixed from the application-wide
                                            // order.
                                            val windowSortedItems = windowItems.sortedWith(WindowEntryComparator())
                                            // The placeholder title turns back into null, so a
                                            // window actually titled "Untitled Window" is stored
                                            // as null as well. New windows start selected.
                                            WindowTitleWorkTime(
                                                windowTitle = if (windowTitle == "Untitled Window") null else windowTitle,
                                                totalMinutes = windowTotalMinutes,
                                                isSelected = true,
                                                clipboardItems =
                                                    windowSortedItems.map { item ->
                                                        ClipboardItemReference(
                                                            timestamp = item.createdAt.toInstant().toEpochMilli(),
                                                            title = item.displayText,
                                                            content = item.plainText.take(100),
                                                        )
                                                    },
                                            )
                                        }.sortedWith(WindowTitleWorkTimeComparator())

                                // The icon is taken from the first entry in grouping order, not
                                // sorted order. It is null if that entry has none.
                                ApplicationWorkTime(
                                    applicationName = application,
                                    totalMinutes = totalMinutes,
                                    isSelected = true,
                                    windowTitles = windowTitleWorkTimes,
                                    appIcon = appItems.firstOrNull()?.sourceAppIcon,
                                )
                            }

                    // One estimate per day, dated with LocalDate.toString, i.e. ISO yyyy-MM-dd.
                    // The setters and getEnabledDuration must be given that exact string.
                    HierarchicalWorkTimeEstimate(
                        date = date.toString(),
                        applications = applicationWorkTimes,
                    )
                }.sortedWith(HierarchicalEstimateComparator())
                .also { mutableHierarchicalWorkTimes.value = it }
        } catch (e: Exception) {
            logger.error("Error calculating hierarchical work time", e)
            emptyList()
        }

    /**
     * Updates the selection state of an application and all of its window titles for a specific date
     */
    fun setAppEnabled(
        date: String,
        application: String,
        isSelected: Boolean,
    ) {
        // The state is copied rather than edited in place. StateFlow drops a value equal to the
        // current one, so an update that changes nothing emits nothing.
        val currentList = mutableHierarchicalWorkTimes.value.toMutableList()
        // A date that is not in the state makes this a no-op.
        val index = currentList.indexOfFirst { it.date == date }
        if (index >= 0) {
            val estimate = currentList[index]
            val updatedApplications =
                estimate.applications.map { app ->
                    if (app.applicationName == application) {
                        // Every window follows the application's new flag, keeping the application
                        // flag and its window flags consistent.
                        val updatedWindowTitles =
                            app.windowTitles.map { window ->
                                window.copy(isSelected = isSelected)
                            }
                        app.copy(
                            isSelected = isSelected,
                            windowTitles = updatedWindowTitles,
                        )
                    } else {
                        app
                    }
                }
            currentList[index] = estimate.copy(applications = updatedApplications)
            mutableHierarchicalWorkTimes.value = currentList
        }
    }

    fun setWindowEnabled(
        date: String,
        application: String,
        windowTitle: String?,
        isSelected: Boolean,
    ) {
        val currentList = mutableHierarchicalWorkTimes.value.toMutableList()
        val index = currentList.indexOfFirst { it.date == date }
        if (index >= 0) {
            val estimate = currentList[index]
            val updatedApplications =
                estimate.applications.map { app ->
                    if (app.applicationName == application) {
                        val updatedWindowTitles =
                            app.windowTitles.map { window ->
                                if (window.windowTitle == windowTitle) {
                                    window.copy(isSelected = isSelected)
                                } else {
                                    window
                                }
                            }
                        // The application flag is derived from its windows. Selecting one window
                        // re-enables the application, and deselecting its last window disables it.
                        val anySelected = updatedWindowTitles.any { it.isSelected }
                        app.copy(
                            isSelected = anySelected,
                            windowTitles = updatedWindowTitles,
                        )
                    } else {
                        app
                    }
                }
            currentList[index] = estimate.copy(applications = updatedApplications)
            mutableHierarchicalWorkTimes.value = currentList
        }
    }

    /**
     * Gets the total enabled duration for a specific date
     */
    fun getEnabledDuration(date: String): Int {
        // Returns 0 when the date was never loaded or was loaded with no entries.
        val estimate =
            mutableHierarchicalWorkTimes.value.firstOrNull { it.date == date }
                ?: return 0

        // Only selected windows inside selected applications count. Windows of 10 and 5 minutes
        // with the second deselected give 10.
        return estimate.applications
            .filter { it.isSelected }
            .sumOf { app ->
                app.windowTitles
                    .filter { it.isSelected }
                    .sumOf { it.totalMinutes }
            }
    }

    /**
     * Gets all dates that have entries in the given range
     */
    suspend fun getDatesWithEntries(
        startDate: LocalDate,
        endDate: LocalDate,
    ): Set<LocalDate> =
        try {
            // The range runs from the start of startDate to the start of the following day after
            // endDate, in the system zone, so all of endDate is requested.
            val items =
                runOnIo {
                    activityRepository
                        .loadBetween(
                            startDate.atStartOfDay(ZoneId.systemDefault()),
                            endDate.plusDays(1).atStartOfDay(ZoneId.systemDefault()),
                        )
                }
            // Each day is taken in the zone carried by the entry's createdAt.
            items.map { it.createdAt.toLocalDate() }
                .toSet()
        } catch (e: Exception) {
            // Any failure gives an empty set, which looks the same as a range with no entries.
            logger.error("Error getting dates with entries", e)
            setOf()
        }
}
