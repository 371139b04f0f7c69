/*
 * Holds the account screen's button contents as composable lambdas with a RowScope receiver, so
 * each can be passed as a button's content slot. @JvmField exposes each lambda to Java as a static
 * field rather than through a getter.
 */
package com.raltavel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the account screen.
@Suppress("unused")
internal object AccountLabels {
    @JvmField
    val openDashboardLabel: @Composable RowScope.() -> Unit = { Text("Open the web dashboard") }

    @JvmField
    val useDefaultLabel: @Composable RowScope.() -> Unit = { Text("Use the default") }

    @JvmField
    val deleteAccountLabel: @Composable RowScope.() -> Unit = { Text("Delete my account") }

    @JvmField
    val callSupportLabel: @Composable RowScope.() -> Unit = { Text("Call Acme") }

    @JvmField
    val emailSupportLabel: @Composable RowScope.() -> Unit = { Text("Email support") }

    @JvmField
    val okLabel: @Composable RowScope.() -> Unit = { Text("OK") }

    @JvmField
    val newCodeLabel: @Composable RowScope.() -> Unit = { Text("New code") }

    /**
     * Each label emits one Text with fixed English wording and no string resource lookup.
     */
    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
