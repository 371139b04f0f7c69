package com.raltavel.app

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Test stand-ins for the devices Robolectric replaces: a microphone that plays 16 kHz PCM at ten
 * times real speed and then silence, and an "AAC" encoder that keeps the high byte of each sample.
 */
object RecordingDevices {
    /** A spoken phrase made with espeak-ng, 16 kHz mono PCM16. */
    val phrase: ShortArray by lazy {
        val bytes = javaClass.classLoader!!.getResourceAsStream("phrase.pcm")!!.readBytes()
        ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    }

    /** How many samples the microphone has handed out. */
    @Volatile var heard = 0
    private var queued = ShortArray(0)
    private var at = 0

    /** The microphone plays [audio], then silence; [speak] adds more to play. */
    fun install(vararg audio: ShortArray) {
        heard = 0; at = 0
        queued = audio.fold(ShortArray(0)) { a, b -> a + b }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // An interrupted reader (the quiz stopping its microphone) gets its samples at once.
                try { Thread.sleep(size / 160L) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
                synchronized(this@RecordingDevices) {
                    for (i in 0 until size) data[offset + i] = queued.getOrElse(at + i) { 0 }
                    at += size; heard += size
                }
                return size
            }
        })
        ShadowMediaCodec.clearCodecs()
        ShadowMediaCodec.addEncoder(
            "audio/mp4a-latm",
            ShadowMediaCodec.CodecConfig(2048, 1024) { input, output ->
                input.order(ByteOrder.LITTLE_ENDIAN)
                while (input.remaining() >= 2) output.put((input.short.toInt() shr 8).toByte())
            },
        )
    }

    @Synchronized
    fun speak(audio: ShortArray) {
        queued = queued.copyOf(maxOf(at, queued.size)) + audio
    }

    fun silence(seconds: Int) = ShortArray(seconds * 16_000)

    /** Whether the whole audio handed out so far has reached the recorder. */
    fun played(samples: Int) = heard >= samples
}
