package com.raltavel.app.ui

import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

class AudioPanelDisposable(
    private val visualizer: Ref.ObjectRef<Visualizer?>,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Release the visualizer first, then the player.
        try { visualizer.element?.release() } catch (_: Exception) {}
        // This is guarded on its own so that a throw from the visualizer release still lets the
        // player be released.
        try { player.release() } catch (_: Exception) {}
    }
}
