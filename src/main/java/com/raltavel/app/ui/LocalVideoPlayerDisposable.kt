package com.raltavel.app.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * DisposableEffect body clearing the temporary playback file.
 */
internal class LocalVideoPlayerDisposable(
    private val context: Context,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, removing the temporary playback file.
     */
    override fun dispose() = PlayTemp.clear(context)
}
