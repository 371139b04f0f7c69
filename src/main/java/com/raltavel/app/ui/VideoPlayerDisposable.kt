/*
 * Compose disposal result that detaches the listener from an ExoPlayer, then releases the player.
 */
package com.raltavel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: VideoPlayerListener
) : DisposableEffectResult {
    override fun dispose() { player.removeListener(listener); player.release() }
}
