package com.raltavel.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.raltavel.app.ui.InoteApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Application.onCreate runs before any activity's onCreate, so the lateinit graph is
        // already set.
        val graph = (application as InoteApplication).graph
        // App content is drawn under the system bars.
        enableEdgeToEdge()
        setContent { InoteApp(graph) }
    }

    /** Block screenshots, screen recording and app-switcher thumbnails while on. */
    fun secureScreen(on: Boolean) {
        // The flag covers this activity's window only, not dialogs or other windows.
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /** Keep the screen awake while on. */
    fun keepScreenOn(on: Boolean) {
        // Android honours this flag only while this window is visible.
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
