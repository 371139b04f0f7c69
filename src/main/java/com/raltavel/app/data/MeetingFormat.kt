package com.raltavel.app.data

import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

// Formatting and parsing helpers for the meeting UI.
object MeetingFormat {

    // A spend / usage amount in whole US-dollar micros (1 = $0.000001), shown as US
    // currency with at least two and at most four digits after the point.
    fun usd(micro: Long?): String = NumberFormat.getCurrencyInstance(Locale.US).apply {
        minimumFractionDigits = 2; maximumFractionDigits = 4
    }.format((micro ?: 0L) / 1_000_000.0)

    // A byte count for the storage readout: a bare number under 1024, then scaled in
    // steps of 1024.
    fun bytes(value: Long): String = when {
        value < 1024 -> "$value"
        value < 1024 * 1024 -> "".format(Locale.US, value / 1024.0)
        value < 1024L * 1024 * 1024 -> "".format(Locale.US, value / (1024.0 * 1024))
        else -> "".format(Locale.US, value / (1024.0 * 1024 * 1024))
    }

    // Compact length in the form the list cards use, e.g. "14mins", "48secs".
    fun duration(seconds: Long): String {
        val total = seconds.coerceAtLeast(0)
        if (total == 0L) return ""
        if (total < 60) return "${total}secs"
        val h = total / 3600
        val min = (total % 3600) / 60
        return if (h > 0) "${h}${min}mins" else "${min}mins"
    }

    // Timer text: whole seconds under a minute, otherwise the minutes followed by a
    // zero-padded two-digit second count.
    fun length(seconds: Long): String {
        val total = seconds.coerceAtLeast(0)
        if (total == 0L) return "-"
        val min = total / 60
        val sec = total % 60
        return if (min == 0L) "$sec" else "$min${sec.toString().padStart(2, '0')}"
    }

    fun kind(m: Meeting): String {
        val v = when (m.variant) { "live" -> "Live"; "batch" -> "Batch"; else -> "" }
        return if (m.kind == "browser") {
            if (m.source == "android") "Android ${v.ifEmpty { "Recording" }}" else v.ifEmpty { "Browser" }
        } else if (m.kind == "") {
            when (m.source) { "meet" -> "Google Meet"; "zoom" -> "Zoom Meeting"; "teams" -> "Microsoft Meeting"; else -> "Meeting" }
        } else {
            if (v.isNotEmpty()) "Phone call · $v" else "Phone call"
        }
    }

