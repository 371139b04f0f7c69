package com.raltavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.raltavel.app.data.Autopay
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Result
import kotlinx.coroutines.delay

/**
 * Saves the automatic top-up settings. When the server hands back a card page,
 * it is opened in the browser and the settings are polled until a card is on
 * file and top-up is enabled, or the attempts run out. Always clears [busy].
 */
suspend fun saveAutopaySettings(
    api: DashApi,
    on: Boolean,
    context: Context,
    amt: MutableIntState,
    thr: MutableIntState,
    cap: MutableIntState,
    apErr: MutableState<String>,
    apMsg: MutableState<String>,
    auto: MutableState<Autopay?>,
    busy: MutableState<Boolean>,
) {
    when (val r = api.saveAutopay(on, amt.intValue, thr.intValue, cap.intValue, false)) {
        is Result.Err -> { apErr.value = r.message; busy.value = false; return }
        is Result.Ok -> {
            val (info, checkoutUrl) = r.value
            if (checkoutUrl != null) {
                openUrl(context, checkoutUrl)
                apMsg.value = "The card page is open in your browser. Come back when your card is saved."
            } else {
                // With no page and no info, nothing is applied and no message is set.
                info?.let {
                    applyAutopay(auto, thr, amt, cap, it)
                    apMsg.value = if (on) "Saved. Automatic top-up is on." else "Automatic top-up is off."
                }
                busy.value = false
                return
            }
        }
    }
    // Wait for the card to be saved in the browser: 60 checks, 4 seconds apart.
    repeat(60) {
        // The wait comes before each check, so the first check is 4 s after the page opens. The
        // longest wait is 60 × 4 s = 240 s.
        delay(4000)
        val a = api.autopay()
        // A null result counts as a miss, so polling goes on.
        if (a != null && a.enabled && a.hasCard) {
            applyAutopay(auto, thr, amt, cap, a)
            apMsg.value = "Automatic top-up is on."
            busy.value = false
            return
        }
    }
    // If the attempts run out, busy is cleared and no message or error is set.
    busy.value = false
}

/** Shows [info] as the saved settings and seeds the steppers from it. */
internal fun applyAutopay(
    auto: MutableState<Autopay?>,
    thr: MutableIntState,
    amt: MutableIntState,
    cap: MutableIntState,
    info: Autopay,
) {
    auto.value = info
    thr.intValue = info.thresholdUsd
    amt.intValue = info.amountUsd
    cap.intValue = info.capMonth
}
