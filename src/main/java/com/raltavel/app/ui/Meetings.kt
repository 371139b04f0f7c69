/*
 * Shows the signed-in user's meetings from graph.dashApi as a searchable, filterable, paged list,
 * with a banner when the credit balance is low or used up. On first composition a LaunchedEffect
 * loads the list and checks the ledger once. It then loops every five seconds to advance the clock
 * and reload while any meeting is still calling. Filtering and paging are recomputed from the
 * loaded list on every recomposition. The list, loaded and busy holders are passed as MutableState
 * objects to refreshMeetings and resetAndReloadMeetings so those calls can write them, and
 * MeetingRow draws each visible meeting.
 */
package com.raltavel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.raltavel.app.AppGraph
import com.raltavel.app.data.Meeting
import com.raltavel.app.data.MeetingFormat
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * Rows per page; with 23 matches, pages = (23 + 9) / 10 = 3 and the last page holds 3 rows.
 */
private const val PAGE_SIZE = 10

/** State keys offered in the state filter. */
private val STATES = listOf(
    "CALLING", "RECORDED", "TRANSCRIBING",
    "TRANSCRIBED", "SUMMARIZED", "CLOSED",
    "FAILED", "ABANDONED:NOT_REGISTERED", "ABANDONED:AWAITING_CODE",
    "ABANDONED:CODE_FAILED",
)

