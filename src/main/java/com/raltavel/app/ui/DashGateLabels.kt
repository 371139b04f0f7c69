package com.raltavel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button label used by the dashboard gate.
@Suppress("unused")
internal object DashGateLabels {
    /**
     * The RowScope receiver lets this lambda serve directly as a button's content.
     */
    @JvmField
    val signOutLabel: @Composable RowScope.() -> Unit = { Text("Sign out of the app") }
}
