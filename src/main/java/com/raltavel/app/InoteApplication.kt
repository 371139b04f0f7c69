package com.raltavel.app

import android.app.Application
import com.raltavel.app.ui.PlayTemp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class InoteApplication : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
        PlayTemp.clear(this) // drop any stale decrypted playback temp files
        // Runs before the collectors below are launched.
        graph.recorder.clearSpool() // drop any stale on-device spool
        // Resume pending uploads whenever we're signed in.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // StateFlow delivers its current value first, so uploads also resume at launch when
            // already signed in.
            graph.signedIn.collect { if (it) graph.recorder.resumePending() }
        }
        // Whenever the vault locks, wipe every decrypted playback temp file.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // This scope is never cancelled and lives as long as the process.
            graph.vault.unlocked.collect { if (!it) PlayTemp.clear(this@InoteApplication) }
        }
    }
}
