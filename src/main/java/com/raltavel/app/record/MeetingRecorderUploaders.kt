package com.raltavel.app.record

import com.raltavel.app.data.DevCrypto
import java.io.IOException

/** Sends the queued pieces, retrying with backoff until each one is settled. */
internal suspend fun MeetingRecorder.uploadSlices(run: MeetingRecorder.Run) {
    for (sl in run.slices) {
        var spun = 0
        sending@ while (true) {
            if (run.fatal.isNotEmpty()) break@sending
            val bytes = try { sl.file.readBytes() }
                catch (e: IOException) { run.fatal = "A recorded piece could not be read from the phone."; break@sending }
            val key = if (run.dev) run.keys[sl.session] else null
            // A device-encrypted meeting whose key is missing is stopped
            // rather than sent in plaintext.
            if (run.dev && key == null) {
                run.fatal = "The key of this meeting is missing. The recording was stopped."
                break@sending
            }
            // The same per-session sequence, n minus base, is bound into the encryption and sent
            // as seq.
            val payload = if (key != null) DevCrypto.encryptPiece(key, sl.session, sl.n - sl.base, bytes) else bytes
            val r = api.postBytes("/slice?session=${sl.session}&seq=${sl.n - sl.base}", payload)
            when {
                r.ok -> {
                    // Counts the plaintext size, not the encrypted payload.
                    run.sentBytes.addAndGet(bytes.size.toLong())
                    run.sentPieces.incrementAndGet()
                    run.pendingN.remove(sl.n)
                    // Device-encrypted files are kept and marked sent; otherwise audio is deleted
                    // and video kept.
                    if (!run.dev) {
                        if (run.video) keepVideoPiece(sl.file) else sl.file.delete()
                    } else markSent(devDir(sl.session), sl.n - sl.base)
                    break@sending
                }
                (r.status == 409 || r.status == 404) && sl.session != run.session -> {
                    // The piece belongs to an earlier session that the server
                    // no longer holds; it is dropped.
                    run.pendingN.remove(sl.n)
                    if (!run.dev) {
                        if (run.video) keepVideoPiece(sl.file) else sl.file.delete()
                    }
                    break@sending
                }
                r.status == 409 || r.status == 404 -> {
                    // The current session is gone: roll over to a new one,
                    // else back off and retry.
                    if (rolloverOnce(run, sl.session)) spun = 0 else {
                        spun = minOf(spun + 1, 6)
                        // The delay doubles up to a 15 s cap: spun 1 to 4 gives 1000, 2000, 4000
                        // and 8000 ms, then 16000 and 32000 are clipped to 15000.
                        waitForNetwork(minOf(15_000L, 500L shl spun))
                    }
                }
                r.status == 400 -> { run.fatal = "The server did not accept the recording (400)."; break@sending }
                // Any other answer: wait and retry.
                else -> { spun = minOf(spun + 1, 6); waitForNetwork(minOf(15_000L, 500L shl spun)) }
            }
        }
        run.pendingSlices.decrementAndGet()
        // While finishing, a fatal error does not call fail; each remaining piece then leaves at
        // once at the fatal check.
        if (run.fatal.isNotEmpty() && !run.finishing) { fail(run); return }
    }
}
