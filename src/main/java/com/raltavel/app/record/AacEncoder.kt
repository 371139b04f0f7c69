package com.raltavel.app.record

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.nio.ByteOrder

/**
 * 16 kHz mono PCM16 to AAC-LC frames, each handed on with its ADTS header (the stream /start
 * announces as audio/aac, which Remux strips again).
 */
class AacEncoder {
    private val codec = MediaCodec.createEncoderByType(MIME).apply {
        configure(
            MediaFormat.createAudioFormat(MIME, RATE, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
            },
            null, null, MediaCodec.CONFIGURE_FLAG_ENCODE,
        )
        start()
    }
    private val info = MediaCodec.BufferInfo()
    private var samples = 0L

    fun encode(pcm: ShortArray, n: Int, out: (ByteArray) -> Unit) {
        var off = 0
        while (off < n) {
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) {
                val buffer = codec.getInputBuffer(index)!!.apply { clear() }
                val count = minOf(n - off, buffer.remaining() / 2)
                buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, off, count)
                codec.queueInputBuffer(index, 0, count * 2, samples * 1_000_000L / RATE, 0)
                samples += count
                off += count
            }
            drain(out, false)
        }
    }

    /** Encodes what is left, hands on the last frames and releases the codec. */
    fun finish(out: (ByteArray) -> Unit) {
        try {
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, samples * 1_000_000L / RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(out, true)
            }
        } finally {
            runCatching { codec.stop() }
            codec.release()
        }
    }

    private fun drain(out: (ByteArray) -> Unit, toEnd: Boolean) {
        var idle = 0
        while (true) {
            val index = codec.dequeueOutputBuffer(info, if (toEnd) TIMEOUT_US else 0L)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without the end of the stream, frames still inside the codec come with later input.
                if (!toEnd || ++idle > 50) return
                continue
            }
            if (index < 0) continue
            val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
            if (!config && info.size > 0) {
                val frame = ByteArray(info.size + 7)
                adts(frame)
                codec.getOutputBuffer(index)!!.apply { position(info.offset); limit(info.offset + info.size) }
                    .get(frame, 7, info.size)
                out(frame)
            }
            codec.releaseOutputBuffer(index, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
        }
    }

    /** ADTS header: MPEG-4, no CRC, AAC LC, 16 kHz (index 8), one channel, the frame's length. */
    private fun adts(frame: ByteArray) {
        val length = frame.size
        frame[0] = 0xFF.toByte()
        frame[1] = 0xF1.toByte()
        frame[2] = ((1 shl 6) or (8 shl 2)).toByte()
        frame[3] = ((1 shl 6) or (length shr 11)).toByte()
        frame[4] = ((length shr 3) and 0xFF).toByte()
        frame[5] = (((length and 7) shl 5) or 0x1F).toByte()
        frame[6] = 0xFC.toByte()
    }

    private companion object {
        const val MIME = MediaFormat.MIMETYPE_AUDIO_AAC
        const val RATE = 16_000
        const val TIMEOUT_US = 10_000L
    }
}
