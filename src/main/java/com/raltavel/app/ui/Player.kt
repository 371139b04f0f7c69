/*
 * Plays back one recording inside a Compose screen. PlayerPanel downloads the recording into a
 * temporary file on the IO dispatcher, decrypting it when it is secured, and remuxes
 * transport-stream video to MP4. It then passes the file's absolute path to AudioPanel
 * (MediaPlayer plus level bars) or VideoPanel (ExoPlayer in a PlayerView). Both panels keep
 * position and length in Compose state, poll their player every 200 ms while playing, and share
 * the Transport row and the clock formatter. An error reported by either player replaces the panel
 * with a message, and a secured recording closes the screen as soon as the vault locks.
 */
package com.raltavel.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.raltavel.app.AppGraph
import com.raltavel.app.MainActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Number of level bars. It sets the size of the levels list, the step used to sample the waveform,
 * and the bar width on the canvas.
 */
private const val BARS = 48

@Composable
fun PlayerPanel(
    graph: AppGraph,
    id: String,
    encrypted: Boolean,
    ext: String,
    video: Boolean,
    onClose: () -> Unit
) {
    // The state has three phases: file null and error empty while loading, file set when the
    // recording is ready, and error non-empty on failure. The when below checks error before file,
    // so an error always wins.
    val context = LocalContext.current
    val vault = graph.vault
    val unlocked by vault.unlocked.collectAsState()
    var file by remember { mutableStateOf<File?>(null) }
    var error by remember { mutableStateOf("") }

    BackHandler(onBack = onClose)

    // Keyed on Unit, so the download and remux run once while the panel stays in composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        val temp = PlayTemp.file(context, id, ext)
        val ok = withContext(Dispatchers.IO) {
            downloadRecording(temp, graph, id, encrypted, vault)
        }
        Log.i(
            "inote-play",
            "temporary file written: ${temp.length()} bytes, secured=$encrypted"
        )

        // Tracks whichever file playback will use: the downloaded file, or the MP4 after a
        // successful remux.
        var ready = temp
        // Transport-stream video is turned into an MP4 file next to it;
        // if that fails the original file is kept.
        if (ok && temp.length() > 0 && video && ext.equals("ts", ignoreCase = true)) {
            // Built next to the download with the same base name; for example, "abc.ts" becomes
            // "abc.mp4" in the same folder.
            val mp4 = File(temp.parentFile, "${temp.nameWithoutExtension}.mp4")
            val fixed = withContext(Dispatchers.IO) { remuxRecording(temp, mp4) }
            if (fixed) {
                temp.delete()
                ready = mp4
            } else {
                mp4.delete()
            }
        }

        // Success needs both a true result from the download and a non-empty final file. An empty
        // file counts as a failure, just like a false result.
        if (ok && ready.length() > 0) {
            file = ready
        } else {
            // When no remux happened, temp and ready are the same file, so the second delete finds
            // nothing to delete and simply returns false.
            temp.delete()
            ready.delete()
            error = if (encrypted) {
                "The recording could not be decrypted. Try again."
            } else {
                "The recording could not be downloaded. Try again."
            }
        }
    }

    // Keyed on unlocked, so it runs again whenever the vault state changes. A secured recording
    // closes the screen once the vault is locked.
    LaunchedEffect(unlocked) {
        if (encrypted && !unlocked) onClose()
    }

    DisposableEffect(Unit) { PlayTempDisposable(context) }

    // encrypted is a parameter that is fixed for this screen, so this effect is either always
    // present or never present. If the context is not a MainActivity, the safe call skips
    // secureScreen.
    if (encrypted) {
        DisposableEffect(Unit) {
            val activity = context as? MainActivity
            activity?.secureScreen(true)
            SecureScreenDisposable(activity, graph)
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            if (video) "Watch the recording" else "Listen to the recording",
            style = MaterialTheme.typography.headlineMedium
        )

        // Copied into a local val because a delegated property cannot be smart-cast to non-null
        // inside the when branches.
        val current = file
        when {
            error.isNotEmpty() -> Msg(error)
            current == null -> Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(Modifier.height(28.dp))
                Text(
                    if (encrypted) "Downloading and decrypting on this phone\u2026"
                    else "Downloading\u2026",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Video errors include the detail text built from the ExoPlayer error code. Audio
            // errors use a fixed sentence.
            video -> VideoPanel(current.absolutePath) { detail ->
                    error = "This phone cannot play this recording. $detail Use Download instead."
                }
            else -> AudioPanel(current.absolutePath) {
                        error = "This phone cannot play this recording. Use Download instead."
                    }
        }

        Muted(
            if (encrypted) {
                "The recording is decrypted into a temporary file on this phone only. " +
                    "It is deleted when you close this screen or lock your key."
            } else {
                "The recording is kept in a temporary file only while this screen is open."
            }
        )

        SecondaryButton("Close") { onClose() }
    }
}

