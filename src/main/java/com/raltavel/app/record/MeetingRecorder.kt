/*
 * Records one meeting at a time: a capture thread reads the microphone, encoded to AAC, or a
 * camera byte stream, cuts the bytes into SLICE-sized piece files and queues them on a channel
 * that UPLOADS coroutines post to the server. A Run holds the recording's shared state, and the
 * pinger, uploaders and live-text reconnect loop stop once run no longer refers to it. When the
 * phone has a public key, pieces are encrypted per session and kept under devspool until the
 * server confirms the ending; resumePending finishes folders left behind. Long talk is cut into
 * separate server meetings, and a meeting the server drops rolls over to a new one.
 */
package com.raltavel.app.record

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.Network
import com.raltavel.app.data.Api
import com.raltavel.app.data.DevCrypto
import com.raltavel.app.data.KeyBox
import com.raltavel.app.ui.PlayTemp
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Records a meeting from the phone microphone or camera. The recording is cut into
 * pieces of [SLICE] bytes, each piece is uploaded as soon as it is cut, and pieces
 * that could not be sent yet stay on the phone. Recording stops when it is finished,
 * the storage fills, or the 24 hour or [MAX_BYTES] limit is reached.
 */
class MeetingRecorder(internal val api: Api, private val context: Context) {
    /**
     * SupervisorJob keeps one failing child coroutine, such as an uploader, from cancelling the
     * pinger and the other jobs launched here.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The recording in progress, or null when idle. It is read from the capture thread and from
     * many coroutines, and loops such as the pinger compare it by identity to learn that their run
     * is over.
     */
    @Volatile internal var run: Run? = null

    /**
     * Set by the onStep callback while finish ends a device meeting, and read at the end of finish
     * to choose between Failed, Finished and NothingHeard; finish resets both before each attempt.
     */
    private var noSpeechHeard = false
    private var rejectedHeard = false
    /**
     * Keeps resumePending from scanning twice at once; it is set for the whole scan and cleared in
     * its finally block.
     */
    private var resuming = false

    /**
     * Guards sent.txt, so appends from the uploader coroutines and reads in sentSet do not
     * interleave.
     */
    private val sentLock = Any()

    /** Why the recording was stopped without the user asking (credit or account closing). */
    private val _stopNote = MutableStateFlow("")
    /**
     * Set by the pinger when the server asks the recording to stop, and cleared by acknowledge.
     */
    val stopNote: StateFlow<String> = _stopNote.asStateFlow()

    /**
     * publish replaces this with a fresh Recording snapshot about every 250 ms while capture runs;
     * the run's helpers also set it directly.
     */
    internal val _state = MutableStateFlow<RecState>(RecState.Idle)
    val state: StateFlow<RecState> = _state.asStateFlow()

    /** This phone's public key, or null when it has none; a key makes the meeting encrypted on this phone. */
    @Volatile var localPublicKey: () -> String? = { null }
    @Volatile var rememberPublicKey: (String) -> Unit = {}

    /** The text shown for each step the server reports while it finishes a device meeting. */
    private val STEP_TEXT = mapOf(
        "received" to "The server has the recording...",
        "sealing_recording" to "Locking the recording with your key...",
        "transcribing" to "Transcribing...",
        "transcribed" to "Transcribed. Writing the notes...",
        "combining" to "Combining all the pieces into one recording...",
        "sending" to "Sending the recording for transcription (a long recording takes a while)...",
        "resumed" to "Catching up...",
        "failed" to "The server could not finish this try. Your recording is safe on this phone. Trying again...",
        "writing_notes" to "Writing the notes...",
        "writing_discussion" to "Writing the discussion...",
        "emailing" to "Sending the email...",
    )

    /**
     * Wakes every coroutine parked in waitForNetwork when the network returns. With no replay, a
     * signal reaches only waiters already collecting, and the one-slot buffer lets tryEmit from
     * the system callback succeed without suspending.
     */
    private val netSignal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** The device meeting whose pieces are kept on this phone while it is finished. */
    val localSession = MutableStateFlow<String?>(null)
    /**
     * Turned true by finish for a video run, so localVideoFile can join the pieces for playback;
     * dropLocalVideo turns it false.
     */
    val localVideoReady = MutableStateFlow(false)
    /**
     * The last step name passed through stage; finish starts it at "stopping".
     */
    val finishStep = MutableStateFlow("")
    /**
     * Whether the finish in progress is a device meeting, copied from the run when finish starts.
     */
    val finishDevice = MutableStateFlow(false)
    /**
     * Reset to false when a finish starts; stage turns it true once the server reports one of the
     * later processing steps.
     */
    val localCombined = MutableStateFlow(false)

    /**
     * Each access creates the folder when needed, so callers can write pieces straight into it.
     */
    private val spoolDir: File get() = File(context.filesDir, "spool").apply { mkdirs() }

    /** Where this phone keeps each open device meeting's pieces, until the ending is confirmed and they are erased. */
    internal fun devDir(session: String): File = File(context.filesDir, "devspool/$session").apply { mkdirs() }

    /**
     * Picks the file for the next piece. Both callers, cutSlices and performCut, run under the
     * run's pending lock, which keeps the counters and per-session lists used here consistent.
     */
    private fun pieceFile(r: Run): File {
        if (!r.dev) {
            // Plain pieces share one folder per run. The six-digit zero padding makes name order
            // equal cut order, which localVideoFile relies on when it sorts by name; the fourth
            // piece is s000003.part.
            return File(spoolDir, "s%06d.part".format(r.spoolCount++))
        }
        // Device pieces are numbered inside their session's folder by how many that session
        // already has, so each new session starts again at 000000.part. This is the same number
        // uploadMissing later takes from the sorted position.
        val list = r.devPieces.getOrPut(r.session) { CopyOnWriteArrayList() }
        return File(devDir(r.session), "%06d.part".format(list.size)).also { list.add(it) }
    }

    /**
     * Builds the /start request. live is sent only for audio, and batch whenever the run is not
     * live or is video: live true with video true gives live false and batch true. The three enc_
     * fields are added only when a meeting key exists.
     */
    internal fun startBody(video: Boolean, live: Boolean, key: DevCrypto.MeetingKey?): JSONObject {
        val b = JSONObject()
            .put("mime", mimeOf(video))
            .put("client", "android").put("live", live && !video).put("batch", !live || video)
        if (key != null) b.put("enc_scheme", key.scheme).put("enc_wrapped_key", key.wrapped)
            .put("enc_key_check", key.check)
        return b
    }

    /**
     * Registers a new session's key in memory first, so the uploaders can encrypt at once, and
     * then writes it to the session's folder.
     */
    internal fun openDevSession(r: Run, session: String, key: DevCrypto.MeetingKey) {
        r.keys[session] = key.aes
        // A failed write is ignored, but uploadMissing cannot open key.bin afterwards and leaves
        // such a folder unsent.
        try { File(devDir(session), "key.bin").writeBytes(KeyBox.seal(key.aes.encoded)) } catch (_: Exception) { }
        try {
            // finishDevice later overwrites this file with the mime and the recorded length.
            File(devDir(session), "meta.json").writeText(JSONObject().put("mime", mimeOf(r.video)).put("startedAt", System.currentTimeMillis()).toString())
        } catch (_: IOException) { }
    }

    /**
     * Appends one confirmed sequence number per line. If the write fails, sentSet does not list
     * that piece, and uploadMissing sends it again.
     */
    internal fun markSent(dir: File, seq: Int) {
        synchronized(sentLock) {
            try { File(dir, "sent.txt").appendText("$seq\n") } catch (_: IOException) { }
        }
    }

    /**
     * Duplicate lines collapse into the set and lines that are not numbers are skipped; a missing
     * file reads as empty, so every piece counts as unsent.
     */
    private fun sentSet(dir: File): Set<Int> = synchronized(sentLock) {
        try {
            File(dir, "sent.txt").readLines().mapNotNull { it.trim().toIntOrNull() }.toSet()
        } catch (_: IOException) {
            emptySet()
        }
    }

