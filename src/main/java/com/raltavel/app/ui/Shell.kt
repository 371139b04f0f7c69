/*
 * Builds the app's main screen: a header, an offline banner, a content area that crossfades
 * between screens, and a bottom navigation bar. The selected tab and the open meeting id are two
 * saved state values, and together they decide which screen is drawn. Tapping any tab clears the
 * open meeting. The Credit screen can jump to a given meeting by setting both values at once. The
 * window is secured while the vault reports unlocked, and a connectivity callback drives the
 * offline banner.
 */
package com.raltavel.app.ui

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.raltavel.app.AppGraph
import com.raltavel.app.MainActivity

@Composable
fun AppShell(graph: AppGraph) {
    // The safe cast gives null when the context is not a MainActivity, and then every secureScreen
    // call below is skipped.
    val activity = LocalContext.current as? MainActivity
    val haptics = LocalHapticFeedback.current
    // Collected as state so that each change of the vault's unlocked flag recomposes the screen
    // and restarts the effect keyed on it.
    val unlocked = graph.vault.unlocked.collectAsState()
    var main by rememberSaveable { mutableStateOf(MainTab.Record) }
    // Pushed detail screens on the Meetings tab (no nav library; survives rotation).
    var openMeeting by rememberSaveable { mutableStateOf<String?>(null) }

    // Read through a delegate, so any update from the network callback recomposes the shell and
    // shows or hides the banner.
    val online by rememberOnline()

    // Secure the screen while the vault is unlocked.
    DisposableEffect(unlocked.value) {
        // When the key changes, the old effect's onDispose runs first and clears the flag, then
        // the new value is applied. Leaving composition always ends with the screen unsecured.
        activity?.secureScreen(unlocked.value)
        onDispose { activity?.secureScreen(false) }
    }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
        Header(graph)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        if (!online) {
            // Informational notice only; there is nothing for the user to do or dismiss.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(horizontal = 20.dp, vertical = 8.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            ) {
                Text(
                    "You are offline. Recordings keep going and are sent when you are back.",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // weight(1f) gives the content whatever height is left after the header, the optional
        // banner, the two dividers and the bar.
        Box(Modifier.weight(1f)) {
            // The key joins tab and open meeting so that opening or closing a meeting also
            // crossfades, not only tab switches. Each slot draws the tab and meeting of its own
            // key, so the old screen fades out as the new one fades in.
            Crossfade(targetState = main to openMeeting, label = "screen") { (tab, meeting) ->
                when (tab) {
                    MainTab.Record -> RecordTab(graph)
                    MainTab.Meetings -> DashGate(graph) {
                        // The meeting comes from this slot's own key, not from the live
                        // openMeeting state, so a slot that is fading out keeps drawing the screen
                        // it had.
                        val id = meeting
                        if (id != null) {
                            // Clearing openMeeting changes the key from (Meetings, id) to
                            // (Meetings, null), so going back crossfades to the list.
                            MeetingScreen(graph, id, onBack = { openMeeting = null })
                        } else {
                            MeetingsScreen(
                                graph = graph,
                                onOpen = { openMeeting = it },
                                onCredit = { main = MainTab.Credit },
                            )
                        }
                    }
                    // Both values change in the same click, so the key goes from (Credit, null)
                    // straight to (Meetings, id) and one crossfade leads to the meeting screen,
                    // never through the list.
                    MainTab.Credit -> DashGate(graph) { CreditScreen(graph, { main = MainTab.Meetings; openMeeting = it }) }
                    MainTab.Account -> DashGate(graph) { AccountScreen(graph) }
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
            // The declaration order of MainTab entries is the left-to-right order of the bar
            // items.
            MainTab.entries.forEach { tab ->
                NavigationBarItem(
                    selected = main == tab,
                    onClick = {
                        if (main != tab) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        main = tab
                        openMeeting = null
                    },
                    icon = { TabIcon(tab) },
                    label = { Text(tab.label, style = MaterialTheme.typography.labelMedium) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        selectedTextColor = MaterialTheme.colorScheme.primary,
                        indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                )
            }
        }
    }
}

@Composable
private fun TabIcon(tab: MainTab) {
    when (tab) {
        MainTab.Record -> {
            // Microphone glyph: capsule, holder arc, stand and base.
            val tint = LocalContentColorOf()
            // Every coordinate is a fraction of the canvas size, so the glyph scales with the 24dp
            // box.
            Canvas(Modifier.size(24.dp)) {
                val w = size.width
                val h = size.height
                // At 24dp this stroke is about 2.2dp wide.
                val sw = w * 0.09f
                drawRoundRect(
                    color = tint,
                    topLeft = androidx.compose.ui.geometry.Offset(w * 0.36f, h * 0.06f),
                    size = androidx.compose.ui.geometry.Size(w * 0.28f, h * 0.50f),
                    cornerRadius = CornerRadius(w * 0.14f),
                )
                // Angles run clockwise from three o'clock, so sweeping 0 to 180 draws the lower
                // half of the oval: a U under the capsule. Its bottom sits at 0.66h, where the
                // stand line starts.
                drawArc(
                    color = tint,
                    startAngle = 0f, sweepAngle = 180f, useCenter = false,
                    topLeft = androidx.compose.ui.geometry.Offset(w * 0.22f, h * 0.22f),
                    size = androidx.compose.ui.geometry.Size(w * 0.56f, h * 0.44f),
                    style = Stroke(width = sw, cap = StrokeCap.Round),
                )
                drawLine(tint, androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.66f),
                    androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.88f), sw, StrokeCap.Round)
                drawLine(tint, androidx.compose.ui.geometry.Offset(w * 0.34f, h * 0.90f),
                    androidx.compose.ui.geometry.Offset(w * 0.66f, h * 0.90f), sw, StrokeCap.Round)
            }
        }
        // The description is null because the item's text label already names the tab.
        MainTab.Meetings -> Icon(Icons.AutoMirrored.Filled.List, contentDescription = null)
        MainTab.Credit -> {
            // Coin glyph: ring, vertical bar and an S made of two half arcs.
            val tint = LocalContentColorOf()
            Canvas(Modifier.size(24.dp)) {
                // Only the width is read, because the canvas is the square 24dp size.
                val s = size.width
                val sw = s * 0.09f
                // The circle is centred on the canvas by default. Its outer edge lies at 0.42s
                // plus half the 0.09s stroke, which is about 0.465s and stays inside the 0.5s
                // half-width.
                drawCircle(tint, radius = s * 0.42f, style = Stroke(width = sw))
                drawLine(tint, androidx.compose.ui.geometry.Offset(s * 0.5f, s * 0.26f),
                    androidx.compose.ui.geometry.Offset(s * 0.5f, s * 0.74f), sw, StrokeCap.Round)
                val bowW = s * 0.32f
                val bowH = s * 0.20f
                // Starting at 90 degrees and sweeping 180 gives the left half of an oval spanning
                // 0.30s to 0.50s. The next arc, from -90 degrees, gives the right half of an oval
                // spanning 0.50s to 0.70s. Together they form the S around the bar.
                drawArc(tint, 90f, 180f, false,
                    androidx.compose.ui.geometry.Offset(s * 0.34f, s * 0.30f),
                    androidx.compose.ui.geometry.Size(bowW, bowH),
                    style = Stroke(width = s * 0.08f, cap = StrokeCap.Round))
                drawArc(tint, -90f, 180f, false,
                    androidx.compose.ui.geometry.Offset(s * 0.34f, s * 0.50f),
                    androidx.compose.ui.geometry.Size(bowW, bowH),
                    style = Stroke(width = s * 0.08f, cap = StrokeCap.Round))
            }
        }
        MainTab.Account -> Icon(Icons.Filled.Person, contentDescription = null)
    }
}

/**
 * Reads the material3 content color that NavigationBarItem provides for its icon. Canvas drawing
 * does not pick it up by itself, so the drawn glyphs need it to follow the selected and unselected
 * colors like the vector icons do.
 */
@Composable
private fun LocalContentColorOf(): androidx.compose.ui.graphics.Color =
    androidx.compose.material3.LocalContentColor.current

@Composable
private fun rememberOnline(): androidx.compose.runtime.State<Boolean> {
    val context = LocalContext.current
    // The service lookup can give null. In that case the state stays true and no callback is
    // registered.
    val connectivity = remember { context.getSystemService(ConnectivityManager::class.java) }
    val state = remember {
        // Assume online unless the active network is known to lack internet.
        mutableStateOf(run {
            // Traced cases: no service or no active network gives true, and missing capabilities
            // give null != false, which is also true. Only capabilities without INTERNET give
            // false.
            val active = connectivity?.activeNetwork ?: return@run true
            val caps = connectivity.getNetworkCapabilities(active)
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != false
        })
    }
    // The key is the remembered manager, so the callback is registered once when this enters
    // composition and removed when it leaves.
    DisposableEffect(connectivity) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { state.value = true }
            override fun onLost(network: Network) {
                // After the default network is lost, the state stays online only if another active
                // network is already reported.
                state.value = connectivity?.activeNetwork != null
            }
        }
        connectivity?.registerDefaultNetworkCallback(callback)
        onDispose {
            // Any exception from unregistering is ignored, so disposal completes either way.
            try { connectivity?.unregisterNetworkCallback(callback) } catch (_: Exception) {}
        }
    }
    // The same State object is returned on each recomposition, and the callback writes into it.
    return state
}
