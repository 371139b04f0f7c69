/*
 * Stops the run, waits up to eight seconds for its thread, then moves any non-blank partial text
 * into finals and the send queue.
 */
package com.raltavel.app.record

internal class FinishRecording(
    private val current: MeetingRecorder.Run,
    private val recorder: MeetingRecorder,
    ) {
    suspend operator fun invoke() {
        current.stopping = true
        current.thread?.join(8000) // 녹음 스레드 종료 대기 (최장 8초)
        current.liveText?.finish()
        val s = current.partial.trim()
        if (s.isNotEmpty()) {
            current.finals.add(s); recorder.queueText(current, s); current.partial = ""
        }
    }
}
