package com.raltavel.app.ui

import androidx.compose.runtime.MutableState
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Vault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal fun meetingScreenLambda5(meetingJson: MutableState<JSONObject?>): JSONObject? = meetingJson.value

private fun meetingScreenLambda8(showSpeakers: MutableState<Boolean>): Boolean = showSpeakers.value

private fun meetingScreenLambda9(showSpeakers: MutableState<Boolean>, v: Boolean) { showSpeakers.value = v }

private fun meetingScreenLambda11(notes: MutableState<String?>): String? = notes.value

private fun meetingScreenLambda14(legacy: MutableState<JSONObject?>): JSONObject? = legacy.value

private fun meetingScreenLambda17(transcript: MutableState<String?>): String? = transcript.value

private fun meetingScreenLambda20(meetingTitle: MutableState<String?>): String? = meetingTitle.value

private fun meetingScreenLambda23(showTranscript: MutableState<Boolean>): Boolean = showTranscript.value

private fun meetingScreenLambda24(showTranscript: MutableState<Boolean>, v: Boolean) { showTranscript.value = v }

private fun meetingScreenLambda26(questionText: MutableState<String?>): String? = questionText.value

private fun meetingScreenLambda29(speakerMapDraft: MutableState<String?>): String? = speakerMapDraft.value

private fun meetingScreenLambda32(processing: MutableState<Boolean>): Boolean = processing.value

private fun meetingScreenLambda33(processing: MutableState<Boolean>, v: Boolean) { processing.value = v }

internal fun meetingScreenLambda35(statusText: MutableState<String?>): String? = statusText.value

private fun meetingScreenLambda38(questionText: MutableState<String?>): String? = questionText.value

private fun meetingScreenLambda41(asking: MutableState<Boolean>): Boolean = asking.value

private fun meetingScreenLambda42(asking: MutableState<Boolean>, v: Boolean) { asking.value = v }

private fun meetingScreenLambda44(busy: MutableState<Boolean>): Boolean = busy.value

internal fun meetingScreenLambda45(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }

private fun meetingScreenLambda47(discussion: MutableState<String?>): String? = discussion.value

private fun meetingScreenLambda50(discussionDraft: MutableState<String?>): String? = discussionDraft.value

private fun meetingScreenLambda53(generatingDiagram: MutableState<Boolean>): Boolean = generatingDiagram.value

private fun meetingScreenLambda54(generatingDiagram: MutableState<Boolean>, v: Boolean) { generatingDiagram.value = v }

private fun meetingScreenLambda56(diagramMermaid: MutableState<String?>): String? = diagramMermaid.value

private fun meetingScreenLambda59(refiningDiagram: MutableState<Boolean>): Boolean = refiningDiagram.value

private fun meetingScreenLambda60(refiningDiagram: MutableState<Boolean>, v: Boolean) { refiningDiagram.value = v }

private fun meetingScreenLambda62(refineDraft: MutableState<String?>): String? = refineDraft.value

private fun meetingScreenLambda65(showDiagram: MutableState<Boolean>): Boolean = showDiagram.value

internal fun meetingScreenLambda66(showDiagram: MutableState<Boolean>, v: Boolean) { showDiagram.value = v }

private fun meetingScreenLambda68(refineDraft: MutableState<String?>): String? = refineDraft.value

private fun meetingScreenLambda71(spkFullscreen: MutableState<Boolean>): Boolean = spkFullscreen.value

private fun meetingScreenLambda72(spkFullscreen: MutableState<Boolean>, v: Boolean) { spkFullscreen.value = v }

/**
 * Returns false on any exception (network, decryption or JSON parsing) and true otherwise. Fields
 * assigned before a failure keep their new values.
 */
internal suspend fun meetingScreenDecryptHere(
    api: DashApi, id: String, meetingJson: MutableState<JSONObject?>,
    asIs: MutableState<String?>, vault: Vault,
    notes: MutableState<String?>, meetingTitle: MutableState<String?>,
    legacy: MutableState<JSONObject?>, transcript: MutableState<String?>
): Boolean {
    return try {
        val sumBytes = api.bytes("summary", id)
        val traBytes = api.bytes("transcript", id)
        // The discussion is fetched only when the meeting flags it as available and none is loaded
        // yet. A null meeting JSON counts as unavailable.
        val wantDiscussion = meetingScreenLambda5(meetingJson)?.optBoolean("discussionAvailable") == true && meetingScreenLambda47(asIs) == null
        // All downloads finish before any decryption starts, so a failed fetch leaves every field
        // unchanged.
        val diaBytes = if (wantDiscussion) api.bytes("discussion", id) else null
        // Decryption and parsing run on the Default dispatcher, off the caller's context.
        withContext(Dispatchers.Default) {
            // A null blob skips its branch and leaves the matching field as it was.
            sumBytes?.let {
                val sum = vault.text(it)
                // A summary is either Markdown starting with a "# " title line or a legacy JSON object.
                if (sum.startsWith("# ")) {
                    meetingScreenLambda12(notes, sum)
                    // The title ends at the first newline, or at the end of the text when there is
                    // only one line. For example, "# Weekly sync\nbody" gives the title "Weekly
                    // sync".
                    val firstLine = sum.indexOf('\n').let { i -> if (i < 0) sum.length else i }
                    meetingScreenLambda21(meetingTitle, sum.substring(2, firstLine).trim())
                    // Markdown and legacy JSON exclude each other, so the legacy object is
                    // cleared.
                    meetingScreenLambda15(legacy, null)
                } else {
                    // A summary that is neither Markdown nor valid JSON throws here and makes the
                    // function return false.
                    val parsed = JSONObject(sum)
                    meetingScreenLambda15(legacy, parsed)
                    // A missing or empty title is stored as null.
                    meetingScreenLambda21(meetingTitle, parsed.optString("title").takeIf { t -> t.isNotEmpty() })
                }
            }
            traBytes?.let { meetingScreenLambda18(transcript, vault.text(it)) }
            diaBytes?.let { meetingScreenLambda48(asIs, vault.text(it)) }
        }
        true
    } catch (e: Exception) { false }
}