    /** Uploads every piece of a device meeting the server does not have yet, in order. */
    private suspend fun uploadMissing(dir: File) {
        // The folder name is the session id, as devDir builds it.
        val session = dir.name
        // Without a readable key nothing can be encrypted, so the folder is left as it is.
        val aes = try { KeyBox.open(File(dir, "key.bin").readBytes()) } catch (_: Exception) { null } ?: return
        val key = SecretKeySpec(aes, "AES")
        val sent = sentSet(dir)
        var n = 0
        // A piece's sequence number is its position in name order. With 000000.part to 000004.part
        // and sent.txt holding 0, 1 and 3, pieces 2 and 4 are posted. A folder that cannot be
        // listed ends the method.
        for (f in dir.listFiles { x -> x.name.endsWith(".part") }?.sortedBy { it.name } ?: return) {
            if (n !in sent) {
                var tries = 0
                while (true) {
                    // Each try encrypts the piece again from the key, the session and its sequence
                    // number.
                    val r = api.postBytes("/slice?session=$session&seq=$n", DevCrypto.encryptPiece(key, session, n, f.readBytes()))
                    if (r.ok) break
                    // These statuses end the whole upload, so later pieces in the folder are not
                    // posted either.
                    if (r.status == 404 || r.status == 409 || r.status == 400) return
                    // Three failed tries end the method; between them, waitForNetwork waits up to
                    // five seconds, less if the network returns.
                    if (++tries >= 3) return
                    waitForNetwork(5000)
                }
                markSent(dir, n)
            }
            n++
        }
    }

    /**
     * Ends a device meeting: sends its pieces for processing and erases them only after
     * the server confirms the ending. Returns false when the pieces stay on this phone.
     */
    internal suspend fun finishDevice(session: String, seconds: Int, mime: String = "audio/aac",
                                     onStep: (String) -> Unit = {}): Boolean {
        // The pieces are taken in name order; a folder that is missing or holds no pieces returns
        // false at once.
        val dir = File(context.filesDir, "devspool/$session")
        val files = dir.listFiles { x -> x.name.endsWith(".part") }?.sortedBy { it.name } ?: return false
        if (files.isEmpty()) return false
        try {
            // Storing the real length lets resumePending use it, instead of an estimate from file
            // sizes, if this finish does not complete.
            File(dir, "meta.json").writeText(JSONObject().put("mime", mime).put("seconds", seconds).toString())
        } catch (_: IOException) { }
        // At most four processPieces calls. Retry waits grow by three seconds per attempt, 3, 6, 9
        // and then 12 seconds, each cut short when the network returns.
        var attempt = 0
        while (attempt < 4) {
            if (attempt > 0) {
                // A retry first asks whether the last try in fact closed the meeting.
                val receipt = api.post("/receipt", JSONObject().put("session", session))
                val r = receipt.json()
                if (receipt.ok && r?.optString("state") == "CLOSED") {
                    val rc = r.optJSONObject("receipt")
                    if (rc != null && rc.optBoolean("complete")) {
                        erasedPieces(session, dir)
                        return true
                    }
                }
                // A 404 means the server has no such meeting, so the pieces are kept and false is
                // returned.
                if (receipt.status == 404) return false
            }
            // onStep passes the server's progress steps through to the caller.
            when (api.processPieces(session, mime, seconds, files, onStep)) {
                is Api.ProcessResult.Done -> { erasedPieces(session, dir); return true }
                is Api.ProcessResult.NoSpeech, is Api.ProcessResult.Rejected -> {
                    // For no speech or a refusal, the local pieces are deleted directly, without
                    // the local_deleted notice that erasedPieces posts, and the call counts as
                    // done.
                    dir.deleteRecursively()
                    return true
                }
                is Api.ProcessResult.Refused, is Api.ProcessResult.SignedOut -> return false
                is Api.ProcessResult.Retry -> {
                    attempt++
                    waitForNetwork(minOf(30_000L, attempt * 3_000L))
                }
            }
        }
        return false
    }

    /** Erases a finished device meeting's pieces and tells the server they are gone. */
    private suspend fun erasedPieces(session: String, dir: File) {
        // The notice is posted only after the folder is really gone, so local_deleted is never
        // reported for pieces still on the phone.
        dir.deleteRecursively()
        if (dir.exists()) return
        // Up to three posts, waiting 3, 6 and 9 seconds after failures; if no post succeeds, the
        // notice is dropped.
        for (attempt in 1..3) {
            val reply = api.post("/finish", JSONObject().put("session", session).put("text", "").put("local_deleted", true))
            if (reply.ok) return
            waitForNetwork(attempt * 3000L)
        }
    }

    /**
     * Finishes device meetings left on this phone. Pieces that still cannot be finished
     * are deleted once their folder is a week old.
     */
    suspend fun resumePending() {
        // Does nothing while a recording runs or while another scan is in progress.
        if (run != null || resuming) return
        resuming = true
        try {
            val root = File(context.filesDir, "devspool")
            // listFiles returns null when devspool does not exist yet, which gives an empty scan.
            val dirs: Array<File> = root.listFiles { f -> f.isDirectory } ?: emptyArray()
            for (dir in dirs) {
                // The meeting this phone is still recording keeps its pieces here; not ours to end.
                if (run?.keys?.containsKey(dir.name) == true) continue
                val files: Array<File> = dir.listFiles { f -> f.name.endsWith(".part") } ?: emptyArray()
                // Seven days is 604,800,000 ms, measured from the folder's last change.
                val oldEnough = System.currentTimeMillis() - dir.lastModified() > 7 * 24 * 60 * 60_000L
                // A folder with no pieces holds only files such as key.bin or sent.txt. It is
                // removed once it is old enough and skipped otherwise.
                if (files.isEmpty()) {
                    if (oldEnough) dir.deleteRecursively()
                    continue
                }
                // A missing or broken meta.json becomes an empty object, so seconds falls back to
                // the estimate and mime to audio/aac.
                val meta = try {
                    JSONObject(File(dir, "meta.json").readText())
                } catch (_: Exception) {
                    JSONObject()
                }
                var seconds = meta.optInt("seconds", 0)
                // Example: pieces totalling 41,670 bytes give 10 seconds; anything under
                // AUDIO_BYTES_PER_SECOND gives 1.
                if (seconds <= 0) {
                    // An open spool has no recorded length yet; estimate it from the audio size.
                    seconds = maxOf(1L, files.sumOf { it.length() } / AUDIO_BYTES_PER_SECOND).toInt()
                }
                // Unconfirmed pieces are posted before the meeting is ended.
                uploadMissing(dir)
                // An empty mime in meta.json also falls back to audio/aac.
                val sent = finishDevice(dir.name, seconds, meta.optString("mime", "audio/aac").ifEmpty { "audio/aac" })
                // A folder is dropped here only when its finish failed and it is a week old; a
                // younger one is tried again on the next call.
                if (!sent && oldEnough) dir.deleteRecursively()
            }
        } finally {
            resuming = false
        }
    }

    /** Deletes the pieces under filesDir/spool. */
    fun clearSpool() {
        // The files inside are deleted and the folder itself stays; errors are ignored.
        try {
            File(context.filesDir, "spool").listFiles()?.forEach { it.delete() }
        } catch (_: Exception) { }
    }

    /** Deletes the recordings kept on this phone. */
    fun eraseLocal() {
        try {
            // Removes both piece folders whole, along with camera files in the cache whose names
            // start with video-capture-.
            File(context.filesDir, "spool").deleteRecursively()
            File(context.filesDir, "devspool").deleteRecursively()
            context.cacheDir.listFiles { f -> f.name.startsWith("video-capture-") }?.forEach { it.delete() }
        } catch (_: Exception) { }
    }

