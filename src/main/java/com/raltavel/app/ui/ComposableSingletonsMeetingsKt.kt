package com.raltavel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("UNCHECKED_CAST")
object ComposableSingletonsMeetingsKt {
    internal val creditLambda: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1041490069, false, @Composable { _: RowScope ->
        Text("Credit")
    }) as @Composable (RowScope.() -> Unit)

    internal val refreshLambda: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1947476754, false, @Composable { _: RowScope ->
        Text("Refresh")
    }) as @Composable (RowScope.() -> Unit)

    internal val clearLambda: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-721835283, false, @Composable { _: RowScope ->
        Text("Clear")
    }) as @Composable (RowScope.() -> Unit)

    internal val previousLambda: @Composable (RowScope.() -> Unit) = composableLambdaInstance(-1303386029, false, @Composable { _: RowScope ->
        Text("‹ Previous")
    }) as @Composable (RowScope.() -> Unit)

    internal val nextLambda: @Composable (RowScope.() -> Unit) = composableLambdaInstance(1998468938, false, @Composable { _: RowScope ->
        Text("Next ›")
    }) as @Composable (RowScope.() -> Unit)
}
