/*
 * Closes the old session after a cutover: waits until no pending segment number lies in
 * oldBase..lastN, then finishes it on the device (dev mode) or via /finish, always releasing its
 * bookkeeping.
 */
package com.raltavel.app.record

import kotlinx.coroutines.delay
import org.json.JSONObject

/** 컷오버 전환: 구 세션 구간 중 대기 중인 것이 모두 처리되길 기다렸다 마감. */
internal class PerformCut(
    private val current: MeetingRecorder.Run,
    private val recorder: MeetingRecorder,
    private val old: String,
    private val seconds: Int,
    private val oldBase: Int,
    private val lastN: Int,
) {
    suspend operator fun invoke() {
        try {
            // E.g. oldBase 5, lastN 9, pending {8, 10} keeps polling; {10} proceeds. A fatal error
            // ends the wait early.
            while (current.fatal.isEmpty() && current.pendingN.any { it in oldBase..lastN }) {
                delay(300)
            }
            if (current.dev) {
                recorder.finishDevice(old, seconds, MeetingRecorder.mimeOf(current.video))
            } else {
                val fb = JSONObject().put("session", old).put("text", "").put("language", "").put("seconds", seconds).put("live_complete", false)
                var r = recorder.api.post("/finish", fb)
                // A 4xx reply stops retrying; other failures wait for network and retry.
                while (!r.ok && r.status !in 400..499 && current.fatal.isEmpty()) { recorder.waitForNetwork(10000L); r = recorder.api.post("/finish", fb) }
            }
        } finally {
            current.closingSessions.remove(old)
            current.cutJobs.decrementAndGet()
        }
    }
}
