/*
 * Keeps the work-time history screen state in one StateFlow and fills it from the work-time and
 * settings services. Construction starts a full load and two collectors. One collector replaces
 * the hierarchical estimates and the enabled total on each service emission. The other copies the
 * minutes-per-copy setting and reloads. loadData cancels any earlier load before it starts, so
 * only the newest date range can publish its results. Selecting a date narrows the range to that
 * day and reloads, while app and window toggles are passed to the service unchanged.
 */
package biz.torsano.clipboard.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import biz.torsano.clipboard.domain.services.StartupSettingsService
import biz.torsano.clipboard.domain.services.WorkTimeViewModel
import biz.torsano.clipboard.icons.AppLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.YearMonth

class HistoryManager(
    private val workTimeService: WorkTimeViewModel,
    private val settingsService: StartupSettingsService,
) : ViewModel() {

    private val logger = AppLogger.factory.getLogger(this)

    private val mutableState = MutableStateFlow(WorkTimeState())

    val state: StateFlow<WorkTimeState> = mutableState.asStateFlow()

    /**
     * Holds the running load so the next loadData call can cancel it. It is null until the first
     * load starts.
     */
    private var loadJob: Job? = null

    init {
        loadData()

        // Auto-refresh on changes
        viewModelScope.launch {
            // Each emission recomputes the enabled total by summing getEnabledDuration for every
            // estimate's date. This can overwrite the hierarchical data and selectedWorkTime that
            // a finished load wrote.
            workTimeService.hierarchicalWorkTimes.collect { estimates ->
                val selectedTotal = estimates
                    .sumOf { workTimeService.getEnabledDuration(it.date) }
                mutableState.update { state ->
                    state.copy(
                        hierarchicalWorkTimeEstimates = estimates,
                        selectedWorkTime = selectedTotal
                    )
                }
            }
        }

        viewModelScope.launch {
            settingsService.observeSettings().collect { settings ->
                mutableState.update { it.copy(minutesPerCopy = settings.workTimeMinutesPerCopy) }
                loadData()
            }
        }
    }

    private fun loadData() {
        // Cancelling first means overlapping calls, such as a date pick during a settings reload,
        // leave only the latest job able to reach the state update.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mutableState.update { it.copy(isLoading = true) }
            try {
                // Both queries read startDate and endDate from the current state, so they use
                // whatever range selectDate last set.
                val workTimeDetails = workTimeService.loadWorkTimes(
                    mutableState.value.startDate, mutableState.value.endDate
                )
                val hierarchicalHistory = workTimeService.loadHierarchicalWorkTimes(
                    mutableState.value.startDate, mutableState.value.endDate
                )

                // Calculate total minutes across all applications for the period
                val total = workTimeDetails.sumOf { it.totalMinutes }
                val enabledSelected = hierarchicalHistory.sumOf {
                    workTimeService.getEnabledDuration(it.date)
                }

                // Groups by application, sums the minutes and sorts descending. toMap keeps that
                // order. For example, A 10, A 5 and B 20 give B=20 then A=15.
                val applicationSummary = workTimeDetails
                    .groupBy { it.application }
                    .mapValues { (_, estimates) -> estimates.sumOf { it.totalMinutes } }
                    .toList()
                    .sortedByDescending { (_, minutes) -> minutes }.toMap()

                val currentMonth = YearMonth.from(LocalDate.now())
                // The range runs from the first day of the previous month to the last day of the
                // current one, independent of the selected range. In March that is February 1 to
                // March 31.
                val startOfMonth = currentMonth.minusMonths(1).atDay(1)
                val endOfMonth = currentMonth.atEndOfMonth()
                val dates = workTimeService.getDatesWithEntries(startOfMonth, endOfMonth)

                // The service swallows a cancellation, so a load replaced by a newer one stops here.
                ensureActive()
                mutableState.update {
                    it.copy(
                        workTimeEstimates = workTimeDetails,
                        hierarchicalWorkTimeEstimates = hierarchicalHistory,
                        totalMinutes = total,
                        selectedWorkTime = enabledSelected,
                        isLoading = false,
                        applicationSummary = applicationSummary,
                        datesWithEntries = dates,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps a cancelled load from being logged as a failure or from
                // clearing isLoading while a newer job runs.
                throw e
            } catch (e: Exception) {
                logger.warn("Failed to load work time data", e)
                // Only the flag is cleared, so the previously loaded data stays visible.
                mutableState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun setMinutesPerCopy(minutesPerCopy: Int) {
        // The state's minutesPerCopy is not changed here. It follows only when observeSettings
        // emits the saved value.
        viewModelScope.launch {
            val current = settingsService.getSettings()
            settingsService.saveSettings(current.copy(workTimeMinutesPerCopy = minutesPerCopy))
        }
    }

    fun selectDate(date: LocalDate) {
        mutableState.update {
            it.copy(
                selectedDate = date,
                startDate = date,
                endDate = date
            )
        }
        loadData()
    }

    fun setAppEnabled(date: String, application: String, enabled: Boolean) {
        workTimeService.setAppEnabled(date, application, enabled)
    }

    fun setWindowEnabled(
        date: String, application: String, windowTitle: String?, enabled: Boolean
    ) {
        workTimeService.setWindowEnabled(date, application, windowTitle, enabled)
    }

    /**
     * Splits whole minutes into hours and a remainder, so 135 gives "2h 15m" and 45 gives "45m".
     */
    fun formatMinutes(minutes: Int): String {
        val hours = minutes / 60
        val remainingMinutes = minutes % 60
        return if (hours > 0) {
            "${hours}h ${remainingMinutes}m"
        } else {
            "${remainingMinutes}m"
        }
    }
}