    // Compact date-time in the "MMM d, h:mm a" pattern, with the year added when it is
    // not the current one; the input unchanged if it cannot be parsed.
    fun shortWhen(startedAt: String): String {
        val inst = try {
            OffsetDateTime.parse(startedAt).toInstant()
        } catch (e: Exception) {
            try { Instant.parse(startedAt) } catch (e2: Exception) { return startedAt }
        }
        return try {
            val local = inst.atZone(ZoneId.systemDefault())
            val thisYear = local.year == LocalDate.now().year
            val pattern = if (thisYear) "MMM d, h:mm a" else "MMM d, yyyy, h:mm a"
            local.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))
        } catch (e: Exception) { startedAt }
    }

    // A timestamp rendered localized + in the device timezone.
    fun whenText(startedAt: String): String {
        try {
            return OffsetDateTime.parse(startedAt).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT))
        } catch (e: Exception) {}
        return try {
            Instant.parse(startedAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT))
        } catch (e: Exception) { startedAt }
    }

    const val PAUSED_AFTER_MS = 2 * 60_000L

    // Epoch-millis for a started_at timestamp, or 0 if unparseable.
    fun startedMs(startedAt: String): Long {
        return try {
            OffsetDateTime.parse(startedAt).toInstant().toEpochMilli()
        } catch (e: Exception) {
            try { Instant.parse(startedAt).toEpochMilli() } catch (e2: Exception) { 0L }
        }
    }

    // A CALLING meeting is "paused" when it has not been seen for longer than
    // PAUSED_AFTER_MS. Purely a display state over the unchanged CALLING row.
    // lastSeenMs null/0 means unknown, never paused.
    fun paused(state: String, lastSeenMs: Long?, now: Long = System.currentTimeMillis()): Boolean =
        state == "CALLING" && lastSeenMs != null && lastSeenMs > 0 &&
            (now - lastSeenMs) > PAUSED_AFTER_MS

    // The meeting card's uploaded pieces, pluralized: "1 piece saved" / "3 pieces saved".
    fun piecesSaved(pieces: Int): String = if (pieces == 1) "1 piece saved" else "$pieces pieces saved"

    // Human lag for a live card's "last seen" text. Derives from lastSeenMs alone (not
    // from `paused`); empty when lastSeenMs is unknown.
    fun lastSeen(lastSeenMs: Long?, now: Long = System.currentTimeMillis()): String {
        if (lastSeenMs == null || lastSeenMs <= 0) return ""
        val secs = ((now - lastSeenMs) / 1000).coerceAtLeast(0)
        return when {
            secs < 60 -> "$secs"
            secs < 3600 -> "${secs / 60} min"
            else -> "${secs / 3600}${(secs % 3600) / 60} min"
        }.let { "last seen $it" }
    }

    // A meeting's state as one line. An ABANDONED call with a known category names the
    // reason it was not recorded.
    fun status(state: String, category: String = "", secured: Boolean = false, lastSeenMs: Long? = null): String {
        if (state == "ABANDONED") {
            when (category) {
                "NOT_REGISTERED" -> return "Unregistered caller (not recorded)"
                "CODE_FAILED" -> return "Wrong code (not recorded)"
                "AWAITING_CODE" -> return "Code not entered (not recorded)"
            }
        }
        return when (state) {
            "TRANSCRIBING" -> "Transcribing"
            "RECORDED" -> "Recorded, waiting for transcription"
            "TRANSCRIBED" -> "Transcription done"
            "SUMMARIZED" -> "Summarization done"
            "CALLING" -> if (paused(state, lastSeenMs)) "Paused, device offline" else "Meeting in progress"
            "ABANDONED" -> "Abandoned"
            "CLOSED" -> if (secured) "Data secured" else "Summarization done, emailed"
            "FAILED" -> "Failed"
            else -> state
        }
    }

    // Self-contained status key for a meeting. A non-empty category splits an ABANDONED
    // outcome into its own key; every other state's key IS its state.
    fun statusKey(m: Meeting): String =
        if (m.state == "ABANDONED" && m.category.isNotEmpty()) "ABANDONED:${m.category}" else m.state

    fun statusLabelOfKey(key: String): String {
        val parts = key.split(*charArrayOf())
        return status(
            state = parts[0],
            category = parts.getOrNull(1) ?: "",
            // The closed-and-secured distinction is not in the key.
            secured = false,
        )
    }

    // Status color bucket a card paints its stripe + text in.
    enum class Tone { Ready, Progress, Failed, Warning }

    // The status bucket for a meeting's state.
    fun tone(m: Meeting): Tone {
        // A call abandoned with a known category reads as a warning.
        if (m.state == "ABANDONED" && m.category.isNotEmpty()) return Tone.Warning
        // An in-progress call that has gone quiet reads as a warning too; it reverts to
        // Progress once it is seen again - see MeetingFormat.paused.
        if (paused(m.state, m.lastSeenMs)) return Tone.Warning
        // Terminal failures, including an uncategorized drop.
        if (m.state == "FAILED" || m.state == "ABANDONED") return Tone.Failed
        return when (m.state) {
            "SUMMARIZED", "CLOSED" -> Tone.Ready
            else -> Tone.Progress
        }
    }

    // A meeting's title after two pattern removals, trimmed.
    fun title(m: Meeting): String =
        m.title.replace(Regex("", RegexOption.IGNORE_CASE), "")
            .replace(Regex(""), "")
            .trim()

    // Up to two initials for the circular caller badge: the first character of each
    // word, letters only, upper-cased; "#" when there are none.
    fun initials(name: String): String {
        val words = name.replace(Regex(""), "")
            .split(Regex("")).mapNotNull { token -> token.firstOrNull() }.filter { it.isLetter() }
        return words.take(2).joinToString("").uppercase().ifEmpty { "#" }
    }

    // ---- Summary renderer ----

    class Section(
        val heading: String,
        val paragraphs: MutableList<String> = mutableListOf(),
        val bullets: MutableList<String> = mutableListOf(),
        var head: List<String> = emptyList(),
        val rows: MutableList<List<String>> = mutableListOf(),
    )

    fun sections(markdown: String): List<Section> {
        val all = mutableListOf<Section>()
        var cur: Section? = null
        var first = true
        for (raw in markdown.replace("\r\n", "\n").split(*charArrayOf())) {
            val ln = raw.trim()
            if (first) { first = false; continue } // drop the first line
            when {
                ln.startsWith("## ") -> { cur = Section(ln.substring(3)); all += cur }
                ln.isEmpty() -> { }
                cur == null -> { }
                ln.startsWith("- ") -> cur.bullets += ln.substring(2)
                ln.startsWith("|") -> {
                    if (!Regex("").matches(ln)) {
                        if (cur.head.isEmpty()) cur.head = cells(ln)
                        else cur.rows += listOf(cells(ln))
                    }
                }
                else -> cur.paragraphs += ln
            }
        }
        return all
    }

    private fun cells(ln: String): List<String> =
        ln.trim().removePrefix("|").removeSuffix("|").split(*charArrayOf()).map { it.trim() }

    // Ordered legacy-summary sections as "section, content" pairs (blank ones dropped).
    private fun points(a: JSONArray?): String =
        (0 until (a?.length() ?: 0)).map { a!!.optString(it) }.filter { it.isNotBlank() }.joinToString("\n") { "" + it }

    private fun tasks(a: JSONArray?): String =
        (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }
            .filter { it.optString("task").isNotBlank() }
            .joinToString("\n") { o ->
                var s = "" + o.optString("task")
                if (o.optString("owner").isNotBlank()) s += "" + o.optString("owner")
                if (o.optString("").isNotBlank() && !o.isNull("")) s += "" + o.optString("") + ")"
                s
            }

    fun legacyParts(summary: JSONObject): List<Pair<String, String>> = listOf(
        "Summary" to summary.optString("summary"),
        "Key points" to points(summary.optJSONArray("key_points")),
        "Decisions" to points(summary.optJSONArray("decisions")),
        "Action items" to tasks(summary.optJSONArray("action_items")),
        "To-do items" to tasks(summary.optJSONArray("todo_items")),
        "Open questions" to points(summary.optJSONArray("open_questions")),
    ).filter { it.second.isNotBlank() }

    // ---- Utilization-tab formatting ----

    // Clock-in / clock-out: localized local time, or "-" if that boundary is missing.
    fun clock(ms: Long?): String {
        if (ms == null || ms <= 0) return "-"
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM))
    }

    // Work duration between two epoch-ms, or "-" if not yet computable
    // (clock-in or clock-out missing).
    fun span(start: Long?, end: Long?): String {
        if (start == null || end == null || start <= 0 || end <= start) return "-"
        val s = Math.round((end - start) / 1000.0)
        val h = s / 3600; val m = (s % 3600) / 60; val r = s % 60
        return when {
            h > 0 -> "${h}${m.toString().padStart(2, '0')}${r.toString().padStart(2, '0')}"
            m > 0 -> "${m}${r.toString().padStart(2, '0')}"
            else -> "$r"
        }
    }
}