    /** Suspends until the network reports available again, or until [ms] passes. */
    internal suspend fun waitForNetwork(ms: Long) {
        // Returns on the first network signal after the call starts, or when ms runs out. The
        // timeout's null result is ignored, so callers use this as a delay that can end early.
        withTimeoutOrNull(ms) { netSignal.first() }
    }

    /** Listens for the network returning, so a parked upload goes immediately instead of at its next timeout. */
    internal fun watchNetwork(r: Run) {
        try {
            // If the service is missing or anything fails, the run has no callback, and every wait
            // simply runs to its timeout.
            val mgr = context.getSystemService(ConnectivityManager::class.java) ?: return
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { netSignal.tryEmit(Unit) }
            }
            mgr.registerDefaultNetworkCallback(cb)
            // Stored on the run so unwatchNetwork can unregister the same object.
            r.netCallback = cb
        } catch (_: Exception) { }
    }

    /**
     * Called by fail, discardSilent and a successful finish, the paths that clear run.
     */
    private fun unwatchNetwork(r: Run) {
        try {
            r.netCallback?.let {
                context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it)
            }
        } catch (_: Exception) { }
        r.netCallback = null
    }

    /** Returns to idle when the result screen is dismissed, if nothing is recording. */
    fun acknowledge() {
        // A running recording keeps its state; otherwise the result screen's state, the stop note
        // and the kept video pieces are cleared.
        if (run == null) {
            _state.value = RecState.Idle
            _stopNote.value = ""
            dropLocalVideo()
        }
    }

    /**
     * The two guards stop a second start while a recording exists or while the previous /start is
     * still in flight.
     */
    fun start(live: Boolean, video: Boolean = false, front: Boolean = false, skipSilence: Boolean = false) {
        if (run != null) return
        if (_state.value is RecState.Starting) return
        dropLocalVideo()
        // Set before the coroutine launches, so a repeated tap sees Starting at once.
        _state.value = RecState.Starting
        scope.launch {
            val pubKey = localPublicKey().orEmpty()
            // A meeting key is made only when the phone has a public key, and that key is what
            // makes the run a device run below.
            val key = if (pubKey.isNotEmpty()) DevCrypto.newKey(pubKey) else null
            val reply = api.post("/start", startBody(video, live, key))
            val body = reply.json()
            val session = body?.optString("session").orEmpty()
            if (!reply.ok || session.isEmpty()) {
                _state.value = RecState.Failed("Could not start the recording", "Check your connection and that your licence still has credit, then press the button again.")
                return@launch
            }
            // live is kept only for audio, matching the /start body.
            val r = Run(session, live && !video, video, front, System.currentTimeMillis(), skipSilence)
            r.sessionStartedAt = r.startedAt
            // Example: with the default cutSeconds of 3600, an audio run gets 3600 × 4167 / 60000
            // = 250 pieces and a video run gets 3720.
            r.limitPieces = limitPieces(r.cutSeconds, video)
            if (key != null) {
                r.dev = true
                r.pubKey = pubKey
                openDevSession(r, session, key)
            }
            // Old plain pieces are removed first because this run numbers its spool files from
            // zero again and would overwrite them or mix with them.
            clearSpool()
            // run must be set before startPinger, whose loop runs only while run === r.
            run = r
            watchNetwork(r)
            publish(r, 0f, false)
            startPinger(r)
            startUploaders(r)
            if (r.live) openLive(r, body?.optString("ws").orEmpty(), body?.optString("secret").orEmpty())
            // Capture blocks on reads, so it gets its own thread; discardRecording joins this
            // thread.
            r.thread = Thread { if (video) captureVideo(r) else capture(r) }.also { it.start() }
        }
    }

    /** Captures the microphone, encodes it to AAC and publishes the input level. */
    internal fun capture(r: Run) {
        // Mono 16-bit at 16,000 samples a second; the record buffer is at least 32,000 bytes, or
        // larger if the platform minimum is higher.
        val bufferSize = max(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 32000)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        // A recorder that did not initialize is released, and the run fails with a message.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            r.fatal = "The microphone could not be opened."
            fail(r)
            return
        }
        val encoder = AacEncoder()
        // 1,600 samples are 100 ms at 16 kHz, the frame size behind the level, the voice decision,
        // the hang and the pre-roll.
        val buf = ShortArray(1600)
        // Frames heard just before speech starts, so the first words are kept.
        val preRoll = ArrayDeque<ShortArray>()
        // The voice detector is created only when silence is skipped; without it, a noise-floor
        // rule decides.
        val vad = if (r.skip) SileroVad.create(context) else null
        // Every fed frame goes to the encoder, whose output lands in pending and may complete
        // pieces, and to live text. n / 16 turns samples into ms, so a 1,600-sample frame adds 100
        // ms to keptMs, which counts only the audio kept.
        val feed: (ShortArray, Int) -> Unit = { data, n ->
            encoder.encode(data, n) { bytes ->
                synchronized(r.pending) { r.pending.write(bytes) }
                cutSlices(r, false)
            }
            r.liveText?.send(data, n)
            r.keptMs += n / 16
        }
        try {
            record.startRecording()
            var lastLevelAt = 0L
            var floor = 200.0
            var voicedRun = 0
            var speaking = false
            var hang = 0
            while (!r.stopping && r.fatal.isEmpty()) {
                val n = record.read(buf, 0, 1600)
                // A zero count carries no samples and is skipped. An error code lasts, so the
                // run stops.
                if (n < 0) { r.fatal = "The microphone stopped working. The recording was stopped."; fail(r); break }
                if (n == 0) continue
                var sum = 0.0
                for (i in 0 until n) {
                    val s = buf[i]
                    sum += s.toDouble() * s
                }
                val mean = sum / n
                // The RMS is divided by 6000 and capped at 1, so an RMS of 3000 shows as 0.5.
                val level = min(1f, (sqrt(mean) / 6000.0).toFloat())
                val rms = sqrt(mean)
                // Talk is counted on every frame, kept or not, above an RMS of 400.
                countTalk(r, rms > 400.0, n / 16)
                if (!r.skip) {
                    feed(buf, n)
                } else {
                    // The noise floor follows quiet sounds quickly and loud ones slowly.
                    floor = (if (rms < floor) floor * 0.9 + 0.1 * rms else floor + (rms - floor) * 0.0005)
                        .coerceIn(80.0, 2000.0)
                    // With the floor at 200, a frame of RMS 100 pulls it to 190, while one of RMS
                    // 1,000 lifts it only to 200.4; it stays within 80 to 2000. Without the
                    // detector, a frame is voiced above max(400, 3 × floor).
                    val voiced = if (vad != null) vad.speechProbability(buf, n) >= 0.5f
                    else rms > max(400.0, floor * 3.0)
                    voicedRun = if (voiced) voicedRun + 1 else 0
                    // Speech starts after 2 voiced frames in a row with the detector, or 3
                    // without. Once speaking, a single voiced frame keeps it going.
                    if (voiced && (speaking || voicedRun >= (if (vad != null) 2 else 3))) {
                        if (!speaking) {
                            // The pre-roll, at most 8 frames or about 800 ms, is fed before the
                            // current frame so the audio stays in order.
                            for (chunk in preRoll) feed(chunk, chunk.size)
                            preRoll.clear()
                            speaking = true
                        }
                        feed(buf, n)
                        // A hang of 20 frames keeps feeding for about two seconds after the last
                        // voiced frame.
                        hang = 20
                    } else if (speaking) {
                        feed(buf, n)
                        // When the hang runs out, the live text is flushed and speaking stops;
                        // later quiet frames go back into the pre-roll.
                        if (--hang <= 0) {
                            r.liveText?.flush()
                            speaking = false
                        }
                    } else {
                        preRoll.addLast(buf.copyOf(n))
                        if (preRoll.size > 8) preRoll.removeFirst()
                    }
                    // quiet is published with the state while silence is skipped.
                    r.quiet = !speaking
                }
                val now = System.currentTimeMillis()
                // Levels are published at most every 250 ms.
                if (now - lastLevelAt >= 250L) {
                    publish(r, level, false)
                    lastLevelAt = now
                }
                // Either limit ends capture: 86,400 seconds since the start, or MAX_BYTES accepted
                // by the server. finish is a suspend function and this is a plain thread, so it is
                // launched in the scope.
                if ((now - r.startedAt) / 1000L >= MAX_SECONDS || r.sentBytes.get() >= MAX_BYTES) {
                    scope.launch { finish() }
                    break
                }
            }
        } finally {
            // The finally block also runs after a fatal error or a limit, so the encoder's last
            // bytes are still written and cut.
            try { record.stop() } catch (_: Exception) { }
            record.release()
            vad?.close()
            // The encoder's final output is written without cutting; the single cutSlices with all
            // set then cuts everything left, including a tail shorter than SLICE.
            encoder.finish { bytes -> synchronized(r.pending) { r.pending.write(bytes) } }
            cutSlices(r, true)
            r.endedAt = System.currentTimeMillis()
            // captureEnded is set last, after the final pieces are queued.
            r.captureEnded = true
        }
    }

    /**
     * Reads the camera's byte stream in 16 KB chunks into pending and cuts pieces as the audio
     * path does, but a cut happens only at the end of a file.
     */
    internal fun captureVideo(r: Run) {
        val capture = VideoCapture(context, r.front)
        r.videoCapture = capture
        // A camera that fails to start is stopped, and the run fails with a message.
        var input = try {
            capture.start()
        } catch (e: Exception) {
            capture.stop()
            r.fatal = "The camera could not be opened. Allow the camera for raltaVel, or choose Audio."
            fail(r)
            return
        }
        var lastLevelAt = 0L
        val buf = ByteArray(16 * 1024)
        try {
            while (true) {
                // A fatal error ends the loop at once; the finally block still closes the stream
                // and cuts the tail.
                if (r.fatal.isNotEmpty()) return

                // A cut closes the current file; the end of its stream switches to the next session.
                if (r.videoRotate && !r.videoRotateStopped && !r.stopping) {
                    // videoRotateStopped makes finishFile run once per cut, while the loop keeps
                    // reading the closing file to its end.
                    r.videoRotateStopped = true
                    capture.finishFile()
                }
                val n = input.read(buf)
                if (n < 0) {
                    // The end of a stream with no cut pending, or while stopping, ends capture.
                    if (!r.videoRotate || r.stopping) return
                    // Taken under the pending lock like cutSlices, so the cut never interleaves
                    // with piece cutting; the closed file's remaining bytes become the old
                    // session's last piece.
                    synchronized(r.pending) {
                        r.nextSession?.let { performCut(r, it) }
                    }
                    try { input.close() } catch (_: Exception) { }
                    capture.deleteFinished()
                    // Both flags are cleared so the next due cut can rotate again.
                    r.videoRotate = false
                    r.videoRotateStopped = false
                    input = try { capture.beginFile() } catch (e: Exception) {
                        r.fatal = "The camera could not go on after the cut. The recording was stopped."
                        fail(r)
                        return
                    }
                } else {
                    synchronized(r.pending) { r.pending.write(buf, 0, n) }
                    cutSlices(r, false)
                    val now = System.currentTimeMillis()
                    val elapsed = now - lastLevelAt
                    if (elapsed >= 250) {
                        val amp = capture.amplitude()
                        // The elapsed time is clamped to 500 ms, so a long stall between readings
                        // adds at most half a second of talk; talk counts when the amplitude is
                        // above 2000.
                        countTalk(r, amp > 2000, elapsed.toInt().coerceIn(0, 500))
                        // The amplitude is divided by 12000 and capped at 1, so 6000 shows as 0.5.
                        publish(r, min(1f, amp / 12000f), false)
                        lastLevelAt = now
                    }
                    // stop runs once, on its own thread. The loop keeps reading, so bytes written
                    // before the stop still arrive, and it ends when the stream does.
                    if (r.stopping && !r.videoStopped) {
                        r.videoStopped = true
                        Thread { capture.stop() }.start()
                    }
                    // Unlike the audio loop, this one keeps reading after a limit; finish returns
                    // at once when the run is already finishing.
                    if ((now - r.startedAt) / 1_000 >= MAX_SECONDS || r.sentBytes.get() >= MAX_BYTES) {
                        scope.launch { finish() }
                    }
                }
            }
        } finally {
            try { input.close() } catch (_: Exception) { }
            capture.stop()
            capture.cleanup()
            // Whatever stayed in the buffer closes the last piece.
            cutSlices(r, true)
            r.endedAt = System.currentTimeMillis()
            r.captureEnded = true
        }
    }

    /** Cuts the pending bytes into pieces of [SLICE] bytes and queues them; [all] also cuts the tail. */
    private fun cutSlices(r: Run, all: Boolean) {
        // The whole cut happens under the pending lock, which the capture writes and the video cut
        // also take.
        synchronized(r.pending) {
            // Nothing is cut until a full piece is waiting, unless all is set and some bytes
            // remain.
            if (r.pending.size() < SLICE && !(all && r.pending.size() > 0)) return
            val buf = r.pending.toByteArray()
            r.pending.reset()
            var off = 0
            // Example: 130,000 pending bytes give two 60,000-byte pieces and 10,000 bytes put
            // back; with all set, the 10,000 become a third, shorter piece.
            while (buf.size - off >= SLICE || (all && off < buf.size)) {
                val end = minOf(buf.size, off + SLICE)
                val f = pieceFile(r)
                try {
                    // A failed write is reported as full storage and fails the run.
                    f.writeBytes(buf.copyOfRange(off, end))
                } catch (e: IOException) {
                    r.fatal = "The phone has no free storage left. The recording was stopped."
                    fail(r)
                    return
                }
                // cutCount numbers pieces across the whole run, not per session; the slice carries
                // the session and its seqBase, so the uploader sends seq = n − base. After a cut
                // at 250, piece 252 goes as seq 2.
                val n = r.cutCount++
                r.pendingN.add(n)
                // finish waits on pendingSlices; pendingN lets rollover and performCut see which
                // pieces are still unconfirmed.
                r.pendingSlices.incrementAndGet()
                r.slices.trySend(Slice(f, n, r.session, r.seqBase)) // Channel here unlimited: never blocks
                r.lastCutAt = System.currentTimeMillis()
                off = end
            }
            // The tail stays for the next pieces.
            if (off < buf.size) r.pending.write(buf, off, buf.size - off)
            // The final flush with all set never starts a cut.
            if (!all) cutOverIfDue(r)
        }
    }

    /** Counts talk time; after a voiced frame, two more seconds of silence still count as talk. */
    private fun countTalk(r: Run, voiced: Boolean, ms: Int) {
        // Example: one voiced 100 ms frame followed by silence adds 100 ms, then 2,000 ms of hang
        // over the next 20 frames; the 21st silent frame adds nothing.
        if (voiced) { r.talkHangMs = 2000L; r.talkMs += ms }
        else if (r.talkHangMs > 0) { r.talkHangMs -= ms; r.talkMs += ms }
    }

    /** Opens the next meeting shortly before the cut is due, and cuts over once it is due. */
    private fun cutOverIfDue(r: Run) {
        // No cut is prepared once the run is finishing or stopping.
        if (r.finishing || r.stopping) return
        val pieces = r.cutCount - r.seqBase
        val talk = r.talkMs - r.talkBase
        // Talk and pieces are counted from the current session's bases. With cutSeconds 3600 and
        // limitPieces 250, the next session is opened at 3,540 s of talk or 246 pieces, and the
        // cut is due at 3,600 s or 250 pieces.
        val soon = talk >= r.cutSeconds * 1000L - 60_000L || pieces >= r.limitPieces - 4
        val due = talk >= r.cutSeconds * 1000L || pieces >= r.limitPieces
        // nextStarting allows only one /start at a time. A failed /start clears it without setting
        // nextSession, so a later cut tries again.
        if (soon && r.nextSession == null && r.nextStarting.compareAndSet(false, true)) {
            scope.launch(Dispatchers.IO) {
                try {
                    val key = if (r.dev) DevCrypto.newKey(r.pubKey) else null
                    val reply = api.post("/start", startBody(r.video, false, key))
                    val next = reply.json()?.optString("session").orEmpty()
                    if (reply.ok && next.isNotEmpty()) {
                        if (key != null) openDevSession(r, next, key)
                        // Set after openDevSession, so the key is in place before any piece can be
                        // sent to this session.
                        r.nextSession = next
                    }
                } finally {
                    r.nextStarting.set(false)
                }
            }
        }
        val next = r.nextSession
        if (next != null && due) {
            // A video cut waits for the current file to end.
            if (r.video) {
                r.videoRotate = true
                return
            }
            // An audio cut happens here, still inside cutSlices' lock.
            performCut(r, next)
        }
    }

    /** Closes the current part as its own meeting and goes on recording into [next]. */
    private fun performCut(r: Run, next: String) {
        // Whatever is pending, even less than SLICE, becomes the old session's last piece, so no
        // bytes cross into the next meeting.
        if (r.pending.size() > 0) {
            val rest = r.pending.toByteArray(); r.pending.reset()
            val f = pieceFile(r)
            try { f.writeBytes(rest) } catch (_: IOException) {
                r.fatal = "The phone has no free storage left. The recording was stopped."
                fail(r); return
            }
            val n = r.cutCount++
            r.pendingN.add(n); r.pendingSlices.incrementAndGet()
            r.slices.trySend(Slice(f, n, r.session, r.seqBase))
        }
        val prev = r.session
        val prevBase = r.seqBase
        // The old part's length is the kept audio since the last cut in skip mode, and otherwise
        // the wall time since the session started, at least 1 s. keptMs 1,830,000 with keptBase 0
        // gives 1,830 s.
        val end = if (r.skip) r.keptMs else System.currentTimeMillis()
        val base = if (r.skip) r.keptBase else r.sessionStartedAt
        val prevSeconds = maxOf(1, ((end - base) / 1_000L).toInt())
        val lastPiece = r.cutCount - 1
        val textSession = r.liveText
        // After a cut live stays false, so later parts have no live text and reconnectLive's loop
        // ends.
        if (textSession != null) {
            r.liveText = null
            r.live = false
            try { textSession.close() } catch (_: Exception) { }
        }
        // The new session's bases are reset together, so cutOverIfDue's counts and the uploaders'
        // seq start again from here.
        r.session = next
        r.seqBase = r.cutCount
        r.nextSession = null
        r.sessionStartedAt = System.currentTimeMillis()
        r.keptBase = r.keptMs
        r.talkBase = r.talkMs
        r.cuts += 1
        // closingSessions keeps the pinger pinging the old meeting, and cutJobs makes finish wait
        // for this job.
        r.closingSessions.add(prev)
        r.cutJobs.incrementAndGet()
        scope.launch(Dispatchers.IO) {
            try {
                // The closed part ends once all of its pieces have left the phone.
                while (r.pendingN.any { it in prevBase..lastPiece } && r.fatal.isEmpty()) delay(500L)
                // A fatal error abandons the close; for a device run the pieces stay under
                // devspool for resumePending.
                if (r.fatal.isNotEmpty()) return@launch
                if (r.dev) {
                    // The old device meeting is ended like one left on the phone, unsent pieces
                    // first; a false result from finishDevice leaves the folder for resumePending.
                    uploadMissing(devDir(prev))
                    finishDevice(prev, prevSeconds, mimeOf(r.video))
                } else {
                    val body = { JSONObject().put("session", prev).put("text", "").put("language", "")
                        .put("seconds", prevSeconds).put("live_complete", false) }
                    var reply = api.post("/finish", body())
                    // Posts again after each wait of up to ten seconds, until success, a 4xx
                    // refusal or a fatal error.
                    while (!reply.ok && reply.status !in 400..499 && r.fatal.isEmpty()) {
                        waitForNetwork(10_000L)
                        reply = api.post("/finish", body())
                    }
                }
            } finally {
                // In finally, so a job that throws still lowers the count that finish waits on.
                r.cutJobs.decrementAndGet()
                r.closingSessions.remove(prev)
            }
        }
    }

    /**
     * Builds a full Recording snapshot from the run; the elapsed time stops at endedAt once
     * capture has ended.
     */
    private fun publish(r: Run, level: Float, stopped: Boolean) {
        val end = if (r.endedAt > 0) r.endedAt else System.currentTimeMillis()
        _state.value = RecState.Recording(
            ((end - r.startedAt) / 1000).toInt(),
            level,
            r.finals.toList(),
            r.partial,
            r.sentBytes.get(),
            r.live,
            when {
                // One note is shown, in this order: the fatal message, a cut, a rollover, then a
                // live text gap.
                r.fatal.isNotEmpty() -> r.fatal
                // cutSeconds 3600 reads as 60 minutes.
                r.cuts > 0 -> "The recording is cut after ${r.cutSeconds / 60} minutes of talk: " +
                    "each part is its own meeting and its own email, and the recording goes on."
                r.rollovers > 0 -> "The connection was lost for a long time. The recording goes on " +
                    "as a new meeting, so the notes arrive in more than one email."
                r.liveText?.gap == true -> "Live text interrupted, the recording is still saved."
                else -> ""
            },
            stopped,
            r.video,
            r.skip,
            r.quiet,
            r.online,
            r.lastPingOkAt,
            r.pendingSlices.get(),
            r.sentPieces.get(),
            ((r.talkMs - r.talkBase) / 1000).toInt(),
            r.cutSeconds.toInt(),
        )
    }

    /** Ends the run with its fatal message, if one was set. */
    internal fun fail(r: Run) {
        // Without a fatal message this does nothing, so callers may call it when no message was
        // set.
        if (r.fatal.isEmpty()) return
        // stopping ends the capture loops, clearing run ends the pinger and reconnect loops, and
        // closing the channels ends the uploaders' for loops.
        r.stopping = true
        run = null
        r.slices.close()
        r.segments.close()
        r.liveText?.close()
        unwatchNetwork(r)
        // Only the plain spool is cleared; device pieces stay under devspool for resumePending.
        clearSpool()
        _state.value = RecState.Failed(
            "The recording stopped", r.fatal)
    }

    /** Keeps the current and the closing meetings present, and stops when the server asks. */
    internal fun startPinger(r: Run) {
        scope.launch(Dispatchers.IO) {
            // Loops until run changes; waitForNetwork gives about five seconds between rounds,
            // less when the network returns.
            while (run === r) {
                for (closing in r.closingSessions.toList()) {
                    // Closing meetings are pinged first, and their replies are ignored.
                    api.post("/ping", JSONObject().put("session", closing))
                }
                val reply = api.post("/ping", JSONObject().put("session", r.session))
                // 404 and 409 still show that the server answered, so they count as online.
                if (!reply.ok && reply.status != 409 && reply.status != 404) {
                    r.online = false
                } else {
                    r.online = true
                    r.lastPingOkAt = System.currentTimeMillis()
                }
                val stop = if (reply.ok) reply.json()?.optString("stop") ?: "" else ""
                // A stop request launches finish; once the run is finishing, later stop requests
                // are ignored.
                if ((stop == "credit" || stop == "closing") && !r.finishing) {
                    _stopNote.value = if (stop == "closing")
                        "Your account is being closed, so the recording was stopped and saved."
                    else "Your credit is nearly used up, so the recording was stopped and saved. Add credit to record more."
                    scope.launch { finish() }
                }
                waitForNetwork(5000L)
            }
        }
    }

    /** Starts the piece uploaders and the live text uploader. */
    internal fun startUploaders(r: Run) {
        // UPLOADS coroutines share one channel, so pieces may reach the server out of order; each
        // post carries its own seq.
        repeat(UPLOADS) {
            scope.launch(Dispatchers.IO) {
                for (slice in r.slices) {
                    var session = slice.session
                    var base = slice.base
                    // An unreadable piece is skipped but still leaves the pending counts.
                    val bytes = try { slice.file.readBytes() } catch (_: IOException) { null }
                    while (bytes != null && r.fatal.isEmpty()) {
                        val seq = slice.n - base
                        val key = r.keys[session]
                        // Device runs encrypt with the key of the session being sent to, which
                        // changes after a rollover.
                        val body = if (key != null) DevCrypto.encryptPiece(key, session, seq, bytes) else bytes
                        val reply = api.postBytes("/slice?session=$session&seq=$seq", body)
                        if (reply.ok) {
                            r.sentBytes.addAndGet(bytes.size.toLong())
                            r.sentPieces.incrementAndGet()
                            when {
                                // Device pieces stay on disk for finishDevice and are only marked
                                // sent, video pieces move to videokeep for playback, and audio
                                // pieces are deleted.
                                r.dev -> markSent(devDir(session), seq)
                                r.video -> keepVideoPiece(slice.file)
                                else -> slice.file.delete()
                            }
                            break
                        }
                        if (reply.status == 404 || reply.status == 409) {
                            // The server no longer takes this meeting: go on as a new one.
                            if (rolloverOnce(r, session)) {
                                session = r.session
                                base = r.seqBase
                            } else {
                                // fail ends the run only when rollover set a fatal message at its
                                // limit; after a failed /start the message stays empty, so the
                                // loop waits and tries again.
                                fail(r)
                                waitForNetwork(5000L)
                            }
                            continue
                        }
                        // Other 4xx replies drop the piece; 5xx replies and network errors are
                        // retried after waiting up to five seconds, for as long as no fatal error
                        // is set.
                        if (reply.status in 400..499) break
                        waitForNetwork(5000L)
                    }
                    // The counts fall whether the piece was sent, dropped or abandoned, so the
                    // wait in finish can end.
                    r.pendingN.remove(slice.n)
                    r.pendingSlices.decrementAndGet()
                }
            }
        }
        // One coroutine posts live text lines in order, to the session that is current when each
        // is sent, with up to three posts per line; a 4xx drops the line.
        scope.launch(Dispatchers.IO) {
            for (segment in r.segments) {
                var tries = 0
                while (tries < 3) {
                    val reply = api.post("/segment", JSONObject().put("session", r.session)
                        .put("seq", segment.seq).put("text", segment.text))
                    if (reply.ok || reply.status in 400..499) break
                    tries++
                    waitForNetwork(5000L)
                }
                // Lowered even for a dropped line, so the text drain in finish can end.
                r.pendingSegments.decrementAndGet()
            }
        }
    }

    internal fun queueText(r: Run, text: String) {
        // The count rises before the send, so finish never sees zero while a line is on its way
        // into the channel.
        r.pendingSegments.incrementAndGet()
        r.segments.trySend(Segment(r.nextSeg++, text))
    }

    /** Wires up the live text relay for the current session. */
    internal fun openLive(r: Run, wsUrl: String, secret: String) {
        // Partial text replaces r.partial; each final line is kept for the state and for
        // liveComplete, and queued for /segment. The close callback reconnects unless the run is
        // stopping or finishing.
        val text = LiveText(api.http, wsUrl,
            { r.partial = it },
            { line ->
                r.finals.add(line)
                queueText(r, line)
            },
            { if (!r.stopping && !r.finishing) reconnectLive(r, wsUrl) })
        r.liveText = text
        text.connect(secret)
    }

    /** Reconnects the live text with backoff; the recording is unaffected meanwhile. */
    private fun reconnectLive(r: Run, wsUrl: String) {
        // The gap is flagged even when a reconnect loop already runs, so the note in publish shows
        // at once.
        r.liveText?.gap = true
        // Only one reconnect loop runs per run.
        if (!r.reconnecting.compareAndSet(false, true)) return
        scope.launch {
            try {
                // Waits 2, 4, 8, 16 and then 30 seconds between /live requests, and stops when run
                // changes, live goes off, or the run is stopping or finishing.
                var wait = 2000L
                while (run === r && r.live && !r.stopping && !r.finishing) {
                    delay(wait)
                    val reply = api.post("/live", JSONObject().put("session", r.session))
                    val secret = reply.json()?.optString("secret").orEmpty()
                    if (reply.ok && secret.isNotEmpty()) {
                        // The old relay is closed before openLive replaces it.
                        try { r.liveText?.close() } catch (_: Exception) { }
                        openLive(r, wsUrl, secret)
                        break
                    }
                    wait = minOf(wait * 2, 30_000L)
                }
            } finally {
                r.reconnecting.set(false)
            }
        }
    }

    /** Goes on as a new meeting after the server dropped the current one. */
    private suspend fun rollover(r: Run): Boolean {
        // After 20 rollovers the run gets a fatal message, and the uploader's call to fail then
        // ends it.
        if (r.rollovers >= 20) {
            r.fatal = "The connection kept failing. The recording was stopped."
            return false
        }
        val key = if (r.dev) DevCrypto.newKey(r.pubKey) else null
        val reply = api.post("/start", startBody(r.video, false, key))
        val session = reply.json()?.optString("session") ?: ""
        if (reply.ok && session.isNotEmpty()) {
            if (key != null) openDevSession(r, session, key)
            // Live text does not follow the run into the new meeting.
            r.liveText?.close()
            r.liveText = null
            r.live = false
            r.session = session
            // The new meeting starts at the first piece the server has not confirmed.
            r.seqBase = r.pendingN.firstOrNull() ?: r.cutCount
            // Example: with pieces 0 to 9 confirmed and 10 and 12 still pending, seqBase becomes
            // 10, and piece 12 is sent as seq 2.
            r.rollovers += 1
            r.sessionStartedAt = System.currentTimeMillis()
            r.prepend = null
            return true
        }
        return false
    }

    /** Rolls over once per failed session, however many uploaders saw it fail. */
    internal suspend fun rolloverOnce(r: Run, failedSession: String): Boolean =
        r.rolloverLock.withLock {
            // Example: four uploaders get 409 for session A. The first to take the lock starts B;
            // the others find r.session already changed and return true, switching to B.
            if (r.session != failedSession) true else rollover(r)
        }

    private fun stage(key: String) {
        // These step names leave finishStep as it is.
        if (key in setOf("failed", "no_speech", "refused")) return
        finishStep.value = key
        if (key in setOf("sending", "received", "sealing_recording", "transcribing", "transcribed",
                "resumed", "writing_notes", "writing_discussion", "emailing", "done")) {
            // Nothing here sets localCombined back to false; only finish does.
            localCombined.value = true
        }
    }

    private fun videoKeepDir(): File = File(context.filesDir, "videokeep")

    /** Keeps an uploaded video piece on this phone, so the meeting can be played while it is finished. */
    internal fun keepVideoPiece(f: File) {
        try {
            val dir = videoKeepDir()
            dir.mkdirs()
            // If renaming fails, the piece is copied over any file of the same name and the source
            // deleted; on any error the source is deleted.
            if (!f.renameTo(File(dir, f.name))) {
                f.copyTo(File(dir, f.name), overwrite = true)
                f.delete()
            }
        } catch (_: Exception) {
            try { f.delete() } catch (_: Exception) { }
        }
    }

    private fun dropLocalVideo() {
        localVideoReady.value = false
        try { videoKeepDir().deleteRecursively() } catch (_: Exception) { }
    }

    /** Joins the kept and not yet sent video pieces into one playable file. */
    fun localVideoFile(): File? {
        if (!localVideoReady.value) return null
        // Kept pieces were uploaded and spooled ones not yet. Both use the s%06d.part names from
        // pieceFile, so sorting by name puts the whole run back in cut order.
        val kept = videoKeepDir().listFiles { f -> f.name.endsWith(".part") }?.toList() ?: emptyList()
        val spooled = File(context.filesDir, "spool").listFiles { f -> f.name.endsWith(".part") }?.toList() ?: emptyList()
        val pieces = (kept + spooled).sortedBy { it.name }
        if (pieces.isEmpty()) return null
        return try {
            // The pieces are joined byte by byte into one .ts file from PlayTemp; any failure
            // returns null.
            val out = PlayTemp.file(context, "localvideo", "ts")
            FileOutputStream(out).use { stream ->
                for (piece in pieces) FileInputStream(piece).use { it.copyTo(stream) }
            }
            out
        } catch (_: Exception) {
            null
        }
    }

    /** Joins the pieces of the device meeting being finished into one playable file. */
    fun localAudioFile(): File? {
        // Works only while finish has set localSession, which it does while ending a device
        // meeting that still has pieces.
        val session = localSession.value ?: return null
        val pieces = File(context.filesDir, "devspool/$session").listFiles { f -> f.name.endsWith(".part") }
            ?.sortedBy { it.name } ?: emptyList()
        if (pieces.isEmpty()) return null
        return try {
            val out = PlayTemp.file(context, session, "aac")
            FileOutputStream(out).use { stream ->
                for (piece in pieces) FileInputStream(piece).use { it.copyTo(stream) }
            }
            out
        } catch (_: Exception) {
            null
        }
    }

    /** Deletes the recording here and on the server. */
    private suspend fun discardSilent(r: Run, manual: Boolean = false) {
        _state.value = RecState.Finishing(if (manual) "Deleting the recording..." else "No speech was heard. Discarding...")
        // Gives queued pieces and text up to five seconds before the local copies are deleted.
        drain(5000L) { r.pendingSlices.get() == 0 && r.pendingSegments.get() == 0 }
        val session = r.session
        File(context.filesDir, "devspool/$session").deleteRecursively()
        clearSpool()
        var tries = 0
        // At most four posts: it stops on success, on a 4xx reply, or after the fourth try.
        while (true) {
            val reply = api.post("/finish", JSONObject().put("session", session).put("text", "").put("discard", true))
            if (reply.ok || reply.status in 400..499 || tries >= 3) break
            tries++
            waitForNetwork(5000L)
        }
        // The same shutdown as fail, but the state ends as Idle for a manual delete and
        // NothingHeard otherwise.
        r.slices.close()
        r.segments.close()
        r.liveText?.close()
        unwatchNetwork(r)
        run = null
        dropLocalVideo()
        _state.value = if (manual) RecState.Idle else RecState.NothingHeard
    }

    suspend fun discardRecording() {
        val r = run ?: return
        // finishing is set first, so the pinger and cutOverIfDue stop acting on this run.
        r.finishing = true
        // The capture ends first, so that its last piece is sent before the meeting is gone.
        withContext(Dispatchers.IO) { r.stopping = true; r.thread?.join() }
        discardSilent(r, true)
    }

    /** Stops recording, sends what is left and ends the meeting on the server. */
    suspend fun finish() {
        val r = run ?: return
        // The flags are reset after the finishing check, so a repeated Finish press leaves those
        // of the finish that is running.
        if (r.finishing) return
        noSpeechHeard = false
        rejectedHeard = false
        r.finishing = true
        _state.value = RecState.Finishing("Finishing...")
        // Lets the result screen play the video pieces while the meeting is finished.
        if (r.video) localVideoReady.value = true
        finishStep.value = "stopping"
        finishDevice.value = r.dev
        localCombined.value = false
        withContext(Dispatchers.IO) {
            // Joining waits for the capture thread's finally block, so the tail pieces are queued
            // before the pending count is read; the live text is finished too.
            FinishRecording(r, this@MeetingRecorder)()
        }
        // The recording counts as heard after any rollover or live text line, or with 1 s of kept
        // audio when silence is skipped, or 300 ms of counted talk otherwise.
        val heard = r.rollovers != 0 || r.finals.isNotEmpty() ||
            (if (r.skip) r.keptMs >= 1000L else r.talkMs >= 300L)
        if (!heard) {
            discardSilent(r)
            return
        }
        _state.value = RecState.Finishing("Saving the recording...")
        stage("saving")
        // Live text gets up to 60 s; the result feeds liveComplete.
        val textDone = drain(60_000L) { r.pendingSegments.get() == 0 }
        // This wait has no time limit: it ends only when no piece is pending or a fatal error is
        // set.
        while (r.pendingSlices.get() > 0 && r.fatal.isEmpty()) {
            val left = r.pendingSlices.get()
            stage("uploading")
            _state.value = RecState.Finishing(
                if (r.online) "Sending the last pieces ($left left)..."
                else "Waiting for the connection... $left pieces will be sent when you are back online")
            delay(500L)
        }
        // Earlier cut parts must then finish closing.
        while (r.cutJobs.get() > 0 && r.fatal.isEmpty()) {
            _state.value = RecState.Finishing("Finishing the earlier parts...")
            delay(500L)
        }
        val allSent = r.pendingSlices.get() == 0
        // On failure the run is kept: finishing is cleared so Finish can be pressed again, and the
        // last Recording snapshot is shown as stopped with a note.
        if (!allSent || r.fatal.isNotEmpty()) {
            r.finishing = false
            publish(r, 0f, true)
            val recording = state.value as? RecState.Recording
            _state.value = recording?.copy(
                note = r.fatal.ifEmpty { "The recording is not saved yet. Check the connection and press Finish again." },
                stopped = true) ?: _state.value
            return
        }
        // The joined text is used only to decide liveComplete; the /finish body sends an empty
        // text.
        val text = r.finals.joinToString(" ").trim()
        // Example: in skip mode with keptMs 95,000 and no rollover, the length is 95 s; otherwise
        // it is wall time from the current session's start to the end of capture.
        val seconds = if (r.skip && r.rollovers == 0) {
            maxOf(1, ((r.keptMs - r.keptBase) / 1000L).toInt())
        } else {
            (((if (r.endedAt > 0L) r.endedAt else System.currentTimeMillis()) - r.sessionStartedAt) / 1000L).toInt()
        }
        // True only while the first session's live text is still on, ran without a gap, produced
        // text and was fully sent.
        val liveComplete = r.live && r.liveText?.gap != true && text.isNotEmpty() && textDone
        val body = {
            JSONObject().put("session", r.session).put("text", "").put("language", "")
                .put("seconds", seconds).put("live_complete", liveComplete)
        }
        // A device run ends through finishDevice while its folder still has pieces, and through a
        // plain /finish otherwise.
        val pieces: Array<File> = if (r.dev) {
            File(context.filesDir, "devspool/${r.session}").listFiles { f -> f.name.endsWith(".part") } ?: emptyArray()
        } else {
            emptyArray()
        }
        var reply = Api.Reply(200, "")
        if (pieces.isNotEmpty()) localSession.value = r.session
        if (pieces.isNotEmpty()) {
            // Each server step reaches stage. no_speech and refused only set flags, and any other
            // step with a text replaces the Finishing message.
            val done = finishDevice(r.session, seconds, mimeOf(r.video), onStep = { step ->
                stage(step)
                if (step == "no_speech") {
                    noSpeechHeard = true
                } else if (step == "refused") {
                    rejectedHeard = true
                } else {
                    STEP_TEXT[step]?.let { _state.value = RecState.Finishing(it) }
                }
            })
            // A false result is turned into a non-ok reply, so both paths share the failure branch
            // below.
            if (!done) reply = Api.Reply(503, "")
        } else {
            stage("finishing")
            reply = api.post("/finish", body())
            // Posts again after each wait of up to ten seconds until success or a 4xx; a 4xx ends
            // the loop and goes to the failure branch.
            while (!reply.ok && reply.status !in 400..499) {
                _state.value = RecState.Finishing("Waiting for the connection to finish the meeting...")
                waitForNetwork(10_000L)
                reply = api.post("/finish", body())
            }
        }
        // localSession and the kept video are dropped whether or not the finish worked.
        localSession.value = null
        dropLocalVideo()
        if (!reply.ok) {
            r.finishing = false
            publish(r, 0f, true)
            val recording = state.value as? RecState.Recording
            _state.value = recording?.copy(
                note = if (pieces.isNotEmpty())
                    "The meeting is not finished yet. Your recording is kept on this phone. Press Finish again."
                else "Could not finish. Press Finish again.",
                stopped = true) ?: _state.value
            return
        }
        // On success, the same shutdown as fail runs, and then the run is cleared.
        r.slices.close()
        r.segments.close()
        r.liveText?.close()
        unwatchNetwork(r)
        clearSpool()
        run = null
        // A refusal comes first. Finished needs no no_speech step and, in skip mode, some bytes
        // the server accepted or a live text line.
        _state.value = when {
            rejectedHeard -> RecState.Failed("The recording could not be transcribed",
                "The transcription service refused the audio, so the meeting was ended and removed from the server. You can delete it from your meetings. Please record again.")
            !noSpeechHeard && (!r.skip || r.sentBytes.get() != 0L || r.finals.isNotEmpty()) -> RecState.Finished
            else -> RecState.NothingHeard
        }
    }

    /** Waits up to [maxMs] for [done], checking every 200 ms. */
    private suspend fun drain(maxMs: Long, done: () -> Boolean): Boolean {
        // Example: maxMs 5000 allows 25 checks 200 ms apart, plus a last check at the end whose
        // result is returned.
        var waited = 0L
        while (waited < maxMs) {
            if (done()) return true
            delay(200L)
            waited += 200L
        }
        return done()
    }

    companion object {
        const val AUDIO_BYTES_PER_SECOND = 4167L
        /**
         * Compared with the bytes the server has accepted, not with the bytes captured.
         */
        const val MAX_BYTES = 1_790_000_000L
        /**
         * 86,400 seconds are 24 hours.
         */
        const val MAX_SECONDS = 86400
        const val SLICE = 60000
        /**
         * The number of uploader coroutines sharing the slice channel.
         */
        const val UPLOADS = 4
        const val VIDEO_BYTES_PER_SECOND = 62000L

        /** The type a meeting's pieces are sent and processed as. */
        fun mimeOf(video: Boolean) = if (video) "video/mp2t" else "audio/aac"

        /** How many pieces a meeting of [cutoffSeconds] takes, at least 8. */
        fun limitPieces(cutoffSeconds: Long, video: Boolean): Int =
            max(8L, cutoffSeconds * (if (video) VIDEO_BYTES_PER_SECOND else AUDIO_BYTES_PER_SECOND) / SLICE)
                .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * Shared state of one recording, written by the capture thread, the uploader coroutines, the
     * pinger and finish, which is why most fields are volatile or atomic.
     */
    internal class Run(
        @Volatile var session: String,
        @Volatile var live: Boolean,
        val video: Boolean,
        val front: Boolean,
        val startedAt: Long,
        val skip: Boolean,
    ) {
        @Volatile var quiet = false
        @Volatile var online = true
        val sentPieces = AtomicInteger(0)
        @Volatile var lastPingOkAt = System.currentTimeMillis()
        @Volatile var lastCutAt = 0L
        @Volatile var keptMs = 0L
        @Volatile var videoCapture: VideoCapture? = null
        /**
         * Unlimited, so trySend from the capture thread never blocks and succeeds while the
         * channel is open.
         */
        val slices = Channel<Slice>(Channel.UNLIMITED)
        val segments = Channel<Segment>(Channel.UNLIMITED)
        val pendingSlices = AtomicInteger(0)
        val pendingSegments = AtomicInteger(0)
        val sentBytes = AtomicLong(0L)
        @Volatile var dev = false
        @Volatile var pubKey = ""
        /**
         * Meeting keys by session, covering the current, closing and rolled-over sessions; the
         * uploaders look one up for each piece.
         */
        val keys = ConcurrentHashMap<String, SecretKeySpec>()
        /**
         * Per-session piece lists, which pieceFile uses to number device pieces.
         */
        val devPieces = ConcurrentHashMap<String, CopyOnWriteArrayList<File>>()
        /**
         * The run-wide piece number that is seq 0 of the current session.
         */
        @Volatile var seqBase = 0
        /** Pieces cut but not yet confirmed by the server. */
        val pendingN = ConcurrentSkipListSet<Int>()
        /**
         * Changed only under the pending lock, in cutSlices and performCut.
         */
        var cutCount = 0
        /**
         * Makes concurrent uploaders roll over one at a time.
         */
        val rolloverLock = Mutex()
        @Volatile var sessionStartedAt = 0L
        @Volatile var rollovers = 0
        /**
         * Set by start from limitPieces; cutOverIfDue compares the current session's piece count
         * with it.
         */
        @Volatile var limitPieces = Int.MAX_VALUE
        /**
         * Talk seconds per part before a cut.
         */
        @Volatile var cutSeconds = 3600L
        @Volatile var talkMs = 0L
        /**
         * talkMs at the last cut, subtracted to count the current part's talk.
         */
        @Volatile var talkBase = 0L
        @Volatile var talkHangMs = 0L
        @Volatile var nextSession: String? = null
        /**
         * True while a /start for the next session is in flight.
         */
        val nextStarting = AtomicBoolean(false)
        /**
         * The number of performCut jobs still closing a part; finish waits until it reaches zero.
         */
        val cutJobs = AtomicInteger(0)
        val closingSessions: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
        @Volatile var cuts = 0
        @Volatile var keptBase = 0L
        /**
         * Set by cutOverIfDue when a video cut is due, and cleared by captureVideo after the cut.
         */
        @Volatile var videoRotate = false
        @Volatile var videoRotateStopped = false
        @Volatile var prepend: ByteArray? = null
        @Volatile var videoInit: ByteArray? = null
        val reconnecting = AtomicBoolean(false)
        var netCallback: ConnectivityManager.NetworkCallback? = null
        /**
         * The seq given to the next live text line.
         */
        var nextSeg = 0
        /**
         * Empty while the run is healthy; any text makes fail end the run and is shown to the
         * user.
         */
        @Volatile var fatal = ""
        val finals = CopyOnWriteArrayList<String>()
        @Volatile var partial = ""
        @Volatile var liveText: LiveText? = null
        @Volatile var stopping = false
        @Volatile var finishing = false
        @Volatile var captureEnded = false
        @Volatile var videoStopped = false
        @Volatile var endedAt = 0L
        var thread: Thread? = null
        /**
         * Bytes not yet cut into pieces; its lock also guards every cut.
         */
        val pending = ByteArrayOutputStream()
        /**
         * Counter for plain spool file names; a new Run starts it again at zero.
         */
        var spoolCount = 0
    }

    /**
     * A live text line and its order number for /segment.
     */
    internal class Segment(val seq: Int, val text: String)

    /**
     * n is the run-wide cut number and base the seqBase when it was cut, so the uploader sends seq
     * n − base until a rollover moves it.
     */
    internal class Slice(val file: File, val n: Int, val session: String, val base: Int)
}
