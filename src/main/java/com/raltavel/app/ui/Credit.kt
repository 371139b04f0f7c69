/*
 * Shows a member's credit screen: the balance, credit packages to buy, automatic top-up settings
 * and a statement of ledger entries. On first composition refresh() loads the ledger and then the
 * autopay settings into remembered state, and the UI is built from that state. Each button
 * launches a coroutine on the screen's scope and passes the MutableState holders to a helper,
 * which writes results back into them. A package purchase bumps pollTick, which restarts the
 * polling effect until the balance rises. busyChip is shared by the package buttons, the switch
 * and the save button, so only one of those actions runs at a time.
 */
package com.raltavel.app.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.raltavel.app.AppGraph
import com.raltavel.app.data.Autopay
import com.raltavel.app.data.Ledger
import com.raltavel.app.data.LedgerEntry
import com.raltavel.app.data.MeetingFormat
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CreditScreen(graph: AppGraph, onOpenMeeting: (String) -> Unit) = MemberCredit(graph, onOpenMeeting)

/**
 * Maps known ledger kinds to display text; any other kind string is shown as it is.
 */
private fun kindLabel(kind: String): String = when (kind) {
    "topup" -> "Credit added"; "usage" -> "Meeting"; "refund" -> "Refund"; "adjustment" -> "Adjustment"; else -> kind
}

/**
 * Formats epoch milliseconds as a medium date with a short time, using the default locale and time
 * zone.
 */
