/*
 * Stand-in for the live speech-to-text service behind the recorder's WebSocket, which cannot be
 * had: it cannot understand speech, so the text it answers is computed from the audio it receives
 * (how long each spoken passage lasted and how loud it was), never a fixed sentence.
 */
package com.raltavel.stub

import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class LiveTextService(private val log: (String) -> Unit) : WebSocketListener() {
    private var carry = ShortArray(0)
    private var speechMs = 0
    private var silenceMs = 0
    private var loudest = 0.0
    private var passages = 0

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        val shorts = bytes.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val samples = carry + ShortArray(shorts.remaining()).also { shorts.get(it) }
        var off = 0
        while (samples.size - off >= CHUNK) {
            var sum = 0.0
            for (i in off until off + CHUNK) sum += samples[i].toDouble() * samples[i]
            hear(webSocket, sqrt(sum / CHUNK))
            off += CHUNK
        }
        carry = samples.copyOfRange(off, samples.size)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        when (JSONObject(text).optString("type")) {
            "flush" -> end(webSocket)
            "finish" -> { end(webSocket); webSocket.close(1000, "finished") }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

    /** One 100 ms chunk of audio with its RMS level. */
    private fun hear(webSocket: WebSocket, rms: Double) {
        if (rms > SPEECH_RMS) {
            speechMs += 100; silenceMs = 0; loudest = maxOf(loudest, rms)
            if (speechMs % 500 == 0) send(webSocket, "partial", "Speaking for %.1f seconds".format(speechMs / 1000.0))
        } else if (speechMs > 0) {
            silenceMs += 100
            if (silenceMs >= 800) end(webSocket)
        }
    }

    private fun end(webSocket: WebSocket) {
        if (speechMs == 0) return
        passages++
        val dbfs = 20 * log10(loudest / 32768.0)
        send(webSocket, "final", "Passage %d: %.1f seconds of speech, peak %.0f dBFS.".format(passages, speechMs / 1000.0, dbfs))
        speechMs = 0; silenceMs = 0; loudest = 0.0
    }

    private fun send(webSocket: WebSocket, type: String, text: String) {
        log("live text $type: $text")
        webSocket.send(JSONObject().put("type", type).put("text", text).toString())
    }

    private companion object {
        const val CHUNK = 1600
        const val SPEECH_RMS = 500.0
    }
}
