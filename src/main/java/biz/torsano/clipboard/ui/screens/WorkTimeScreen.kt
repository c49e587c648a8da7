/*
 * Shows one day's estimated work time, built from clipboard copies, and lets the user adjust that
 * estimate. The screen reads HistoryManager's state flow and draws two panes. On the left are a
 * month calendar and a minutes-per-copy stepper. On the right is the selected day's estimate,
 * grouped by application and then by window title, with a checkbox on each row. Every click goes
 * to the view model (selectDate, setMinutesPerCopy, setAppEnabled, setWindowEnabled), and the
 * screen shows only what comes back in the next state. The one value held locally is the month the
 * calendar shows.
 */
package biz.torsano.clipboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import biz.torsano.clipboard.ui.theme.CunningClipboardTheme
import biz.torsano.clipboard.viewmodel.HistoryManager
import org.koin.compose.koinInject
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * Each minus or plus press moves minutes per copy by this much. Minus is clamped at 1, so 3 goes
 * to 1 (maxOf(1, -2)) and 1 stays at 1. Plus does not round, so from 1 it goes to 6 and the value
 * stays off the multiples of 5.
 */
private const val MINUTES_STEP = 5

/**
 * The work time window: a calendar with the days that have clipboard copies marked, and for the
 * selected day the time per application and window title estimated from those copies.
 */
