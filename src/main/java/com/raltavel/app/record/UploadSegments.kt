package com.raltavel.app.record

import kotlin.math.min
import kotlinx.coroutines.delay
import org.json.JSONObject

// Re-try pending segments with backoff until the server answers or a fatal error is set
internal class UploadSegments(
    private val run: MeetingRecorder.Run,
    private val recorder: MeetingRecorder,
) {
    suspend operator fun invoke() {
        val mine = run.segments
        for (seg in mine) {
            var backoff = 0
            while (run.fatal.isEmpty()) {
                val r = recorder.api.post("/text", JSONObject().put("session", run.session).put("seq", seg.seq).put("text", seg.text))
                // Conflict, not found and bad request are final answers; only other failures are retried
                if (r.ok || r.status == 409 || r.status == 404 || r.status == 400) break
                backoff = min(backoff + 1, 6)
                // Delay doubles from 1 s per failure and caps at 10 s: 1, 2, 4, 8, then 10 s
                // onward, since 500 shl 5 would be 16 s.
                delay(min(10_000L, 500L shl backoff))
            }
            // Counted down even when a fatal error ends retrying, so the pending count still
            // reaches zero.
            run.pendingSegments.decrementAndGet()
        }
    }
}
