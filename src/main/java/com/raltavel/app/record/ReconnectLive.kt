/*
 * Reopens the live transcript stream: while the run is live and not stopping, finishing or failed,
 * it waits for network, fetches a /token and opens the stream, marking a gap.
 */
package com.raltavel.app.record

internal class ReconnectLive(
    private val current: MeetingRecorder.Run,
    private val recorder: MeetingRecorder,
    private val wsUrl: String,
    ) {
    suspend operator fun invoke() {
        try {
            var backoff = 1500L
            while (!current.stopping && !current.finishing && current.live && current.fatal.isEmpty()) {
                recorder.waitForNetwork(backoff)
                val tr = recorder.api.post("/token")
                val token = tr.json()?.optString("scribe_token") ?: ""
                if (tr.ok && token.isNotEmpty()) {
                    recorder.openLive(current, wsUrl, token); current.liveText?.gap = true; break
                }
                // Backoff doubles up to a 30 s cap: 1500, 3000, 6000, 12000, 24000, 30000.
                backoff = minOf(backoff * 2, 30000L)
            }
        } finally {
            current.reconnecting.set(false)
        }
    }
}
