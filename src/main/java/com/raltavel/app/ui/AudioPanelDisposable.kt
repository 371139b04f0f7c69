/*
 * Compose disposal result that frees an optional Visualizer, then a MediaPlayer, when the effect
 * leaves composition.
 */
package com.raltavel.app.ui

import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class AudioPanelDisposable(
    private val visualizer: MutableState<Visualizer?>,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Release the visualizer first, then the player.
        try { visualizer.value?.release() } catch (_: Exception) {}
        // Caught separately, so a visualizer release failure never skips the player release.
        try { player.release() } catch (_: Exception) {}
    }
}
