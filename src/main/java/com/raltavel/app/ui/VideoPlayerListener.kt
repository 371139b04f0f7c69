/*
 * Copies ExoPlayer callbacks into Compose state: readiness and duration on STATE_READY, the ended
 * and playing flags, and position pinned to length at the end. Errors are logged and passed to
 * onError as the code name in parentheses.
 */
package com.raltavel.app.ui

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerListener(
    private val player: ExoPlayer,
    private val ready: MutableState<Boolean>,
    private val length: MutableIntState,
    private val ended: MutableState<Boolean>,
    private val playing: MutableState<Boolean>,
    private val position: MutableIntState,
    private val onError: (String) -> Unit
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // On STATE_READY, mark ready and take the duration once it is known.
        if (state == Player.STATE_READY) { ready.value = true; val d = player.duration; if (d > 0) length.intValue = d.toInt() }
        // Written on every state change, so any state other than STATE_ENDED clears it.
        ended.value = (state == Player.STATE_ENDED)
        // Uses the last stored length, which is unchanged if no positive duration was read.
        if (ended.value) { playing.value = false; position.intValue = length.intValue }
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
    override fun onPlayerError(error: PlaybackException) {
        Log.w("inote-play", "video error code=${error.errorCodeName}")
        onError("(${error.errorCodeName})")
    }
}
