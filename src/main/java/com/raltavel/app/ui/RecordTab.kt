/*
 * Builds the Record tab, which switches between on-phone recording and sending the note taker to a
 * meeting. RecordPanel asks for permissions, starts RecordingService and then
 * recorder.startMeeting, and draws one view for each RecState it collects from graph.recorder.
 * While a meeting is finishing, the panel can play this phone's copy: video through ExoPlayer, or
 * audio through MediaPlayer with a Visualizer driving a level bar. JoinPanel loads the note
 * taker's jobs from the API, then sends a meeting link or cancels an open job. The async work goes
 * to helpers that receive the composables' MutableState holders and write results into them.
 */
package com.raltavel.app.ui

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab as TabItem
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.raltavel.app.AppGraph
import com.raltavel.app.MainActivity
import com.raltavel.app.data.Api
import com.raltavel.app.record.PreviewHost
import com.raltavel.app.record.RecState
import com.raltavel.app.record.RecordingService
import com.raltavel.app.record.startMeeting
import java.io.File
import kotlinx.coroutines.launch

/** The Record tab: record on this phone, or send the note taker to a meeting. */
@Composable
fun RecordTab(graph: AppGraph) {
    // selectedTabIndex uses the enum's ordinal, so the highlight is right only while Tab.Record
    // and Tab.Join are declared in the same order as the items below.
    var tab by rememberSaveable { mutableStateOf(Tab.Record) }
    Column(Modifier.fillMaxWidth()) {
        TabRow(selectedTabIndex = tab.ordinal) {
            TabItem(tab == Tab.Record, { tab = Tab.Record }, text = { Text("Record") })
            TabItem(tab == Tab.Join, { tab = Tab.Join }, text = { Text("Join a meeting") })
        }
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Only the chosen panel is composed. Switching tabs disposes the other panel's
            // remembered state and effects, so JoinPanel fetches its jobs again when shown again.
            if (tab == Tab.Record) RecordPanel(graph) else JoinPanel(graph)
        }
    }
}

