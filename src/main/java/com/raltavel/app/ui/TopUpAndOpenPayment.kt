package com.raltavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Result

/**
 * Creates a payment page for [usd] and opens it in the browser, then bumps the
 * [watch] counter so the screen starts watching for the payment. On failure the
 * error goes to [payErr]. Always clears [busy] at the end.
 */
suspend fun topUpAndOpenPayment(
    api: DashApi,
    usd: Int,
    context: Context,
    payMsg: MutableState<String>,
    watch: MutableIntState,
    payErr: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // The counter is bumped rather than set, so every successful top-up changes its value and the
    // watch starts again, even after an earlier payment.
    when (val r = api.topup(usd)) {
        is Result.Ok -> {
            openUrl(context, r.value)
            payMsg.value = "The payment page is open in your browser. This screen updates when the payment is confirmed."
            watch.intValue = watch.intValue + 1
        }
        is Result.Err -> {
            // This clears the earlier success text so only the error is shown.
            payMsg.value = ""
            payErr.value = r.message
        }
    }
    // This runs after both branches, so busy is cleared on success and on error.
    busy.value = false
}
