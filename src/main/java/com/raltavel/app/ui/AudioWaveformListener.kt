package com.raltavel.app.ui

import android.media.audiofx.Visualizer
import androidx.compose.runtime.MutableState
import kotlin.math.sqrt

// Scrolling level history (newest appended on the right): each capture drops the oldest
// level and appends the RMS level of the new waveform.
class AudioWaveformListener(
    private val levels: MutableState<List<Float>>
) : Visualizer.OnDataCaptureListener {
    override fun onWaveFormDataCapture(vis: Visualizer, waveform: ByteArray?, rate: Int) {
        val wf = waveform ?: return
        if (wf.isEmpty()) return
        var sum = 0.0
        // Visualizer waveform bytes are unsigned 8-bit samples centred on 128, so 0x80 maps to 0.0
        // and 0xff maps to about 0.99.
        for (b in wf) { val v = ((b.toInt() and 0xff) - 128) / 128.0; sum += v * v }
        val l = sqrt(sum / wf.size).toFloat().coerceIn(0f, 1f)
        // The list keeps its length. The 2.2 gain makes a level of 0.3 show as 0.66, and anything
        // above about 0.455 shows as 1.
        levels.value = (levels.value.drop(1) + (l * 2.2f).coerceIn(0f, 1f))
    }
    override fun onFftDataCapture(vis: Visualizer, fft: ByteArray?, rate: Int) {}
}
