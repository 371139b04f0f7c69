/*
 * Pre-starts the next session: posts /start (with a new dev key in dev mode) and sets nextSession
 * only on an ok reply with a non-empty session.
 */
package com.raltavel.app.record

import com.raltavel.app.data.DevCrypto

/** 새 세션을 미리 만들어 둔다(컷오버 준비). */
internal class CutOverIfDue(
    private val current: MeetingRecorder.Run,
    private val recorder: MeetingRecorder,
    ) {
    suspend operator fun invoke() {
        try {
            val dk = if (current.dev) DevCrypto.newKey(current.pubKey) else null
            val b = recorder.startBody(current.video, false, dk)
            val r = recorder.api.post("/start", b)
            val s = r.json()?.optString("session") ?: ""
            if (r.ok && s.isNotEmpty()) {
                if (dk != null) recorder.openDevSession(current, s, dk)
                current.nextSession = s
            }
        } finally {
            // Cleared even on failure or exception, so a later cutover can try again.
            current.nextStarting.set(false)
        }
    }
}
