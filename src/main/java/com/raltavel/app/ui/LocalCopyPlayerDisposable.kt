package com.raltavel.app.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

/**
 * DisposableEffect body releasing the MediaPlayer and clearing the temporary
 * playback file.
 */
internal class LocalCopyPlayerDisposable(
    private val player: MediaPlayer,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // A failing release is ignored so the temporary file is still cleared.
        try {
            player.release()
        } catch (e: Exception) {
        }
        PlayTemp.clear(context)
    }
}