@Composable
private fun RecordPanel(graph: AppGraph) {
    val context = LocalContext.current
    // When the context is not a MainActivity, activity is null and the screen-on calls below do
    // nothing.
    val activity = context as? MainActivity
    val scope = rememberCoroutineScope()
    val recorder = graph.recorder
    val state by recorder.state.collectAsState()
    val stopNote by recorder.stopNote.collectAsState()
    val localSession by recorder.localSession.collectAsState()
    val localVideoReady by recorder.localVideoReady.collectAsState()
    var live by rememberSaveable { mutableStateOf(false) }
    var video by rememberSaveable { mutableStateOf(false) }
    var front by rememberSaveable { mutableStateOf(false) }
    var skipSilence by rememberSaveable { mutableStateOf(false) }
    var denied by remember { mutableStateOf(false) }
    var starting by remember { mutableStateOf(false) }

    // denied is true when the microphone is refused, or when video is on and the camera is
    // refused. The notification result is never checked, so refusing it does not block recording.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        denied = granted[Manifest.permission.RECORD_AUDIO] != true ||
            (video && granted[Manifest.permission.CAMERA] != true)
        if (!denied) {
            // The service starts before startMeeting runs. Setting starting switches the panel to
            // its Starting view at once.
            RecordingService.start(context, video)
            starting = true
            scope.launch {
                recorder.startMeeting(video, live, front, skipSilence)
                // A refused start records nothing, so the foreground service is let go again.
                if (recorder.run == null) {
                    context.stopService(Intent(context, RecordingService::class.java))
                    // starting must be cleared here, because the effect below clears it only once
                    // state leaves Idle.
                    starting = false
                }
            }
        }
    }

    // Starting lasts until the first level arrives from the capture.
    LaunchedEffect(state) { if (state !is RecState.Idle) starting = false }
    // recording is true only in the Recording state, so Starting and Finishing do not keep the
    // screen on.
    val recording = state is RecState.Recording
    // Keeps the screen awake while a meeting records; released when the tab leaves.
    DisposableEffect(recording) {
        activity?.keepScreenOn(recording)
        ScreenOnDisposable(activity)
    }

    if (stopNote.isNotEmpty()) Msg(stopNote)
    // A pending start overrides the collected state, so Starting shows even while the recorder
    // still reports Idle.
    when (val s = if (starting) RecState.Starting else state) {
        RecState.Idle -> {
            ScreenTitle("Record a meeting")
            Option("Live transcript", live) { live = it }
            Option("Record video", video) { video = it }
            if (video) Option("Front camera", front) { front = it }
            Option("Skip silence", skipSilence) { skipSilence = it }
            // The camera is named only when video is on, which matches the permissions the
            // callback checks.
            if (denied) Msg("The app needs the microphone${if (video) " and the camera" else ""} to record.")
            PrimaryButton("Start recording") {
                val wanted = mutableListOf(Manifest.permission.RECORD_AUDIO)
                if (video) wanted += Manifest.permission.CAMERA
                // POST_NOTIFICATIONS exists only from API 33, so it is requested only there.
                if (Build.VERSION.SDK_INT >= 33) wanted += Manifest.permission.POST_NOTIFICATIONS
                // The actual start happens in the launcher callback above, after the user answers.
                ask.launch(wanted.toTypedArray())
            }
        }
        RecState.Starting -> {
            ScreenTitle("Starting…")
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        is RecState.Recording -> {
            ScreenTitle(if (s.stopped) "Stopping…" else "Recording  ${clockOf(s.seconds)}")
            // The level is clamped to 0..1 because the progress indicator expects a fraction.
            LinearProgressIndicator({ s.level.coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
            if (s.video) VideoPreview()
            Muted(
                "Saved ${s.savedBytes / 1024} KB · ${s.sentPieces} pieces sent" +
                    (if (s.waiting > 0) " · ${s.waiting} waiting" else "") +
                    (if (!s.online) " · offline" else "") +
                    (if (s.skip) " · talk ${clockOf(s.talkSeconds)}" else ""),
            )
            if (s.quiet) Muted("Nothing heard for a while.")
            if (s.live) {
                s.finals.forEach { Text(it) }
                if (s.partial.isNotEmpty()) Muted(s.partial)
            }
            if (s.note.isNotEmpty()) Msg(s.note)
            // Finish and Discard are both disabled once s.stopped is set, so a second tap is not
            // sent while the title reads Stopping.
            PrimaryButton("Finish", enabled = !s.stopped) { scope.launch { recordTabFinish(graph) } }
            SecondaryButton("Discard", enabled = !s.stopped) { scope.launch { recordTabDiscard(graph) } }
        }
        is RecState.Finishing -> {
            ScreenTitle("Finishing…")
            Muted(s.step)
            LinearProgressIndicator(Modifier.fillMaxWidth())
            // The video copy takes priority. The audio copy shows only when there is no video and
            // localSession is set; otherwise nothing plays.
            if (localVideoReady) LocalVideoPlayer(graph)
            else if (localSession != null) LocalCopyPlayer(graph)
        }
        RecState.Finished -> {
            ScreenTitle("Meeting saved")
            Muted("Your notes arrive by email and in Meetings when they are ready.")
            // All three end states return through recorder.acknowledge().
            PrimaryButton("OK") { recorder.acknowledge() }
        }
        is RecState.Failed -> {
            ScreenTitle(s.title)
            Msg(s.text)
            PrimaryButton("OK") { recorder.acknowledge() }
        }
        RecState.NothingHeard -> {
            ScreenTitle("Nothing was heard")
            Muted("The recording held no speech, so nothing was kept or charged.")
            PrimaryButton("OK") { recorder.acknowledge() }
        }
    }
}

@Composable
private fun Option(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle with the Switch role. The Switch gets a null handler, so taps
    // and accessibility treat the row as one control.
    Row(
        Modifier.fillMaxWidth().toggleable(on, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(on, null)
    }
}

/**
 * Minutes are not capped at 60: 125 gives "2:05", and 3700 gives "61:40" (3700 / 60 = 61, 3700 %
 * 60 = 40).
 */
private fun clockOf(seconds: Int) = "%d:%02d".format(seconds / 60, seconds % 60)

@Composable
private fun VideoPreview() {
    val frame by PreviewHost.frame.collectAsState()
    // No frame yet means nothing is drawn. Each new frame from PreviewHost recomposes the image.
    frame?.let { Image(it.asImageBitmap(), "Camera preview", Modifier.fillMaxWidth().height(240.dp)) }
}

/** Plays the audio of the device meeting that is finishing, from this phone's copy. */
@Composable
private fun LocalCopyPlayer(graph: AppGraph) {
    val context = LocalContext.current
    val player = remember { MediaPlayer() }
    // Thirty-two levels start at zero. The bar below reads only the last one, which
    // AudioWaveformListener fills from the waveform capture.
    val levels = remember { mutableStateOf(List(32) { 0f }) }
    val visualizer = remember { mutableStateOf<Visualizer?>(null) }
    var ready by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    // The effect is keyed on Unit, so it runs once per entry. Any failure in the try block is
    // swallowed. If it fails before ready is set, the player never appears; if only the Visualizer
    // fails, playback still works with the levels left at zero.
    DisposableEffect(Unit) {
        val file = graph.recorder.localAudioFile()
        if (file != null) {
            try {
                player.setDataSource(file.path)
                player.prepare()
                player.setOnCompletionListener { playing = false }
                ready = true
                visualizer.value = Visualizer(player.audioSessionId).apply {
                    // Captures at half the maximum rate, with waveform data on and FFT data off.
                    setDataCaptureListener(AudioWaveformListener(levels), Visualizer.getMaxCaptureRate() / 2, true, false)
                    enabled = true
                }
            } catch (_: Exception) {
            }
        }
        // Both disposables are built even when there is no file, so cleanup always runs when the
        // player leaves.
        val panel = AudioPanelDisposable(visualizer, player)
        val copy = LocalCopyPlayerDisposable(player, context)
        onDispose { panel.dispose(); copy.dispose() }
    }
    // Nothing is drawn until prepare has succeeded.
    if (!ready) return
    Muted("Listen while it finishes")
    LinearProgressIndicator({ levels.value.last() }, Modifier.fillMaxWidth())
    SecondaryButton(if (playing) "Pause" else "Play") {
        if (playing) player.pause() else player.start()
        // playing is flipped here and reset by the completion listener, so the button reads Play
        // again after the audio ends.
        playing = !playing
    }
}

/** Plays the video of the meeting that is finishing, from this phone's copy. */
@OptIn(UnstableApi::class)
@Composable
private fun LocalVideoPlayer(graph: AppGraph) {
    val context = LocalContext.current
    val failed = remember { mutableStateOf(false) }
    val path = remember { mutableStateOf("") }
    val ready = remember { mutableStateOf(false) }
    val ended = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }
    val length = remember { mutableIntStateOf(0) }
    val position = remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf("") }
    // The loader fills either failed or path, and the checks below read them in that order.
    LaunchedEffect(Unit) { localVideoPlayerLoad(graph, failed, path) }
    DisposableEffect(Unit) { LocalVideoPlayerDisposable(context) }
    if (failed.value) { Muted("The video on this phone could not be opened."); return }
    // An empty path means loading has not finished, so nothing is drawn yet.
    if (path.value.isEmpty()) return
    // Keyed on the path, so a new path builds a new ExoPlayer. The DisposableEffect below is keyed
    // on player, so it disposes the old player's effect and sets up the new one.
    val player = remember(path.value) { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) {
        // The listener writes readiness, length, end, play state and position into the holders,
        // and sends any error text to error.
        val listener = VideoPlayerListener(player, ready, length, ended, playing, position) { error = it }
        player.addListener(listener)
        // The listener is added before the media is set and prepared, so it sees every state
        // change from preparation.
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path.value))))
        player.prepare()
        VideoPlayerDisposable(player, listener)
    }
    AndroidView(
        factory = { PlayerView(it).apply { this.player = player } },
        modifier = Modifier.fillMaxWidth().height(240.dp),
        onRelease = { it.player = null },
    )
    Msg(error)
}