/**
 * Plays audio with a MediaPlayer and draws BARS rounded bars. When a Visualizer can attach, the
 * bars show real waveform levels and real is true; otherwise an animated pattern runs while
 * playing.
 */
@Composable
private fun AudioPanel(path: String, onError: () -> Unit) {
    val context = LocalContext.current
    val player = remember { MediaPlayer() }
    var prepared by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    var position by remember { mutableIntStateOf(0) }
    var length by remember { mutableIntStateOf(0) }
    var levels by remember { mutableStateOf(List(BARS) { 0f }) }
    var real by remember { mutableStateOf(false) }

    // The order matters: set the data source, register every listener, then call prepareAsync.
    // Playback starts only in the prepared callback, which is also where the duration becomes
    // known.
    DisposableEffect(path) {
        var visualizer: Visualizer? = null
        try {
            player.setDataSource(path)
            player.setOnPreparedListener {
                length = player.duration
                prepared = true
                player.start()
                playing = true
                // A Visualizer is created only when RECORD_AUDIO is granted. If permission is
                // missing or creation throws, real stays false and the animated bars are used.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    try {
                        val v = Visualizer(player.audioSessionId)
                        // Requests the largest capture size the device supports, which is the
                        // upper end of the range.
                        v.setCaptureSize(Visualizer.getCaptureSizeRange()[1])
                        v.setDataCaptureListener(
                            object : Visualizer.OnDataCaptureListener {
                                override fun onWaveFormDataCapture(
                                    source: Visualizer?,
                                    waveform: ByteArray?,
                                    samplingRate: Int
                                ) {
                                    // Visualizer waveforms are unsigned 8-bit samples centred on
                                    // 128. Each bar takes one sample at bar * step. For example,
                                    // 1024 bytes gives step 21, and bar 47 reads index 987. A byte
                                    // of 0xFF gives |255-128|/128 ≈ 0.99, and 128 gives 0.
                                    if (waveform == null || waveform.isEmpty()) return
                                    // coerceAtLeast(1) keeps step positive when the capture is
                                    // shorter than BARS. In that case the index is clamped to the
                                    // last sample.
                                    val step = (waveform.size / BARS).coerceAtLeast(1)
                                    levels = List(BARS) { bar ->
                                        val at = (bar * step).coerceAtMost(waveform.size - 1)
                                        kotlin.math.abs((waveform[at].toInt() and 0xFF) - 128) / 128f
                                    }
                                }

                                override fun onFftDataCapture(
                                    source: Visualizer?,
                                    fft: ByteArray?,
                                    samplingRate: Int
                                ) = Unit
                            },
                            Visualizer.getMaxCaptureRate() / 2,
                            true,
                            false
                        )
                        // Captures the waveform only (not the FFT) at half the maximum capture
                        // rate.
                        v.setEnabled(true)
                        // Setting real stops the animated-bar effect, because its loop condition
                        // rechecks real.
                        real = true
                        visualizer = v
                    } catch (_: Exception) {
                        real = false
                    }
                }
            }
            // Setting position to length makes atEnd true, so the button reads "Play again" and
            // the next toggle rewinds to 0.
            player.setOnCompletionListener {
                playing = false
                position = length
            }
            // Returning true marks the error as handled, which stops MediaPlayer from also calling
            // the completion listener.
            player.setOnErrorListener { _, _, _ ->
                onError()
                true
            }
            // The surrounding try catches synchronous failures such as a bad data source. Failures
            // during preparation arrive through the error listener instead.
            player.prepareAsync()
        } catch (_: Exception) {
            onError()
        }
        // The visualizer is attached to this player's audio session, so it is released before the
        // player.
        onDispose {
            visualizer?.release()
            player.release()
        }
    }

    // Restarts whenever playing changes and loops only while it is true. If currentPosition
    // throws, the last known position is kept.
    LaunchedEffect(playing) {
        while (playing) {
            position = try {
                player.currentPosition
            } catch (_: Exception) {
                position
            }
            delay(200)
        }
    }

    // Illustrative bars while playing, when no real audio data is available.
    LaunchedEffect(playing, real) {
        // Once real data exists, this effect does nothing. The effect below clears the bars
        // instead.
        if (real) return@LaunchedEffect
        if (!playing) levels = List(BARS) { 0f }
        // t counts 90 ms ticks. Each value stays between 0.25 and 0.80. For example, t=1 gives
        // |sin 0.35|·0.55 ≈ 0.189, times (0.4·|sin 0.13|+0.6) ≈ 0.652, plus 0.25 ≈ 0.373.
        var t = 0
        while (playing && !real) {
            t++
            val v = kotlin.math.abs(kotlin.math.sin(t * 0.35f)) * 0.55f *
                (0.4f * kotlin.math.abs(kotlin.math.sin(t * 0.13f)) + 0.6f) +
                0.25f
            // Dropping the first entry and appending a new one keeps exactly BARS values and
            // scrolls the bars left.
            levels = levels.drop(1) + v
            delay(90)
        }
    }

    // With a real visualizer, pausing resets all bars to zero height, so only the minimum dots
    // remain.
    LaunchedEffect(playing, real) {
        if (!playing && real) levels = List(BARS) { 0f }
    }

    val tint = MaterialTheme.colorScheme.primary
    // Gaps take BARS-1 slots and the rest is split evenly. For example, a 400 px width with 4 px
    // gaps gives (400-188)/48 ≈ 4.42 px per bar. Each bar is centred vertically and is at least 4
    // dp tall.
    Canvas(modifier = Modifier.fillMaxWidth().height(140.dp)) {
        val gap = 4.dp.toPx()
        val barWidth = (size.width - gap * (BARS - 1)) / BARS
        val mid = size.height / 2f
        levels.forEachIndexed { i, level ->
            val h = (level * size.height).coerceAtLeast(4.dp.toPx())
            drawRoundRect(
                color = tint,
                topLeft = Offset(i * (barWidth + gap), mid - h / 2f),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(barWidth / 2f)
            )
        }
    }

    // Dragging changes only the shown position; the actual seek happens when the drag finishes.
    // The range is never shorter than 0..1, so it stays valid before the length is known.
    Slider(
        value = position.toFloat(),
        onValueChange = { position = it.toInt() },
        valueRange = 0f..length.toFloat().coerceAtLeast(1f),
        onValueChangeFinished = {
            if (prepared) runCatching { player.seekTo(position) }
        },
        enabled = prepared
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(clock(position), style = MaterialTheme.typography.bodySmall)
        Text(clock(length), style = MaterialTheme.typography.bodySmall)
    }

    // Clamps the target to 0..length. For example, jumping back from 5 000 ms becomes 0, and
    // jumping forward from length-3 000 stops at length.
    fun jump(delta: Int) {
        try {
            val target = (player.currentPosition + delta).coerceIn(0, length)
            player.seekTo(target)
            position = target
        } catch (_: Exception) {
            onError()
        }
    }

    // atEnd requires a known length, so a zero length at startup never shows "Play again".
    Transport(
        enabled = prepared,
        playing = playing,
        atEnd = length > 0 && position >= length,
        onBack = { jump(-10_000) },
        onToggle = {
            try {
                if (playing) {
                    player.pause(); playing = false
                } else {
                    // After completion the player sits at the end, so it is rewound before start()
                    // plays from the beginning again.
                    if (position >= length) {
                        player.seekTo(0)
                        position = 0
                    }
                    player.start()
                    playing = true
                }
            } catch (_: Exception) {
                onError()
            }
        },
        onForward = { jump(10_000) }
    )
}

