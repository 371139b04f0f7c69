/*
 * Shows one dashboard body chosen from the state flow on graph.dash, and recomposes whenever a new
 * state is emitted. Loading starts from a one-time effect. Retries run in a scope tied to this
 * composition.
 */
package com.raltavel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.raltavel.app.AppGraph
import com.raltavel.app.data.Dash
import kotlinx.coroutines.launch

/**
 * Gates the dashboard on its [Dash.State]: a skeleton while it loads, the [content] once ready, a
 * "use the browser" message with a sign-out button for an owner session, or a retryable failure.
 * Starts loading on first composition while the state is still loading.
 */
@Composable
fun DashGate(graph: AppGraph, content: @Composable (Dash.Principal) -> Unit) {
    // collectAsState starts from the flow's current value, so the first frame already matches the
    // stored state.
    val state by graph.dash.state.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on Unit, this runs once each time the gate enters composition. It reads state.value
    // directly, so re-entering after a Ready or Failed state does not trigger another load.
    LaunchedEffect(Unit) { if (graph.dash.state.value is Dash.State.Loading) graph.dash.load() }
    // Binding the state to the local s lets the Ready and Failed branches smart-cast, so s.who and
    // s.message can be read; the delegated state property alone cannot be smart-cast.
    when (val s = state) {
        Dash.State.Loading -> Column(
            Modifier.fillMaxWidth().padding(20.dp),
        ) { SkeletonCards(3) }
        is Dash.State.Ready -> content(s.who)
        Dash.State.OwnerUsesBrowser -> Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        ) {
            StateMessage(
                title = "Owner accounts use the web dashboard",
                body = "For your security the owner signs in to the web dashboard in a browser, where sign-in " +
                    "also needs your password. The app is for members.",
                actionLabel = "Open the web dashboard",
                onAction = { openUrl(context, "https://dashboard.notes-app.example") },
            )
            TextButton(onClick = { graph.signOut() }, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
        }
        is Dash.State.Failed -> Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        ) {
            // onAction is a plain callback, so the retry is launched in the remembered scope and
            // is cancelled if the gate leaves composition.
            StateMessage(
                title = "We could not open your dashboard",
                body = s.message,
                error = true,
                actionLabel = "Try again",
                onAction = { scope.launch { graph.dash.load() } },
            )
        }
    }
}