/** Sends the note taker to an online meeting and lists its jobs. */
@Composable
private fun JoinPanel(graph: AppGraph) {
    val scope = rememberCoroutineScope()
    val link = remember { mutableStateOf("") }
    val video = remember { mutableStateOf(false) }
    val platform = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val answer = remember { mutableStateOf<Api.JobsAnswer?>(null) }
    val message = remember { mutableStateOf("") }
    // The jobs load once each time the panel enters composition. A null answer keeps the skeleton
    // showing.
    LaunchedEffect(Unit) { answer.value = graph.api.botJobs() }
    val a = answer.value
    ScreenTitle("Send the note taker")
    // The checks run in order: still loading, then a server error, then the note taker switched
    // off for the account.
    if (a == null) { SkeletonCards(rows = 1); return }
    if (a.error.isNotEmpty()) { Msg(a.error); return }
    if (!a.enabled) { Muted("The note taker is not available for your account."); return }
    // A choice missing from the list falls back to the first platform in server order, or to an
    // empty string when the list is empty. The picker, though, shows the list sorted.
    if (platform.value !in a.platforms) platform.value = a.platforms.firstOrNull().orEmpty()
    AppField(link.value, { link.value = it }, "Meeting link")
    // Each option pairs the raw value with a label whose first letter is uppercased: "abc" shows
    // as "Abc".
    Picker("Platform", platform.value, a.platforms.sorted().map { it to it.replaceFirstChar(Char::uppercase) }) {
        platform.value = it
    }
    Option("Record video", video.value) { video.value = it }
    Msg(message.value)
    // Only the link is checked, so sending stays enabled even when no platform could be chosen.
    PrimaryButton("Send the note taker", enabled = link.value.isNotBlank(), busy = busy.value) {
        busy.value = true; message.value = ""
        // The same holders, answer included, go to the helper so it can write the outcome straight
        // into this panel.
        scope.launch { joinPanelSend(graph, link, video, platform, busy, answer, message) }
    }
    a.jobs.forEach { job ->
        SectionCard {
            Text("${job.platform} · ${job.state}", style = MaterialTheme.typography.titleSmall)
            if (job.detail.isNotEmpty()) Muted(job.detail)
            // A place in line shows only when the position is above zero.
            if (job.position > 0) Muted("Place in line: ${job.position}")
            // Cancel is offered only on open jobs. The answer holder is passed so the helper can
            // write the updated jobs into it.
            if (job.open) SecondaryButton("Cancel") { scope.launch { joinPanelCancel(graph, job, answer) } }
        }
    }
}
