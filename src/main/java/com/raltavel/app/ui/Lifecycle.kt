/*
 * Renders a meeting's lifecycle as a card: LifecycleCard splits the stage list, draws the timeline
 * stages through StageRow, and may show the final stage as a highlighted summary row. Times and
 * durations come from MeetingFormat.clock and MeetingFormat.span, and a span of "-" is treated as
 * missing and shown as an em dash. A stage counts as complete only when both start and end are
 * present. That one test picks the filled or hollow node, the pill colours and the wording of the
 * accessibility text.
 */
package com.raltavel.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.raltavel.app.data.MeetingFormat

@Composable
fun LifecycleCard(stages: List<LifecycleStage>) {
    // An empty list draws nothing at all, not even the card or its explanatory note.
    if (stages.isEmpty()) return
    // With more than one stage, the last one gets its own highlighted
    // line below instead of a place on the timeline.
    val main = if (stages.size > 1) stages.dropLast(1) else stages
    // Example: with three stages, main holds the first two and retro the third. With one stage,
    // main holds it and retro is null, so a lone stage stays on the timeline.
    val retro = if (stages.size > 1) stages.last() else null

    SectionCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            ScreenTitle("Lifecycle")
            // The count covers only the timeline rows, so three stages read "2 stages".
            Text("${main.size} stages", style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Column {
            // The first and last flags let StageRow leave out the rail segment above the first
            // node and below the last, so the line never runs past either end.
            main.forEachIndexed { i, s -> StageRow(s, i == 0, i == main.lastIndex) }
        }
        if (retro != null) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // The span is computed once and reused for both the spoken description and the
            // trailing visible text.
            val span = MeetingFormat.span(retro.start, retro.end)
            // Merging descendants makes screen readers announce the row as one item. A "-" span is
            // spoken as "not recorded" instead of being read out as a dash.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .padding(horizontal = 16.dp, vertical = 14.dp)
                    .semantics(mergeDescendants = true) { contentDescription =
                        "${retro.label}: ${if (span == "-") "not recorded" else span}" },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(retro.label, style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onPrimaryContainer)
                    // The clock range appears only when both ends exist. A half-recorded final
                    // stage shows no partial time here, unlike a timeline row.
                    if (retro.start != null && retro.end != null) {
                        Text(
                            "${MeetingFormat.clock(retro.start)} → ${MeetingFormat.clock(retro.end)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                Text(if (span == "-") "—" else span,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
        // This note explains the hollow ring and the dash, so it should stay in step with the
        // rendering rules in StageRow.
        Muted("A ring and a dash mean the moment does not apply to this " +
            "meeting, or was not recorded (older meetings have no stage times).")
    }
}

@Composable
private fun StageRow(stage: LifecycleStage, first: Boolean, last: Boolean) {
    val hasStart = stage.start != null
    val hasEnd = stage.end != null
    // The duration feeds both the trailing pill and the "took" phrase in the spoken description.
    val dur = MeetingFormat.span(stage.start, stage.end)
    val lineColor = MaterialTheme.colorScheme.outlineVariant
    val dotFill = MaterialTheme.colorScheme.primary
    val dotEmpty = MaterialTheme.colorScheme.surface
    // Example: a stage with only a start yields "Started" plus its clock time, and a stage with
    // neither time yields "Not recorded".
    val range = when {
        hasStart && hasEnd -> "${MeetingFormat.clock(stage.start)} → " +
            MeetingFormat.clock(stage.end)
        hasStart -> "Started ${MeetingFormat.clock(stage.start)}"
        hasEnd -> "Done ${MeetingFormat.clock(stage.end)}"
        else -> "Not recorded"
    }

    // The IntrinsicSize.Min height gives the row a definite height that the Canvas can fill. That
    // lets the rail ticks reach the row's top and bottom edges and join the rows around it.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)
        .semantics(mergeDescendants = true) { contentDescription =
            "${stage.label}. ${if (hasStart && hasEnd) "From ${MeetingFormat.clock(stage.start)} to " +
                "${MeetingFormat.clock(stage.end)}, took $dur" else range}" }) {
        // The timeline rail: a tick down from the previous stage, a node for
        // this stage, a tick down to the next one.
        Canvas(Modifier.width(24.dp).fillMaxHeight()) {
            val cx = size.width / 2f
            // The node sits at a fixed 20dp from the row top. The upper tick ends there and the
            // lower tick starts there, so both meet at the dot's centre.
            val node = 20.dp.toPx()
            if (!first) {
                drawLine(lineColor, Offset(cx, 0f), Offset(cx, node), strokeWidth = 2.dp.toPx())
            }
            if (!last) {
                drawLine(lineColor, Offset(cx, node), Offset(cx, size.height),
                    strokeWidth = 2.dp.toPx())
            }
            // The dot is filled only for a complete stage. Otherwise a ring is drawn: a
            // surface-coloured disc first, then an outline stroke on top, and this order keeps the
            // outline visible.
            if (hasStart && hasEnd) {
                drawCircle(dotFill, radius = 6.dp.toPx(), center = Offset(cx, node))
            } else {
                drawCircle(dotEmpty, radius = 6.dp.toPx(), center = Offset(cx, node))
                drawCircle(lineColor, radius = 6.dp.toPx(), center = Offset(cx, node),
                    style = Stroke(width = 2.dp.toPx()))
            }
        }

        Column(Modifier.weight(1f).padding(top = 8.dp, bottom = 12.dp, start = 8.dp),
            horizontalAlignment = Alignment.Start) {
            // The label is muted only when neither time is present. A half-recorded stage keeps
            // the normal label colour.
            Text(stage.label, style = MaterialTheme.typography.bodyMedium,
                color = if (!hasStart && !hasEnd)
                    MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium)
            Text(range, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        Box(Modifier.padding(top = 10.dp)) {
            Box(
                Modifier.clip(RoundedCornerShape(50))
                    .background(if (hasStart && hasEnd)
                        MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                // A missing duration shows an em dash. The pill's colours follow the same
                // both-times test as the node.
                Text(if (dur == "-") "—" else dur,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (hasStart && hasEnd)
                        MaterialTheme.colorScheme.onPrimaryContainer
                    else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
