package com.raltavel.app.record

import com.raltavel.app.data.DevCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Asks the server to open a meeting, with a key held on this phone for
 *  recorded audio, then starts the capture. */
internal suspend fun MeetingRecorder.startMeeting(
    video: Boolean, live: Boolean, front: Boolean, skipSilence: Boolean
) {
    // Only recorded audio without live transcription is encrypted with a key
    // held on this phone, so video and live meetings are never marked "dev".
    var server = ""
    // Null for video or live meetings, and for audio when neither the phone nor the server has a
    // public key.
    val key =
        if (!video && !live) {
            var localPub: String? = null
            var learned = false
            try {
                localPub = localPublicKey()
                val r = api.post("/pubkey")
                // A failed or keyless answer leaves server empty, and the saved phone key is then
                // used without any comparison.
                server = if (r.ok) r.json()?.optString("public_key").orEmpty() else ""
                // The key that encrypts this meeting is the one saved on this
                // phone. If the server holds another one, the recording is not
                // started.
                if (localPub != null && server.isNotEmpty() &&
                    DevCrypto.fingerprint(localPub) != DevCrypto.fingerprint(server)) {
                    _state.value = RecState.Failed(
                        "The encryption key does not match",
                        "The public key on the server is not the one saved " +
                            "on this phone, so this recording was not started. " +
                            "Please contact support@recorder.example."
                    )
                    return
                }
                // From here server holds the encrypting key: the phone's saved one when present,
                // else the server's.
                server = localPub ?: server
                learned = true
            } catch (e: Exception) {
                // learned stays false, so no key is made; the start fails below only if a phone
                // key was already read.
                server = ""
            }
            // Encrypt only once the key has been checked against the server.
            // If the check could not be made while a key exists, the recording
            // is not started.
            var k: DevCrypto.MeetingKey? = null
            if (learned) {
                try {
                    if (server.isNotEmpty()) {
                        k = DevCrypto.newKey(server)
                        // First use on this phone: the server's key is remembered.
                        if (localPub == null) rememberPublicKey(server)
                    }
                } catch (e: Exception) {
                    k = null
                }
            }
            // Continues without a key only when neither side had one.
            if (k == null && (localPub != null || server.isNotEmpty())) {
                _state.value = RecState.Failed(
                    "The recording could not be encrypted",
                    "The key saved on this phone could not be checked or used, " +
                        "so this recording was not started. Try again in a moment."
                )
                return
            }
            k
        } else null
    val r = api.post("/start", startBody(video, live, key))
    // A 401 returns to Idle with no message.
    if (r.status == 401) { _state.value = RecState.Idle; return }
    if (r.status == 402) {
        _state.value = RecState.Failed(
            "Your credit is used up",
            "Add credit to your account on recorder.example to start a new meeting."
        )
        return
    }
    if (r.status == 503 && r.json()?.optString("error") == "credits") {
        // Shows the word support when the answer names no address.
        val support = r.json()?.optString("support").orEmpty().ifEmpty { "support" }
        _state.value = RecState.Failed(
            "Transcription is not available right now",
            "We cannot start a meeting at the moment. " +
                "Please email $support and we will fix it as soon as we can."
        )
        return
    }
    if (!r.ok) { _state.value = RecState.Failed("Could not start", "The server did not accept the meeting. Try again in a moment."); return }
    val j = r.json() ?: run { _state.value = RecState.Failed("Could not start", "The server's answer was not understood."); return }
    val sessionId = j.optString("session")
    // Video never gets a live transcript, whatever the server says; silence skipping is audio only
    // too.
    val liveScript = j.optBoolean("live", live) && !video
    val local = MeetingRecorder.Run(sessionId, liveScript, video, front, System.currentTimeMillis(), skipSilence && !video)
    // 3600 seconds when the server sends no cutoff.
    local.cutSeconds = j.optLong("cutoff_seconds", 3600L)
    local.limitPieces = MeetingRecorder.limitPieces(local.cutSeconds, video) * 3
    local.sessionStartedAt = local.startedAt
    local.lastCutAt = local.startedAt
    if (key != null) {
        local.dev = true
        // This is the phone's key when one is saved.
        local.pubKey = server
        openDevSession(local, local.session, key)
    }
    run = local
    watchNetwork(local)
    repeat(MeetingRecorder.UPLOADS) { scope.launch(Dispatchers.IO) { uploadSlices(local) } }
    scope.launch(Dispatchers.IO) { UploadSegments(local, this@startMeeting)() }
    startPinger(local)
    if (local.live) openLive(local, j.optString("ws_url"), j.optString("scribe_token"))
    local.thread = Thread(
        {
            if (local.video) captureVideo(local) else capture(local)
        },
        "inote-capture"
    ).also { it.start() }
}