/**
 * onOpen receives the id of a tapped meeting, and onCredit is called from the banner's Add credit
 * button.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun MeetingsScreen(graph: AppGraph, onOpen: (String) -> Unit, onCredit: () -> Unit) {
    val api = graph.dashApi
    val scope = rememberCoroutineScope()

    // Kept as a holder object, not only a delegate, so the same state can be handed to the refresh
    // helpers; null before loading is told apart from null after a failure by the loaded flag.
    val allState = remember { mutableStateOf<List<Meeting>?>(null) } // null = failed
    var all by allState
    val loadedState = remember { mutableStateOf(false) }
    var loaded by loadedState
    // Query, kind and status survive recreation through rememberSaveable, and an empty string
    // means that filter is off.
    var query by rememberSaveable { mutableStateOf("") }
    var kind by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf("") }
    // Page can end up beyond the page count after filtering shrinks the list; current clamps it
    // when read instead of rewriting it.
    var page by rememberSaveable { mutableStateOf(1) }
    // Relative times and paused detection read this value, which only advances inside the polling
    // loop, so they step every five seconds.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The Boolean marks a used-up balance and the String is the detail text; null hides the
    // banner.
    var credit by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Sets loaded even when the result is null, so the skeleton gives way to either the list or
    // the error message; busy is not touched, so this path shows no pull indicator.
    suspend fun load() {
        all = api.meetings(250)
        loaded = true
    }

    // Keyed on Unit, so it runs once while the screen stays in composition and is cancelled on
    // leaving, which also ends the endless loop.
    LaunchedEffect(Unit) {
        load()
        // A null ledger leaves the banner hidden, and the ledger is not fetched again by the loop
        // below.
        val ledger = api.ledger()
        if (ledger != null) {
            // The zero check comes first, so an empty balance is severe even if lowMicro is 0 or
            // higher; for example, balance 2 with lowMicro 5 gives the non-severe warning, and
            // balance 6 hides the banner.
            credit = when {
                ledger.balanceMicro <= 0 -> true to "Your balance is \$0.00."
                ledger.balanceMicro <= ledger.lowMicro ->
                    false to "Only ${MeetingFormat.usd(ledger.balanceMicro)} is left."
                else -> null
            }
        }
        // Every five seconds refresh the clock, and reload the list while a
        // meeting is still calling.
        while (true) {
            kotlinx.coroutines.delay(5000)
            now = System.currentTimeMillis()
            // A null poll result keeps the previous list, so a failed background reload never
            // switches the screen to the error message.
            if (all?.any { it.state == "CALLING" } == true) {
                api.meetings(250)?.let { all = it }
            }
        }
    }

    // orEmpty lets the filter run when the load failed; the when block below checks all == null
    // before it looks at emptiness.
    val rows = all.orEmpty()
    val needle = query.trim().lowercase()
    // A meeting must pass all three filters: kind compares m.kind exactly, status compares
    // statusKey against a STATES entry, and the search is a case-insensitive substring test over
    // contact, first and last name.
    val filtered = rows.filter { m ->
        (kind.isEmpty() || m.kind == kind) &&
            (status.isEmpty() || MeetingFormat.statusKey(m) == status) &&
            (
                needle.isEmpty() ||
                    listOf(m.contact, m.firstName, m.lastName).any { it.lowercase().contains(needle) }
                )
    }
    // Ceiling division with a floor of 1, so no matches still gives "Page 1 of 1" and current
    // never becomes 0.
    val pages = max(1, (filtered.size + PAGE_SIZE - 1) / PAGE_SIZE)
    val current = min(page, pages)
    // For current 3 and 23 matches this drops 20 and takes the remaining 3.
    val shown = filtered.drop((current - 1) * PAGE_SIZE).take(PAGE_SIZE)

    // The pull indicator follows busy, which refreshMeetings receives as a holder.
    PullToRefreshBox(
        isRefreshing = busy,
        onRefresh = {
            scope.launch { refreshMeetings(busyState, api, allState, loadedState) }
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A severe banner uses a tint of Palette.Record; a low balance uses fixed amber
            // colours.
            credit?.let { (severe, text) ->
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = if (severe) Palette.Record.copy(alpha = 0.1f) else Color(0xFFFFF4E5),
                    border = BorderStroke(1.dp, if (severe) Palette.Record else Color(0xFFB54708)),
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            (if (severe) "Your credit is used up. " else "Your credit is low. ") + text,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(onClick = onCredit) { Text("Add credit") }
                    }
                }
            }

            ScreenTitle("Meetings")

            // Every filter change returns to page 1 so the new results are seen from their start.
            AppField(query, { query = it; page = 1 }, "Search phone, email, name…")

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Picker(
                    "All kinds", kind,
                    listOf(
                        "" to "All kinds",
                        "phone" to "Phone call",
                        "browser" to "Live (browser)",
                        "bot" to "Note taker",
                    ),
                    Modifier.weight(1f),
                ) { kind = it; page = 1 }
                // Options are built from STATES with labels from statusLabelOfKey, preceded by the
                // empty "All states" key.
                Picker(
                    "All states", status,
                    listOf("" to "All states") + STATES.map { it to MeetingFormat.statusLabelOfKey(it) },
                    Modifier.weight(1f),
                ) { status = it; page = 1 }
            }

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The count is left blank after a failed load because the error message below
                // covers that case.
                Muted(
                    when {
                        !loaded -> "Loading…"
                        all != null -> "${filtered.size} of ${rows.size} meetings"
                        else -> ""
                    },
                    Modifier.weight(1f),
                )
                // This button calls load directly, so no pull indicator shows while it runs.
                TextButton(onClick = { scope.launch { load() } }) { Text("Refresh") }
                if (query.isNotEmpty() || kind.isNotEmpty() || status.isNotEmpty()) {
                    TextButton(
                        onClick = { query = ""; kind = ""; status = ""; page = 1 },
                    ) { Text("Clear filters") }
                }
            }

            when {
                // The loaded check must come first, because all is null both before the first load
                // and after a failed one.
                !loaded -> SkeletonCards(rows = 2)
                all == null -> StateMessage(
                    "We could not load your meetings",
                    "Check your connection and try again. If it keeps happening, sign out and sign in again.",
                    error = true,
                    actionLabel = "Try again",
                    onAction = { scope.launch { resetAndReloadMeetings(api, allState, loadedState) } },
                )
                // Checked before filtered so that an account with no meetings never shows "No
                // meeting matches".
                rows.isEmpty() -> StateMessage(
                    "No meetings yet",
                    "Phone calls, live meetings and recordings from this app appear here " +
                        "once they have been recorded.",
                )
                filtered.isEmpty() -> StateMessage(
                    "No meeting matches",
                    "Try a different search or clear the filters.",
                    actionLabel = "Clear filters",
                    onAction = { query = ""; kind = ""; status = ""; page = 1 },
                )
                else -> {
                    Surface(
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                            // Dividers go only between rows, never above the first one.
                            shown.forEachIndexed { index, m ->
                                if (index > 0) {
                                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                                }
                                val paused = MeetingFormat.paused(m.state, m.lastSeenMs, now)
                                // Falls back to prefs.lastEmail when signedInAs is empty.
                                MeetingRow(m, paused, now, graph.prefs.signedInAs.ifEmpty { graph.prefs.lastEmail }) {
                                    onOpen(m.id)
                                }
                            }
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Both buttons are disabled at the ends, and their handlers clamp again to
                        // stay within 1..pages.
                        TextButton(
                            enabled = current > 1,
                            onClick = { page = max(1, current - 1) },
                        ) { Text("Previous") }
                        Muted("Page $current of $pages")
                        TextButton(
                            enabled = current < pages,
                            onClick = { page = min(pages, current + 1) },
                        ) { Text("Next") }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun MeetingRow(
    meeting: Meeting,
    paused: Boolean,
    now: Long,
    signedInAs: String,
    onOpen: () -> Unit,
) {
    // When the title is empty the kind label serves as the heading.
    val topic = MeetingFormat.title(meeting).ifEmpty { MeetingFormat.kind(meeting) }
    ClickableRow(onClick = onOpen) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(
                    topic,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(12.dp))
                // An empty string when totalMicro is null keeps the title row's layout unchanged.
                Text(
                    meeting.totalMicro?.let { MeetingFormat.usd(it) } ?: "",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Phone meetings show the other number, or "Hidden number" when it is empty.
            val who = if (meeting.kind == "phone") {
                meeting.contact.ifEmpty { "Hidden number" }
            } else {
                null
            }
            // Null parts are dropped before joining, so a browser meeting whose length is "-"
            // shows only its start time and kind.
            Text(
                listOfNotNull(
                    MeetingFormat.shortWhen(meeting.startedAt),
                    MeetingFormat.kind(meeting),
                    MeetingFormat.length(meeting.durationSeconds).takeIf { it != "-" },
                    who,
                ).joinToString("  ·  "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A paused meeting overrides both the status text and its tone with the Warning tone.
            StatusPill(
                if (paused) "Paused, device offline"
                else MeetingFormat.status(meeting.state, meeting.category, meeting.secured, meeting.lastSeenMs),
                if (paused) MeetingFormat.Tone.Warning else MeetingFormat.tone(meeting),
            )
            // The last-seen and pieces line appears only for meetings still calling that have a
            // last-seen time.
            if (meeting.state == "CALLING" && meeting.lastSeenMs != null) {
                Muted(
                    MeetingFormat.lastSeen(meeting.lastSeenMs, now) +
                        "  ·  " + MeetingFormat.piecesSaved(meeting.pieces),
                )
            }
        }
    }
}
