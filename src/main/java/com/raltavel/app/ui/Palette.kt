/*
 * Named ARGB colours shared by the UI code.
 */
package com.raltavel.app.ui

import androidx.compose.ui.graphics.Color

object Palette {
    val Record = Color(0xFFD92D20)
    val Success = Color(0xFF12805C)
    val Ink = Color(0xFF0B1B34)
}