/**
 * Plays video with ExoPlayer inside a PlayerView that has its built-in controller turned off. All
 * control goes through the shared Slider, clock and Transport row, and playing follows the
 * player's own callbacks.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable
fun VideoPanel(path: String, onError: (String) -> Unit) {
    val context = LocalContext.current
    // Built once per composition and released in onDispose below.
    val player = remember { ExoPlayer.Builder(context).build() }
    var ready by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    var ended by remember { mutableStateOf(false) }
    var position by remember { mutableIntStateOf(0) }
    var length by remember { mutableIntStateOf(0) }

    // The listener is added before prepare, so no state change is missed. playWhenReady starts
    // playback as soon as the player is ready.
    DisposableEffect(path) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        ready = true
                        ended = false
                        // Ready also clears ended, so a seek after the end resets the "Play again"
                        // label. An unknown duration is not a usable length.
                        if (player.duration > 0) length = player.duration.toInt()
                    }
                    Player.STATE_ENDED -> {
                        ended = true
                        playing = false
                    }
                }
            }

            // The toggle only calls play or pause. The label changes when the player reports the
            // change here.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
            }

            override fun onPlayerError(error: PlaybackException) {
                // Known container, decoding and missing-file codes get plain sentences. Any other
                // code is shown with its number and message.
                val detail = when (error.errorCode) {
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ->
                        "This recording is in a format this app cannot read."
                    PlaybackException.ERROR_CODE_DECODING_FAILED ->
                        "This phone could not decode the video."
                    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
                        "The file could not be opened."
                    else -> "Code ${error.errorCode}: ${error.message.orEmpty()}"
                }
                onError(detail)
            }
        }
        player.addListener(listener)
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
        player.prepare()
        player.playWhenReady = true
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // ExoPlayer reports an unknown duration as a non-positive value, so length is updated only
    // when the duration is positive.
    LaunchedEffect(playing) {
        while (playing) {
            position = player.currentPosition.toInt()
            val duration = player.duration
            if (duration > 0) length = duration.toInt()
            delay(200)
        }
    }

    // The view is created once and bound to the remembered player. onRelease unbinds it so the
    // view does not keep a player that is released on dispose.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                useController = false
                this.player = player
                setShutterBackgroundColor(android.graphics.Color.BLACK)
            }
        },
        modifier = Modifier.fillMaxWidth().height(280.dp),
        onRelease = { it.player = null }
    )

    // Seeks only once the drag finishes and only after the first ready state.
    Slider(
        value = position.toFloat(),
        onValueChange = { position = it.toInt() },
        valueRange = 0f..length.toFloat().coerceAtLeast(1f),
        onValueChangeFinished = {
            if (ready) player.seekTo(position.toLong())
        },
        enabled = ready
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(clock(position), style = MaterialTheme.typography.bodySmall)
        Text(clock(length), style = MaterialTheme.typography.bodySmall)
    }

    // Seeking back is clamped at 0. Seeking forward is clamped at length, or not clamped at all
    // when the length is still unknown.
    Transport(
        enabled = ready,
        playing = playing,
        atEnd = ended,
        onBack = {
            val target = (player.currentPosition - 10_000).coerceAtLeast(0)
            player.seekTo(target)
            position = target.toInt()
        },
        onToggle = {
            if (playing) player.pause() else {
                // Once the video has ended, play() alone would not restart it, so the position is
                // rewound to 0 first.
                if (ended) player.seekTo(0)
                player.play()
            }
        },
        onForward = {
            val limit = if (length > 0) length.toLong() else Long.MAX_VALUE
            val target = (player.currentPosition + 10_000).coerceAtMost(limit)
            player.seekTo(target)
            position = target.toInt()
        }
    )
}

/** Back 10s, play / pause, forward 10s — the same controls for audio and video. */
@Composable
private fun Transport(
    enabled: Boolean,
    playing: Boolean,
    atEnd: Boolean,
    onBack: () -> Unit,
    onToggle: () -> Unit,
    onForward: () -> Unit
) {
    // The play button gets weight 1.4 against 1 for each skip button, so it is the widest of the
    // three.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.weight(1f).height(52.dp),
            enabled = enabled,
            shape = MaterialTheme.shapes.medium
        ) { PlayerLabels.skipBackLabel(this) }

        Button(
            onClick = onToggle,
            modifier = Modifier.weight(1.4f).height(52.dp),
            enabled = enabled,
            shape = MaterialTheme.shapes.medium
        ) {
            // Label priority is Pause while playing, then Play again at the end, then Play.
            Text(
                if (playing) "Pause" else if (atEnd) "Play again" else "Play",
                style = MaterialTheme.typography.labelLarge
            )
        }

        OutlinedButton(
            onClick = onForward,
            modifier = Modifier.weight(1f).height(52.dp),
            enabled = enabled,
            shape = MaterialTheme.shapes.medium
        ) { PlayerLabels.skipForwardLabel(this) }
    }
}

/**
 * Whole seconds are truncated, so 999 ms shows 0:00. For example, 3 725 000 ms gives 1:02:05, and
 * 65 000 ms gives 1:05 with no hour field.
 */
private fun clock(ms: Int): String {
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
