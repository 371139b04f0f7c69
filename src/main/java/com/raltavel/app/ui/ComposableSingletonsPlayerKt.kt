package com.raltavel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("UNCHECKED_CAST")
object ComposableSingletonsPlayerKt {
    internal val skipBackLambda: @Composable (RowScope.() -> Unit) = composableLambdaInstance(115136580, false, @Composable { _: RowScope ->
        Text(text = "−10 s", style = MaterialTheme.typography.labelLarge)
    }) as @Composable (RowScope.() -> Unit)

    internal val skipForwardLambda: @Composable (RowScope.() -> Unit) = composableLambdaInstance(146805933, false, @Composable { _: RowScope ->
        Text(text = "+10 s", style = MaterialTheme.typography.labelLarge)
    }) as @Composable (RowScope.() -> Unit)
}
