package com.raltavel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsPlayerKt {
    internal val skipBackLambda: @Composable (RowScope.() -> Unit) = {
        Text(text = "−10 s", style = MaterialTheme.typography.labelLarge)
    }

    internal val skipForwardLambda: @Composable (RowScope.() -> Unit) = {
        Text(text = "+10 s", style = MaterialTheme.typography.labelLarge)
    }
}
