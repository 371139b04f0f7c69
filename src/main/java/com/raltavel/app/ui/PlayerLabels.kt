/*
 * Holds the skip-back and skip-forward button labels as composable lambdas on RowScope, both drawn
 * in the theme's labelLarge style.
 */
package com.raltavel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PlayerLabels {
    internal val skipBackLabel: @Composable RowScope.() -> Unit = {
        Text(text = "−10 s", style = MaterialTheme.typography.labelLarge)
    }

    internal val skipForwardLabel: @Composable RowScope.() -> Unit = {
        Text(text = "+10 s", style = MaterialTheme.typography.labelLarge)
    }
}