@Composable
fun WorkTimeScreen(viewModel: HistoryManager = koinInject()) {
    // collectAsState recomposes the screen on every new state from the view model, and the
    // delegate reads the latest value.
    val state by viewModel.state.collectAsState()

    CunningClipboardTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Row(modifier = Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(modifier = Modifier.width(300.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The calendar highlights only state.selectedDate, so after a click the
                    // highlight moves when the new state arrives, not at once.
                    MonthCalendar(
                        selectedDate = state.selectedDate,
                        datesWithEntries = state.datesWithEntries,
                        onSelect = { viewModel.selectDate(it) }
                    )
                    HorizontalDivider()
                    Text("Minutes per copy", style = MaterialTheme.typography.titleSmall)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The new value is worked out from the state read at click time. Two quick
                        // presses before the state updates both start from the same number.
                        OutlinedButton(
                            onClick = { viewModel.setMinutesPerCopy(maxOf(1, state.minutesPerCopy - MINUTES_STEP)) },
                            content = { WorkTimeScreenComposables.minusComposable() }
                        )
                        Text("${state.minutesPerCopy}", style = MaterialTheme.typography.titleMedium)
                        OutlinedButton(
                            onClick = { viewModel.setMinutesPerCopy(state.minutesPerCopy + MINUTES_STEP) },
                            content = { WorkTimeScreenComposables.plusComposable() }
                        )
                    }
                }
                // weight(1f) gives the right pane all the width left after the fixed 300 dp column
                // and the 16 dp spacing.
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = state.selectedDate.toString(),
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.weight(1f)
                        )
                        // The total is taken from the state as it is and only formatted by the
                        // view model. Nothing is summed here.
                        Text(
                            text = "Selected: ${viewModel.formatMinutes(state.selectedWorkTime)}",
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // The spinner shows only while loading with nothing to show yet. During a
                    // reload, earlier estimates stay on screen instead of being replaced by the
                    // spinner.
                    if (state.isLoading && state.hierarchicalWorkTimeEstimates.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    } else if (state.hierarchicalWorkTimeEstimates.all { it.applications.isEmpty() }) {
                        Text("No clipboard copies on this day", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                            // Each estimate carries its own date, and the checkbox callbacks pass
                            // estimate.date rather than selectedDate. A toggle therefore targets
                            // the day its row belongs to.
                            state.hierarchicalWorkTimeEstimates.forEach { estimate ->
                                estimate.applications.forEach { app ->
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // The checked state comes only from app.isSelected.
                                        // Ticking does nothing locally and shows up only once the
                                        // view model's state changes.
                                        Checkbox(
                                            checked = app.isSelected,
                                            onCheckedChange = { viewModel.setAppEnabled(estimate.date, app.applicationName, it) }
                                        )
                                        Text(
                                            text = app.applicationName,
                                            fontWeight = FontWeight.Bold,
                                            modifier = Modifier.weight(1f)
                                        )
                                        Text(viewModel.formatMinutes(app.totalMinutes))
                                    }
                                    app.windowTitles.forEach { window ->
                                        Row(
                                            modifier = Modifier.padding(start = 32.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // window.windowTitle is passed as it is, null
                                            // included, so the untitled group is identified by
                                            // null. The "Untitled Window" label below is for
                                            // display only.
                                            Checkbox(
                                                checked = window.isSelected,
                                                onCheckedChange = {
                                                    viewModel.setWindowEnabled(
                                                        estimate.date, app.applicationName, window.windowTitle, it
                                                    )
                                                }
                                            )
                                            Text(
                                                text = window.windowTitle ?: "Untitled Window",
                                                modifier = Modifier.weight(1f),
                                                maxLines = 1
                                            )
                                            // Shows the number of copies grouped under this window
                                            // next to the time credited to it.
                                            Text(
                                                text = "${window.clipboardItems.size} copies · ${viewModel.formatMinutes(window.totalMinutes)}",
                                                color = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                    }
                                    // A divider closes each application's block, below its last
                                    // window row.
                                    HorizontalDivider(Modifier.padding(vertical = 4.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A Monday-first month grid. It highlights the selected day, marks days with entries in bold with
 * a dot, and reports clicks through onSelect. Month navigation stays local to this composable.
 */
@Composable
private fun MonthCalendar(
    selectedDate: LocalDate,
    datesWithEntries: Set<LocalDate>,
    onSelect: (LocalDate) -> Unit,
) {
    // remember has no key, so the month is taken from selectedDate only at first composition.
    // Later changes to selectedDate do not move the grid to another month.
    var month by remember { mutableStateOf(YearMonth.from(selectedDate)) }
    // Read again on each recomposition, so the navigation limits follow the real current month.
    val current = YearMonth.now()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back is enabled only while month is after the month before the current one. From
            // March you can go back to February, and in February the button turns off.
            TextButton(onClick = { month = month.minusMonths(1) }, enabled = month > current.minusMonths(1)) { Text("‹") }
            Text(
                text = "${month.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${month.year}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            // Forward is enabled only before the current month, so the grid never shows a future
            // month.
            TextButton(onClick = { month = month.plusMonths(1) }, enabled = month < current) { Text("›") }
        }
        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so 0 to 6 blank cells come before
        // day 1. A month starting on a Wednesday gets 2 blanks.
        val leading = month.atDay(1).dayOfWeek.value - 1
        val days = (1..month.lengthOfMonth()).map { month.atDay(it) }
        // chunked(7) may leave a last week shorter than 7. That row simply ends early and is not
        // padded.
        val cells: List<LocalDate?> = List(leading) { null } + days
        cells.chunked(7).forEach { week ->
            Row {
                week.forEach { date ->
                    Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                        if (date != null) {
                            val selected = date == selectedDate
                            Box(
                                modifier = Modifier
                                    .size(34.dp)
                                    .background(
                                        if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.background,
                                        CircleShape
                                    )
                                    .clickable { onSelect(date) },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = date.dayOfMonth.toString(),
                                    color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                                    fontWeight = if (date in datesWithEntries) FontWeight.Bold else FontWeight.Normal
                                )
                                if (date in datesWithEntries) {
                                    // The dot's colour flips on the selected day so it stays
                                    // visible against the primary background.
                                    Box(
                                        modifier = Modifier
                                            .align(Alignment.BottomCenter)
                                            .padding(bottom = 3.dp)
                                            .size(5.dp)
                                            .background(
                                                if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary,
                                                CircleShape
                                            )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
