package com.raltavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.raltavel.app.data.Autopay
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Result

/**
 * Turns automatic top-up on with the current settings. If the server hands back
 * a card page it is opened in the browser; otherwise the saved settings are
 * applied. Always clears [busy].
 */
suspend fun saveAutopayAndOpenCard(
    api: DashApi,
    context: Context,
    amt: MutableIntState,
    thr: MutableIntState,
    cap: MutableIntState,
    apErr: MutableState<String>,
    apMsg: MutableState<String>,
    auto: MutableState<Autopay?>,
    busy: MutableState<Boolean>,
) {
    when (val r = api.saveAutopay(true, amt.intValue, thr.intValue, cap.intValue, false)) {
        is Result.Err -> apErr.value = r.message
        is Result.Ok -> {
            val (info, checkoutUrl) = r.value
            // A card page wins over any returned info. The settings are not applied and nothing is
            // polled.
            if (checkoutUrl != null) {
                openUrl(context, checkoutUrl)
                apMsg.value = "The card page is open in your browser."
            } else if (info != null) {
                applyAutopay(auto, thr, amt, cap, info)
                apMsg.value = "Saved. Automatic top-up is on."
            }
        }
    }
    busy.value = false
}
