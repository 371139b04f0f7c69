/*
 * Holds the decrease and increase button labels as composable lambdas on RowScope, so a button can
 * take either one directly as its content.
 */
package com.raltavel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the credit screen.
@Suppress("unused")
internal object CreditLabels {
    @JvmField
    val decreaseLabel: @Composable RowScope.() -> Unit = { Text("\u2212") }

    @JvmField
    val increaseLabel: @Composable RowScope.() -> Unit = { Text("+") }
}
