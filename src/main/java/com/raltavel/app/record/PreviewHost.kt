/*
 * Shares the latest preview bitmap; null means no frame yet.
 */
package com.raltavel.app.record

import android.graphics.Bitmap
import kotlinx.coroutines.flow.MutableStateFlow

object PreviewHost {
    val frame = MutableStateFlow<Bitmap?>(null)
}
