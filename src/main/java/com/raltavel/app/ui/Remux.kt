package com.raltavel.app.ui

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/** Remux a recording's video and audio tracks into an MP4 on disk. */
object Remux {
    fun toMp4(src: File, dst: File): Boolean {
        val ex = MediaExtractor()
        var muxer: MediaMuxer? = null
        var started = false
        return try {
            ex.setDataSource(src.absolutePath)
            val mux = MediaMuxer(dst.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
            val map = HashMap<Int, Int>()        // src track -> dst track
            val audio = HashSet<Int>()           // audio tracks (strip raw-AAC ADTS headers)
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                // A track with no MIME becomes an empty string and is skipped.
                val mime = f.getString(android.media.MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    // All muxer tracks must be added before start(). The map translates extractor
                    // indexes to muxer indexes.
                    map[i] = mux.addTrack(f); ex.selectTrack(i)
                    if (mime.startsWith("audio/")) audio.add(i)
                }
            }
            // With no audio or video track the muxer is never started, and finally only releases
            // it.
            if (map.isEmpty()) return false
            mux.start(); started = true
            // Every sample must fit in this 1 MiB buffer.
            val buf = ByteBuffer.allocate(1 shl 20)
            val info = MediaCodec.BufferInfo()
            var n = 0
            while (true) {
                val si = ex.sampleTrackIndex; if (si < 0) break      // <0 = every selected track done
                val d = map[si]                                      // real track, or null (unselected)
                if (d == null) { ex.advance(); continue }            // skip it without ending the loop
                buf.clear(); var size = ex.readSampleData(buf, 0)
                if (size < 0) break                                  // no more sample data
                var off = 0
                // Raw AAC audio may carry an ADTS header per frame (7 bytes, or 9 with CRC);
                // strip it before writing into the container.
                if (si in audio && size > 7 && buf.get(0) == (-1).toByte() && (buf.get(1).toInt() and 0xf0) == 0xf0) {
                    val protectionAbsent = (buf.get(1).toInt() and 0x01) != 0
                    off = if (protectionAbsent) 7 else 9
                    size -= off
                }
                // Negative sample times are clamped to 0, and extractor sync samples become muxer
                // key frames.
                info.set(off, size, ex.sampleTime.coerceAtLeast(0L),
                    if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                // A sample the muxer rejects is dropped and not counted, and the loop goes on.
                try { mux.writeSampleData(d, buf, info); n++ } catch (_: Exception) {}
                ex.advance()
            }
            Log.i("inote-play", "remuxed to mp4: samples=$n, bytes=${dst.length()}")
            // The remux only counts as a success when at least one sample was written.
            n > 0
        } catch (e: Exception) { Log.w("inote-play", "remux failed: ${e.javaClass.simpleName}"); false }
        finally {
            // Each cleanup step is guarded on its own so one failure doesn't skip the rest.
            if (started) muxer?.let { try { it.stop() } catch (_: Exception) {} }
            // stop() is only called after start(), since the muxer rejects stop() when it was
            // never started.
            try { muxer?.release() } catch (_: Exception) {}
            try { ex.release() } catch (_: Exception) {}
        }
    }
}
