package com.raltavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Result

/**
 * Saves automatic top-up with the current settings, asking for card setup, and
 * opens the returned card page in the browser if there is one.
 */
suspend fun saveAutopayWithCardSetup(
    api: DashApi,
    amt: MutableIntState,
    thr: MutableIntState,
    cap: MutableIntState,
    context: Context,
    apErr: MutableState<String>,
) {
    // This passes true as the last flag, where the other save calls pass false. It never touches
    // busy or any message, and a success without a page does nothing.
    when (val r = api.saveAutopay(true, amt.intValue, thr.intValue, cap.intValue, true)) {
        is Result.Ok -> r.value.second?.let { openUrl(context, it) }
        is Result.Err -> apErr.value = r.message
    }
}
