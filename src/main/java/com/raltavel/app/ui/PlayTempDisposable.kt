package com.raltavel.app.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

// Clear the playback temp files when the player panel is disposed.
class PlayTempDisposable(private val context: Context) : DisposableEffectResult {
    /**
     * This runs whenever the effect is disposed, which removes the panel's playback temp files.
     */
    override fun dispose() { PlayTemp.clear(context) }
}
