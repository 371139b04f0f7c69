package com.raltavel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.raltavel.app.MainActivity

// Releases the keep-screen-on flag when the record tab leaves the composition.
internal class ScreenOnDisposable(private val activity: MainActivity?) : DisposableEffectResult {
    override fun dispose() {
        // With a null activity this does nothing, and the flag is left unchanged.
        activity?.keepScreenOn(false)
    }
}
