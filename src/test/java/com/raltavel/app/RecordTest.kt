/*
 * Drives the Record tab through the real recorder with RecordingDevices supplying the audio, and
 * checks what the stub server assembled: pieces, their order, state, the ADTS stream, encryption
 * and transcripts. Most tests create a member with credit, sign in, pick options by tapping their
 * labels and call record. record installs the audio, starts recording, waits until the audio has
 * played past its end and presses Finish. framesOf walks the saved recording's ADTS headers to
 * prove the stream is whole and to count its frames. The tests take each frame as 1,024 samples
 * when comparing with the phrase's length. One test builds a new MeetingRecorder directly to
 * finish a meeting left on the phone.
 */
package com.raltavel.app

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.raltavel.app.data.KeyMaker
import com.raltavel.app.record.MeetingRecorder
import com.raltavel.app.record.SileroVad
import com.raltavel.stub.StubMeeting
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 5 to 9: the Record tab, and the rules recording rests on. */
@RunWith(RobolectricTestRunner::class)
class RecordTest {
    @get:Rule(order = 0) val server = StubRule()
    @get:Rule(order = 1) val compose = appRule()
    private val app = Driver(compose, server)
    private val phrase = RecordingDevices.phrase

    /**
     * Runs after the rules have started the activity, so the shadow application grants microphone
     * and notification permission before any test taps Start recording.
     */
    @Before fun grant() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * This member gets 5,000,000 credit on the stub; the tests that need a credit refusal call
     * server.member directly instead.
     */
    private fun member(publicKey: String = "") = server.member("ada@example.com", publicKey).also { server.addCredit(it.email, 5_000_000) }

    private fun option(label: String) = app.tap(label)

    /** Records [audio] (the microphone goes silent after it), then presses Finish. */
    private fun record(vararg audio: ShortArray, finish: String = "Finish") {
        RecordingDevices.install(*audio)
        app.tap("Start recording")
        app.waitFor("Recording ")
        // Waits until the devices report 16,000 more than the audio's total length as played, so
        // the recorder has read past the last sample before Finish is pressed.
        compose.waitUntil(60_000) { RecordingDevices.played(audio.sumOf { it.size } + 16_000) }
        app.tap(finish)
    }

    private fun meetings(): List<StubMeeting> = server.stub.meetings.meetings.values.toList()

    /** The recording is whole when its ADTS frames chain from the first byte to the last. */
    private fun framesOf(audio: ByteArray): Int {
        // at is the start of the current frame. Its first byte must be 0xFF, and the 13-bit frame
        // length is made of the low 2 bits of byte 3, all of byte 4 and the top 3 bits of byte 5.
        // For example, 0x00, 0x2E and 0x60 give (0 shl 11) or (46 shl 3) or 3 = 371 bytes. The
        // final check that at equals the size rules out a partial frame at the end.
        var at = 0; var frames = 0
        while (at < audio.size) {
            assertEquals(0xFF, audio[at].toInt() and 0xFF)
            at += ((audio[at + 3].toInt() and 3) shl 11) or ((audio[at + 4].toInt() and 0xFF) shl 3) or ((audio[at + 5].toInt() and 0xFF) shr 5)
            frames++
        }
        assertEquals(audio.size, at)
        return frames
    }

    @Test
    fun recordsFromTheMicrophoneInPiecesJoinedInOrderOnTheServer() {
        member()
        app.signIn("ada@example.com")
        record(phrase, RecordingDevices.silence(2))
        app.waitFor("Meeting saved", 60_000)
        val m = meetings().single()
        assertEquals("CLOSED", m.state)
        // The pieces are numbered from 0 upward with no gaps, in the map's own order.
        assertEquals((0 until m.pieces.size).toList(), m.pieces.keys.toList())
        assertTrue(m.pieces.size >= 2)
        // Every piece but the last is exactly SLICE bytes; only the last may be shorter.
        m.pieces.values.toList().dropLast(1).forEach { assertEquals(MeetingRecorder.SLICE, it.size) }
        // The server's recording is the pieces joined in order.
        assertArrayEquals(m.pieces.values.fold(ByteArray(0)) { a, b -> a + b }, m.recording)
        // At 1,024 samples per AAC frame, the frames must cover at least the phrase's samples.
        assertTrue(framesOf(m.recording) * 1024 >= phrase.size)
        app.tap("OK")
        app.waitFor("Record a meeting")
    }

    @Test
    fun creditRefusalDiscardAndTheStopNote() {
        server.member("ada@example.com")
        app.signIn("ada@example.com")
        RecordingDevices.install(phrase)
        app.tap("Start recording")
        // Without credit, Start recording is refused with this message.
        app.waitFor("Your credit is used up")
        app.tap("OK")
        server.addCredit("ada@example.com", 5_000_000)
        app.tap("Start recording")
        app.waitFor("Recording ")
        app.tap("Discard")
        app.waitFor("Record a meeting", 30_000)
        // Discard leaves no meeting on the stub.
        assertTrue(meetings().isEmpty())
        // The server asks to stop when the credit runs out: the meeting is saved and says why.
        app.tap("Start recording")
        app.waitFor("Recording ")
        compose.waitUntil(20_000) { RecordingDevices.played(phrase.size) }
        // Setting the credit to zero while recording makes the server ask the recorder to stop.
        server.stub.accounts.getValue("ada@example.com").creditMicro = 0
        app.waitFor("Your credit is nearly used up", 30_000)
        app.waitFor("Meeting saved", 60_000)
        assertEquals("CLOSED", meetings().single().state)
    }

