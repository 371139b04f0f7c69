/*
 * The meetings side of the stand-in server (see InoteStub): recording sessions, their pieces and
 * text, closing and processing, and what a closed meeting holds. Transcription and note writing are
 * services no served package gives, so they are stood in for plainly from the input: the transcript
 * is the text the app sent, or a line naming the seconds of audio received; the notes are a Markdown
 * "# title" with sections built from that transcript. For an account with a public key the summary,
 * transcript, discussion, PDF and recording are OpenPGP-encrypted to that key (integrity-protected),
 * so only the phone's private key opens them.
 */
package com.raltavel.stub

import com.raltavel.app.data.DevCrypto
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import org.json.JSONArray
import org.json.JSONObject

class StubMeeting(val id: String, val owner: InoteStub.Account, val mime: String, val live: Boolean, val encrypted: Boolean) {
    val startedAt = System.currentTimeMillis()
    @Volatile var lastSeenMs = startedAt
    @Volatile var state = "CALLING"
    @Volatile var seconds = 0L
    @Volatile var localDeleted = false
    val pieces = ConcurrentSkipListMap<Int, ByteArray>()
    val texts = ConcurrentSkipListMap<Int, String>()
    val stages = mutableListOf<JSONObject>()
    var recording = ByteArray(0)
    var transcript = ""
    var notes = ""
    var discussion = ""
    var costMicro = JSONObject()
    val extras = JSONArray()

    val video get() = mime.startsWith("video")
    val closed get() = state in setOf("CLOSED", "FAILED", "ABANDONED")

    fun stage(label: String) {
        val now = System.currentTimeMillis()
        stages.lastOrNull()?.let { if (it.isNull("end")) it.put("end", now) }
        stages += JSONObject().put("label", label).put("start", now).put("end", JSONObject.NULL)
    }
}

/** Prices, in millionths of a dollar. */
object Prices {
    const val BATCH_PER_MINUTE = 6_000L
    const val LIVE_PER_MINUTE = 10_000L
    const val SUMMARY = 2_000L
    const val STORAGE_PER_MB = 100L
    const val REWRITE = 1_500L
    const val QUIZ_START = 5_000L
    const val QUIZ_PER_AUDIO_SECOND = 100L
}

class StubMeetings(private val stub: InoteStub) {
    val meetings = ConcurrentHashMap<String, StubMeeting>()

    fun newId(): String = "CA" + (1..16).joinToString("") { "%02x".format(stub.randomByte()) }

    fun open(who: InoteStub.Account, body: JSONObject): StubMeeting {
        val encrypted = body.has("enc_wrapped_key") && who.publicKey.isNotEmpty()
        val m = StubMeeting(newId(), who, body.optString("mime", "audio/aac"), body.optBoolean("live"), encrypted)
        m.stage("Recording")
        meetings[m.id] = m
        stub.log("meeting ${m.id} started for ${who.email} (${m.mime}${if (encrypted) ", encrypted" else ""})")
        return m
    }

    /** What the recording costs so far, from its length: used to stop a run that uses up the credit. */
    fun runningMicro(m: StubMeeting): Long =
        (System.currentTimeMillis() - m.startedAt) / 60_000L * (if (m.live) Prices.LIVE_PER_MINUTE else Prices.BATCH_PER_MINUTE)

    /** Closes [m] with [audio] (the pieces joined, or the body sent for processing). */
    fun close(m: StubMeeting, audio: ByteArray, seconds: Long, onStep: (String) -> Unit = {}) {
        m.recording = audio
        m.seconds = if (seconds > 0) seconds else secondsOf(audio)
        m.state = "RECORDED"; m.stage("Transcription"); onStep("received")
        if (m.encrypted) onStep("sealing_recording")
        m.state = "TRANSCRIBING"; onStep("transcribing")
        m.transcript = m.texts.values.joinToString(" ").trim()
            .ifEmpty { "Recording of ${m.seconds} seconds (${audio.size} bytes of ${m.mime}) received; no live text was sent." }
        m.state = "TRANSCRIBED"; onStep("transcribed")
        m.stage("Summarization"); onStep("writing_notes")
        m.notes = notesOf(m)
        if (m.owner.discussion) { onStep("writing_discussion"); m.discussion = discussionOf(m.transcript) }
        m.state = "SUMMARIZED"
        onStep("emailing")
        stub.log("emailed the notes of ${m.id} to ${m.owner.email}${if (m.owner.cc.isNotEmpty()) " and ${m.owner.cc}" else ""}")
        charge(m)
        m.stage("Closed")
        m.state = "CLOSED"
        m.stages.last().put("end", System.currentTimeMillis())
    }

    /** AAC frames carry 1024 samples at 16 kHz each; a body with no ADTS header counts at 4167 bytes a second. */
    fun secondsOf(audio: ByteArray): Long {
        var frames = 0
        var i = 0
        while (i + 7 <= audio.size) {
            if ((audio[i].toInt() and 0xFF) == 0xFF && (audio[i + 1].toInt() and 0xF0) == 0xF0) {
                val len = ((audio[i + 3].toInt() and 0x03) shl 11) or ((audio[i + 4].toInt() and 0xFF) shl 3) or
                    ((audio[i + 5].toInt() and 0xE0) shr 5)
                if (len < 7) break
                frames++; i += len
            } else break
        }
        return if (frames > 0) maxOf(1L, frames * 1024L / 16_000L) else audio.size / 4_167L
    }

