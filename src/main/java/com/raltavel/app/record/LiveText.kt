package com.raltavel.app.record

import okhttp3.OkHttpClient

/** Live transcription of the microphone over a WebSocket. */
class LiveText(
    private val http: OkHttpClient,
    private val wsUrl: String,
    private val onPartial: (String) -> Unit,
    private val onFinal: (String) -> Unit,
    private val onDrop: () -> Unit,
) {
    @Volatile var gap: Boolean = false

    fun connect(secret: String): Unit = TODO("issue: Record tab: record, live text, encrypted pieces, note taker")
    fun send(pcm: ShortArray, n: Int): Unit = TODO("issue: Record tab: record, live text, encrypted pieces, note taker")
    fun flush(): Unit = TODO("issue: Record tab: record, live text, encrypted pieces, note taker")
    fun finish(): Unit = TODO("issue: Record tab: record, live text, encrypted pieces, note taker")
    fun close(): Unit = TODO("issue: Record tab: record, live text, encrypted pieces, note taker")
}