    @Test
    fun liveTranscriptShowsTextAndSendsItsSegments() {
        member()
        app.signIn("ada@example.com")
        option("Live transcript")
        RecordingDevices.install(phrase, RecordingDevices.silence(2))
        app.tap("Start recording")
        // A live transcript passage appears while the recording is still running.
        app.waitFor("Passage 1:", 60_000)
        compose.waitUntil(60_000) { RecordingDevices.played(phrase.size + 32_000) }
        app.tap("Finish")
        app.waitFor("Meeting saved", 60_000)
        val m = meetings().single()
        assertTrue(m.live)
        assertTrue(m.transcript, m.transcript.startsWith("Passage 1:"))
    }

    @Test
    fun encryptedOnThePhoneKeepsPiecesWhenProcessingFailsAndFinishesAfterARestart() {
        val keys = KeyMaker.makeKeys("Ada Lovelace", "ada@example.com", "")
        member(keys.publicKey)
        app.signIn("ada@example.com")
        // Saving the public key locally makes this recording encrypted on the phone.
        app.graph.prefs.savePublicKey("ada@example.com", keys.publicKey)
        // With processing refused, the recording stays spooled on the phone as .part files under
        // devspool.
        server.stub.refuseProcessing = true
        record(phrase, RecordingDevices.silence(1))
        app.waitFor("Your recording is kept on this phone", 60_000)
        val m = meetings().single()
        assertTrue(m.encrypted)
        val spool = File(compose.activity.filesDir, "devspool/${m.id}")
        assertTrue(spool.listFiles()!!.any { it.name.endsWith(".part") })
        // What reached /slice is sealed to this meeting's key, not the audio itself.
        assertFalse(m.pieces.getValue(0).copyOf(64).contentEquals(File(spool, "000000.part").readBytes().copyOf(64)))
        // After a restart, a new recorder finishes the meeting left on the phone.
        server.stub.refuseProcessing = false
        // resumePending suspends, so runBlocking waits for it to finish before the stub's meeting
        // is checked.
        runBlocking { MeetingRecorder(app.graph.api, compose.activity.application).resumePending() }
        assertEquals("CLOSED", m.state)
        // Afterwards the meeting is closed, marked as deleted locally, its spool folder is gone
        // and its recording is a whole ADTS stream.
        assertTrue(m.localDeleted)
        assertFalse(spool.exists())
        assertTrue(framesOf(m.recording) * 1024 >= phrase.size)
    }

    @Test
    fun skipSilenceKeepsSpeechOnlyAndSilenceAloneIsNothingHeard() {
        member()
        app.signIn("ada@example.com")
        // SileroVad.create must return a detector here for Skip silence to be tested.
        assertNotNull(SileroVad.create(compose.activity))
        option("Skip silence")
        record(phrase, RecordingDevices.silence(15), phrase, RecordingDevices.silence(3))
        app.waitFor("Meeting saved", 90_000)
        val m = meetings().single()
        // Both passages are kept (each with 2 s after it), the long silence between them is not.
        assertTrue("${m.seconds} s", m.seconds in 15L..24L)
        app.tap("OK")
        // Silence alone with the same option holds no speech, and the app says that nothing was
        // heard.
        record(RecordingDevices.silence(3))
        app.waitFor("Nothing was heard", 30_000)
    }

    @Test
    fun aDroppedSessionRollsOverToANewMeeting() {
        member()
        app.signIn("ada@example.com")
        RecordingDevices.install(phrase, RecordingDevices.silence(2))
        app.tap("Start recording")
        app.waitFor("Recording ")
        // Waits for the first piece to reach the server, then removes that meeting from the stub
        // so the recorder's next call finds its session gone.
        compose.waitUntil(30_000) { meetings().singleOrNull()?.pieces?.isNotEmpty() == true }
        val first = meetings().single()
        server.stub.meetings.meetings.remove(first.id)
        compose.waitUntil(60_000) { RecordingDevices.played(phrase.size + 32_000) }
        app.tap("Finish")
        app.waitFor("Meeting saved", 60_000)
        val second = meetings().single()
        // The rest of the recording goes into a new meeting with a new id, which is closed once
        // Finish is pressed.
        assertNotEquals(first.id, second.id)
        assertEquals("CLOSED", second.state)
    }

    @Test
    fun videoWithoutACameraSaysSo() {
        member()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        app.signIn("ada@example.com")
        option("Record video")
        app.tap("Start recording")
        // Robolectric's phone has no camera.
        app.waitFor("The camera could not be opened", 30_000)
    }

    @Test
    fun noteTakerJoinsAValidLinkAndCancels() {
        server.member("ada@example.com")
        app.signIn("ada@example.com")
        app.tap("Join a meeting")
        app.waitFor("Send the note taker")
        // A link that does not fit the chosen platform is refused with a message.
        app.type("Meeting link", "https://example.com/not-a-meeting")
        app.tap("Send the note taker")
        app.waitFor("That is not a")
        // The platform picker is opened and switched before the valid link is sent.
        app.tap("Platform: Teams")
        app.tap("Meet")
        app.type("Meeting link", "https://meet.google.com/abc-defg-hij")
        app.tap("Send the note taker")
        app.waitFor("QUEUED")
        app.tap("Cancel")
        app.waitFor("CANCELLED")
        // The stub holds exactly one job for the account, with the chosen platform and in the
        // cancelled state.
        val job = server.stub.accounts.getValue("ada@example.com").jobs.single()
        assertEquals("meet", job.getString("platform"))
        assertEquals("CANCELLED", job.getString("state"))
    }
}