    fun notesOf(m: StubMeeting): String {
        val sentences = m.transcript.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
        val title = sentences.firstOrNull()?.split(' ')?.take(6)?.joinToString(" ")?.trimEnd('.', ',') ?: "Meeting"
        return buildString {
            append("# ").append(title).append("\n\n## Summary\n")
            append(sentences.take(3).joinToString(" ")).append("\n\n## Key points\n")
            sentences.take(5).forEach { append("- ").append(it).append('\n') }
        }
    }

    fun discussionOf(transcript: String): String =
        transcript.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }.joinToString("\n\n")

    private fun charge(m: StubMeeting) {
        val minutes = (m.seconds + 59) / 60
        val live = if (m.live) minutes * Prices.LIVE_PER_MINUTE else 0L
        val batch = if (m.live) 0L else minutes * Prices.BATCH_PER_MINUTE
        val storage = (m.recording.size + 1_048_575L) / 1_048_576L * Prices.STORAGE_PER_MB
        val total = live + batch + Prices.SUMMARY + storage
        m.costMicro = JSONObject().put("mediaType", if (m.video) "video" else "audio")
            .put("durationSeconds", m.seconds).put("audioBytes", m.recording.size)
            .put("transcriptionMicro", live + batch).put("transcriptionLiveMicro", live)
            .put("transcriptionBatchMicro", batch).put("summaryMicro", Prices.SUMMARY)
            .put("storageMicro", storage).put("totalMicro", total)
        stub.spend(m.owner, total, "Meeting of ${m.seconds} s", "usage:${m.id}")
    }

    /** Adds one billed extra call (a rewrite, a quiz) to the meeting's cost. */
    fun extra(m: StubMeeting, label: String, micro: Long) {
        m.extras.put(JSONObject().put("label", label).put("atMs", System.currentTimeMillis()).put("micro", micro))
        val sum = (0 until m.extras.length()).sumOf { m.extras.getJSONObject(it).getLong("micro") }
        m.costMicro.put("extras", m.extras).put("extrasMicro", sum)
        stub.spend(m.owner, micro, label, "usage:${m.id}")
    }

    fun row(m: StubMeeting): JSONObject = JSONObject()
        .put("id", m.id).put("kind", "browser").put("source", "android").put("person", "")
        .put("contact", m.owner.email).put("firstName", m.owner.first).put("lastName", m.owner.last)
        .put("startedAt", Instant.ofEpochMilli(m.startedAt).toString()).put("durationSeconds", m.seconds)
        .put("state", m.state).put("variant", if (m.live) "live" else "batch").put("category", "")
        .put("subject", if (m.encrypted) "" else m.notes.lineSequence().firstOrNull()?.removePrefix("# ").orEmpty())
        .put("title", "").put("lastSeenMs", m.lastSeenMs).put("pieces", m.pieces.size)
        .put("secured", m.encrypted).put("totalMicro", if (m.closed) m.costMicro.optLong("totalMicro") else JSONObject.NULL)

    fun detail(m: StubMeeting): JSONObject {
        val d = row(m)
            .put("encrypted", m.encrypted)
            .put("audioExt", if (m.video) "ts" else "aac")
            .put("audioAvailable", m.recording.isNotEmpty())
            .put("pdfAvailable", m.notes.isNotEmpty())
            .put("discussionAvailable", m.discussion.isNotEmpty())
            .put("summary", JSONObject.NULL)
            .put("lifecycle", JSONArray(m.stages.map { JSONObject(it.toString()) }))
            .put("generateEstimate", JSONObject().put("summaryMicro", Prices.REWRITE).put("discussionMicro", Prices.REWRITE))
        if (m.closed) d.put("cost", m.costMicro)
        if (!m.encrypted) {
            d.put("notes", m.notes.ifEmpty { null })
            d.put("transcript", m.transcript.ifEmpty { null })
            d.put("discussion", m.discussion.ifEmpty { null })
        }
        return d
    }

    /** The file of [kind] as stored: sealed to the member's key when the meeting is encrypted. */
    fun file(m: StubMeeting, kind: String): ByteArray? {
        val plain = when (kind) {
            "summary" -> m.notes.toByteArray()
            "transcript" -> m.transcript.toByteArray()
            "discussion" -> m.discussion.toByteArray()
            "recording" -> m.recording
            "pdf" -> pdfOf(m.notes)
            else -> return null
        }
        if (plain.isEmpty()) return null
        return if (m.encrypted) DevCrypto.encryptTo(m.owner.publicKey, plain).toByteArray() else plain
    }

    /** A one-page PDF holding [text], line by line. */
    fun pdfOf(text: String): ByteArray {
        val lines = text.lines().take(48).map { it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") }
        val content = buildString {
            append("BT /F1 11 Tf 50 790 Td 14 TL\n")
            lines.forEach { append("(").append(it.filter { c -> c.code in 32..126 }).append(") '\n") }
            append("ET")
        }
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${content.length} >>\nstream\n$content\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val out = ByteArrayOutputStream()
        out.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { i, o ->
            val at = out.size()
            out.write("${i + 1} 0 obj\n$o\nendobj\n".toByteArray())
            at
        }
        val xref = out.size()
        out.write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { out.write("%010d 00000 n \n".format(it).toByteArray()) }
        out.write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        return out.toByteArray()
    }
}
