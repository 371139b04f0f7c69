package com.raltavel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.raltavel.app.AppGraph
import com.raltavel.app.MainActivity

// On leaving the screen, set screen protection to match whether the vault is unlocked.
class SecureScreenDisposable(
    private val activity: MainActivity?,
    private val graph: AppGraph,
) : DisposableEffectResult {
    /**
     * Protection follows the vault's unlocked state when the screen is disposed. A null activity
     * is skipped.
     */
    override fun dispose() { activity?.secureScreen(graph.vault.unlocked.value) }
}
