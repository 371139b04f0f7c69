package com.raltavel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.raltavel.app.data.Meeting
import com.raltavel.app.data.MeetingFormat
import org.json.JSONObject

// Summary card content: structured summary sections, legacy parts, or a muted notice,
// plus a "Generate summary" button once the meeting is closed.
@Composable
private fun SummarySection(
    secured: Boolean,
    meeting: Meeting,
    summary: MutableState<String>,
    legacy: MutableState<JSONObject>,
    target: MutableState<String>,
    progress: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>
) {
    Text("Summary", style = MaterialTheme.typography.titleMedium)
    val text = summaryText(summary)
    val json = legacyJson(legacy)
    // The locked notice shows only when neither summary text nor legacy JSON is available; any
    // readable content is shown even for secured meetings.
    if (secured && text == null && json == null) {
        Muted("Secured data hidden. Unlock with your private key to read the summary and key points.")
    } else if (text != null) {
        // Structured summary text takes precedence, so legacy JSON is rendered only when the text
        // is null.
        for (section in MeetingFormat.sections(text)) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(section.heading, style = MaterialTheme.typography.titleSmall)
                for (paragraph in section.paragraphs) {
                    Text(paragraph, style = MaterialTheme.typography.bodyMedium)
                }
                for (bullet in section.bullets) {
                    Text("\u2022 " + bullet, style = MaterialTheme.typography.bodyMedium)
                }
                // A table is drawn only when it has a header, so rows under an empty header are
                // never shown.
                if (section.head.isNotEmpty()) {
                    // Table: header row followed by one line per record
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Cells are joined with a spaced middle dot because each record is a
                        // single line of text.
                        Text(
                            section.head.joinToString("  \u00b7  "),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium
                        )
                        for (row in section.rows) {
                            Text(row.joinToString("  \u00b7  "), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    } else if (json != null) {
        for ((title, body) in MeetingFormat.legacyParts(json)) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(body, style = MaterialTheme.typography.bodyMedium)
            }
        }
    } else {
        // Lowercased so the status reads naturally inside the sentence.
        val status = MeetingFormat.status(meeting.state, meeting.category, meeting.secured, meeting.lastSeenMs).lowercase()
        Muted("There is no summary yet ($status).")
    }
    // Generation is offered only once the meeting state is exactly "CLOSED".
    if (meeting.state == "CLOSED") {
        // The click handler is remembered per secured value and rebuilt when it changes.
        SecondaryButton(
            "Generate summary",
            onClick = remember(secured) {
                { askGenerate(secured, target, progress, busy, error, notice, "summary") }
            }
        )
    }
}
