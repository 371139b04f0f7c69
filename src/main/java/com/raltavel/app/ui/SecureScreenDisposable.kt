/*
 * On disposal, sets the activity's screen protection from the vault's current unlocked state; a
 * null activity skips this.
 */
package com.raltavel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.raltavel.app.AppGraph
import com.raltavel.app.MainActivity

class SecureScreenDisposable(private val activity: MainActivity?, private val graph: AppGraph) : DisposableEffectResult {
    override fun dispose() {
        activity?.secureScreen(graph.vault.unlocked.value)
    }
}