private fun whenOf(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

@Composable
private fun EntryRow(e: LedgerEntry, onOpenMeeting: (String) -> Unit) {
    // Only a "usage" entry whose ref starts with "usage:" links to a meeting; for example, ref
    // "usage:abc" gives "abc". For every other entry the click does nothing.
    val link = if (e.kind == "usage" && e.ref.startsWith("usage:")) e.ref.substring("usage:".length) else null
    ClickableRow(onClick = { if (link != null) onOpenMeeting(link) }) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Column(Modifier.weight(1f)) {
                Text(kindLabel(e.kind), style = MaterialTheme.typography.bodyMedium)
                Muted(whenOf(e.atMs) + (if (e.note.isNotEmpty()) " · ${e.note}" else ""))
            }
            // Only positive amounts get a "+" and the success colour; zero and negative amounts
            // use the plain text colour with no sign added.
            Text(
                (if (e.amountMicro > 0) "+" else "") + MeetingFormat.usd(e.amountMicro),
                color = if (e.amountMicro > 0) Palette.Success else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}

@Composable
private fun MemberCredit(graph: AppGraph, onOpenMeeting: (String) -> Unit) {
    val api = graph.dashApi
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var ledger by remember { mutableStateOf<Ledger?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // The holder objects are kept next to the delegated vars so they can be passed to the suspend
    // helpers, which set them after the coroutine resumes.
    val autopayState = remember { mutableStateOf<Autopay?>(null) }
    var autopay by autopayState
    // The defaults 3, 10 and 5 stay in use until autopay loads, and they lie inside the stepper
    // ranges below.
    val thresholdState = remember { mutableIntStateOf(3) }
    var threshold by thresholdState
    val amountState = remember { mutableIntStateOf(10) }
    var amount by amountState
    val capState = remember { mutableIntStateOf(5) }
    var cap by capState
    val topupMsgState = remember { mutableStateOf("") }
    var topupMsg by topupMsgState
    val topupErrState = remember { mutableStateOf("") }
    var topupErr by topupErrState
    val autoMsgState = remember { mutableStateOf("") }
    var autoMsg by autoMsgState
    val autoErrState = remember { mutableStateOf("") }
    var autoErr by autoErrState
    val busyChipState = remember { mutableStateOf(false) }
    var busyChip by busyChipState
    // A value of 0 means no purchase is being watched. Each increment restarts the LaunchedEffect
    // keyed on it.
    val pollTickState = remember { mutableIntStateOf(0) }
    var pollTick by pollTickState

    // The ledger is assigned even when null, and loaded is set after the first attempt, so a
    // failed load shows the error text, not the skeleton. Autopay fields are overwritten only on
    // success, which seeds the local threshold/amount/cap from the server.
    suspend fun refresh() {
        ledger = api.ledger()
        loaded = true
        // Autopay is fetched after loaded is set, so the balance and statement can show before the
        // automatic top-up card appears.
        val a = api.autopay()
        if (a != null) { autopay = a; threshold = a.thresholdUsd; amount = a.amountUsd; cap = a.capMonth }
    }

    LaunchedEffect(Unit) { refresh() }

    // Confirm a pending package purchase by re-reading the ledger until the balance grows.
    LaunchedEffect(pollTick) {
        if (pollTick == 0) return@LaunchedEffect
        // The baseline is read when the effect starts. If no ledger is loaded, it is 0, so any
        // positive balance counts as confirmation.
        val before = ledger?.balanceMicro ?: 0L
        // 75 tries at 4 seconds each is 300 seconds, about five minutes. If the balance never
        // grows, the loop ends quietly and topupMsg keeps its last text.
        repeat(75) {
            delay(4000)
            val now = api.ledger()
            // A failed read returns null and is skipped, so the last good ledger stays on screen
            // instead of the error text.
            if (now != null) {
                ledger = now
                if (now.balanceMicro > before) { topupMsg = "Payment confirmed. Your credit is added."; return@LaunchedEffect }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Credit")
        // A local copy lets the null check smart-cast, which the delegated ledger var does not
        // allow.
        val l = ledger
        when {
            !loaded -> SkeletonCards(2)
            l == null -> Muted("Your credit could not be loaded. Sign in again, or try later.")
            else -> {
                SectionCard {
                    Muted("Your balance")
                    Text(MeetingFormat.usd(l.balanceMicro), style = MaterialTheme.typography.headlineMedium)
                    // The first matching branch wins: a balance of 0 shows only "used up", even
                    // when it is also at or below lowMicro.
                    when {
                        l.balanceMicro <= 0 -> Msg("Your credit is used up.")
                        l.balanceMicro <= l.lowMicro -> Msg("Your credit is low.")
                    }
                    if (l.creditRequired) Muted("A meeting can only be started while your balance is above zero.")
                }

                // The card is hidden when top-up is disabled or when there are no packages to
                // offer.
                if (l.topupEnabled && l.packages.isNotEmpty()) {
                    SectionCard {
                        Text("Add credit", style = MaterialTheme.typography.titleMedium)
                        Muted(
                            "You pay on Stripe's secure page in your browser; your card details never reach this app or our servers." +
                                (if (l.topupTest) " (Test mode: no real money moves.)" else ""),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for (p in l.packages) {
                                // p.toInt() gives the whole number used both in the label and in
                                // the purchase request.
                                SecondaryButton("$${p.toInt()}", Modifier.weight(1f)) {
                                    // A tap while another action is running is ignored, which
                                    // keeps a second payment page from opening.
                                    if (busyChip) return@SecondaryButton
                                    busyChip = true; topupErr = ""; topupMsg = "Opening the payment page\u2026"
                                    // It opens the payment page and bumps pollTick so the screen
                                    // watches the balance; busyChip is reset after every branch.
                                    scope.launch { topUpAndOpenPayment(api, p.toInt(), context, topupMsgState, pollTickState, topupErrState, busyChipState) }
                                }
                            }
                        }
                        Msg(topupMsg, false); Msg(topupErr)
                    }
                }

                // The card appears only when autopay loaded and is available. It reads enabled,
                // amounts and usage from the server copy a, while amount, threshold and cap are
                // local edits until saved.
                autopay?.takeIf { it.available }?.let { a ->
                    SectionCard {
                        Text("Automatic top-up", style = MaterialTheme.typography.titleMedium)
                        Muted("When a meeting leaves your balance below the threshold, your saved card is charged the amount you choose (at most once a day and up to the monthly limit). If a charge fails it is switched off and you are emailed.")
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(if (a.enabled) "On" else "Off", style = MaterialTheme.typography.bodyMedium)
                            // Turning the switch off saves with enabled set to false. Turning it
                            // on goes through the helper that also opens the card step.
                            Switch(checked = a.enabled, onCheckedChange = { turnOn ->
                                if (busyChip) return@Switch
                                busyChip = true; autoErr = ""; autoMsg = ""
                                // The switch shows the settings the server answers, not a local value.
                                scope.launch {
                                    if (!turnOn) saveAutopaySettings(api, false, context, amountState, thresholdState, capState, autoErrState, autoMsgState, autopayState, busyChipState)
                                    else saveAutopayAndOpenCard(api, context, amountState, thresholdState, capState, autoErrState, autoMsgState, autopayState, busyChipState)
                                }
                            })
                        }
                        Muted("Charge amount")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for (v in a.amounts) {
                                // The selected amount shows as a primary button with a no-op
                                // click; tapping another amount only changes the local value until
                                // it is saved.
                                if (amount == v) PrimaryButton("$$v", Modifier.weight(1f), onClick = {})
                                else SecondaryButton("$$v", Modifier.weight(1f)) { amount = v }
                            }
                        }
                        // The threshold is clamped to 1..50 dollars, so pressing minus at 1 gives
                        // 0, which is coerced back to 1.
                        Stepper("When the balance is below", "$$threshold",
                            onDec = { threshold = (threshold - 1).coerceAtLeast(1) }, onInc = { threshold = (threshold + 1).coerceAtMost(50) })
                        // The monthly cap is clamped to 1..10 charges.
                        Stepper("Most charges a month", "$cap",
                            onDec = { cap = (cap - 1).coerceAtLeast(1) }, onInc = { cap = (cap + 1).coerceAtMost(10) })
                        // This line uses the server's capMonth, so an unsaved change to the cap
                        // stepper does not show here.
                        Muted("Used this month: ${a.usedThisMonth} of ${a.capMonth}.")
                        // The button is disabled while busyChip is set, and it always saves with
                        // enabled set to true, which also turns autopay on.
                        PrimaryButton(
                            if (a.enabled) "Save settings" else "Save and turn on",
                            enabled = !busyChip,
                            onClick = {
                                busyChip = true; autoErr = ""; autoMsg = ""
                                scope.launch { saveAutopaySettings(api, true, context, amountState, thresholdState, capState, autoErrState, autoMsgState, autopayState, busyChipState) }
                            },
                        )
                        // The card change option is offered only when a card is already saved.
                        if (a.hasCard) {
                            SecondaryButton("Change my card", onClick = {
                                // This does not take busyChip.
                                scope.launch { saveAutopayWithCardSetup(api, amountState, thresholdState, capState, context, autoErrState) }
                            })
                        }
                        Msg(autoMsg, false); Msg(autoErr)
                    }
                }

                SectionCard {
                    Text("Statement", style = MaterialTheme.typography.titleMedium)
                    // Entries are drawn in the order the ledger gives them, directly inside the
                    // scrolling column.
                    if (l.entries.isEmpty()) Muted("Nothing yet.")
                    else for (e in l.entries) EntryRow(e, onOpenMeeting)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Shows a value that is already formatted, with minus and plus buttons that only call the
 * callbacks; clamping is done by the caller.
 */
@Composable
private fun Stepper(label: String, value: String, onDec: () -> Unit, onInc: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onDec) { Text("-") }
        Text(value, style = MaterialTheme.typography.titleSmall)
        TextButton(onClick = onInc) { Text("+") }
    }
}
