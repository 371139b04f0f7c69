package com.raltavel.app.record

import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Live transcription of the microphone over a WebSocket: 16 kHz PCM16 goes out as binary frames,
 * the service answers `{"type":"partial"|"final","text":…}`. A socket lost while this side still
 * wants it calls [onDrop], after which the recorder reconnects.
 */
class LiveText(
    private val http: OkHttpClient,
    private val wsUrl: String,
    private val onPartial: (String) -> Unit,
    private val onFinal: (String) -> Unit,
    private val onDrop: () -> Unit,
) {
    /** Set while text may be missing, after the socket dropped. */
    @Volatile var gap: Boolean = false

    @Volatile private var socket: WebSocket? = null
    @Volatile private var closing = false

    fun connect(secret: String) {
        val request = Request.Builder().url(wsUrl).header("Authorization", "Bearer $secret").build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val event = try { JSONObject(text) } catch (_: Exception) { return }
                val line = event.optString("text")
                when (event.optString("type")) {
                    "partial" -> onPartial(line)
                    "final" -> if (line.isNotBlank()) { onFinal(line); onPartial("") }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                if (!closing) onDrop()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!closing) onDrop()
            }
        })
    }

    fun send(pcm: ShortArray, n: Int) {
        val bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(pcm, 0, n)
        socket?.send(bytes.array().toByteString())
    }

    /** Ends the current utterance, so its final text comes now. */
    fun flush() {
        socket?.send(JSONObject().put("type", "flush").toString())
    }

    /** Asks for the last final text; the service then closes the socket. */
    fun finish() {
        closing = true
        socket?.send(JSONObject().put("type", "finish").toString())
    }

    fun close() {
        closing = true
        socket?.close(1000, null)
        socket = null
    }
}
