/*
 * Holds fixed-text button labels for credit, refresh, clear and paging back and forth. Each is a
 * composable lambda on RowScope that a button can take as its content, and each is internal to the
 * module.
 */
package com.raltavel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object MeetingsLabels {
    internal val creditLabel: @Composable RowScope.() -> Unit = {
        Text("Credit")
    }

    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text("Clear")
    }

    internal val previousLabel: @Composable RowScope.() -> Unit = {
        Text("‹ Previous")
    }

    internal val nextLabel: @Composable RowScope.() -> Unit = {
        Text("Next ›")
    }
}
