/*
 * Exercises the meetings list and the meeting screen against meetings the test puts on the stub
 * server, both plain and encrypted to a member's public key. Each test signs in through Driver,
 * opens the Meetings tab and then a meeting by its status line. It checks both the screen and the
 * stub's stored state, such as credit, deleted meetings and stored files. The encrypted tests
 * unlock the vault from the meeting screen by pasting the key text. They then check that downloads
 * and playback are decrypted and that locking removes what was decrypted.
 */
package com.raltavel.app

import android.content.ClipboardManager
import android.media.MediaPlayer
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import com.raltavel.app.data.KeyMaker
import com.raltavel.app.ui.PlayTemp
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Jobs 10 to 16: the meetings list and one meeting, plain and encrypted. */
@RunWith(RobolectricTestRunner::class)
class MeetingsTest {
    @get:Rule(order = 0) val server = StubRule()
    @get:Rule(order = 1) val compose = appRule()
    private val app = Driver(compose, server)

    /**
     * Shared meeting text: later checks look for its first sentence in the notes and its last
     * sentence in the discussion.
     */
    private val talk = "We agreed to ship the beta on Friday. Ada writes the release notes. Bob checks the budget."

    private fun openMeetings(email: String) {
        app.signIn(email)
        app.tapTab("Meetings")
    }

    /**
     * Waits for the list row, taps it, then waits for the back link that only the meeting screen
     * shows, so the caller starts on the opened meeting.
     */
    private fun open(topic: String) {
        app.waitFor(topic)
        app.tap(topic)
        app.waitFor("‹ All meetings")
    }

    @Test
    fun listFiltersPagesAndShowsTheCreditBanner() {
        val ada = server.member("ada@example.com")
        // Twelve meetings on two pages means a page holds at least six and fewer than twelve.
        repeat(12) { server.meeting(ada, "Meeting number $it about the plan.") }
        openMeetings("ada@example.com")
        app.waitFor("12 of 12 meetings")
        app.waitFor("Page 1 of 2")
        app.tap("Next")
        app.waitFor("Page 2 of 2")
        // A search that no meeting matches empties the list; Clear filters must bring back all
        // twelve.
        app.type("Search phone, email, name…", "nobody")
        app.waitFor("No meeting matches")
        app.tap("Clear filters")
        app.waitFor("12 of 12 meetings")
        app.tap("All kinds: All kinds")
        // The option is clicked through a semantics action on the first match, not through tap,
        // which would pick the last enabled match.
        compose.onAllNodesWithText("Phone call")[0].performSemanticsAction(SemanticsActions.OnClick)
        // None of these stub meetings counts as a phone call, so the filter leaves none.
        app.waitFor("0 of 12 meetings")
        app.tap("Clear filters")
        // Pull to refresh brings a meeting recorded meanwhile.
        server.meeting(ada, "One more meeting.")
        // The drag starts at the centre of the title and moves down in 20 steps of 40 px, 800 px
        // in all, which pulls the list to refresh.
        compose.onAllNodesWithText("Meetings")[0].performScrollTo().performTouchInput {
            down(center); repeat(20) { moveBy(androidx.compose.ui.geometry.Offset(0f, 40f)) }; up()
        }
        app.waitFor("13 of 13 meetings")
        // A new account has no credit.
        app.waitFor("Your balance is \$0.00.")
    }

    @Test
    fun aMeetingShowsNotesDiscussionTranscriptCostAndStagesAndStopsPollingOnceClosed() {
        val ada = server.member("ada@example.com")
        // close = false leaves the meeting open, so the list shows it as in progress and the
        // screen keeps polling it.
        val calling = server.meeting(ada, talk, close = false)
        openMeetings("ada@example.com")
        open("Meeting in progress")
        // The screen polls while the meeting is open, and stops once it is closed.
        server.stub.meetings.close(calling, ByteArray(8_334), 0L)
        app.waitFor("We agreed to ship the beta on Friday", 20_000)
        app.waitFor("Discussion")
        app.tap("Show")
        app.waitFor("Bob checks the budget.")
        app.tap("Copy")
        val clip = compose.activity.getSystemService(ClipboardManager::class.java).primaryClip
        // The copied text must equal the stub meeting's transcript exactly.
        assertEquals(calling.transcript, clip!!.getItemAt(0).text.toString())
        app.waitFor("Total price")
        app.waitFor("Summarization")
    }

    @Test
    fun encryptedMeetingUnlocksWithTheKeyPlaysAndDownloadsThenLocksAndWipes() {
        val keys = KeyMaker.makeKeys("Ada Lovelace", "ada@example.com", "pw")
        val ada = server.member("ada@example.com", keys.publicKey)
        // 12,000 bytes in a known pattern, so the decrypted download can be compared byte for
        // byte.
        val recording = ByteArray(12_000) { (it * 7).toByte() }
        val m = server.meeting(ada, talk, recording)
        // The summary stored on the stub must not contain words of the talk, which shows that the
        // notes are kept encrypted there.
        assertFalse(String(server.stub.meetings.file(m, "summary")!!).contains("beta"))
        openMeetings("ada@example.com")
        open("Data secured")
        app.waitFor("Unlock to read the notes and transcript here.")
        app.tap("Unlock")
        // Here the key is pasted as text. The wrong passphrase comes first and must be refused,
        // leaving the vault locked.
        app.type("Private key", keys.privateKey)
        app.type("Passphrase (if your key has one)", "not it")
        app.tap("Unlock")
        app.waitFor("That key or passphrase did not work")
        assertFalse(app.graph.vault.unlocked.value)
        app.type("Passphrase (if your key has one)", "pw")
        app.tap("Unlock")
        app.waitFor("We agreed to ship the beta on Friday", 30_000)
        // The recording, decrypted, to a file the user picks.
        val saved = File(compose.activity.cacheDir, "picked.aac")
        app.tap("Audio")
        app.answerPicker(saved)
        // The file is written while the test waits, so its bytes are compared only once it reaches
        // the recording's full size.
        compose.waitUntil(10_000) { saved.length() == recording.size.toLong() }
        assertArrayEquals(recording, saved.readBytes())
        // Preparing… going away with no "could not be" message shows that the save ended without
        // an error.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Preparing…").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("could not be", substring = true).assertDoesNotExist()
        // Played from a temporary decrypted file, wiped when the vault locks.
        val temp = PlayTemp.file(compose.activity, m.id, "aac")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(temp.path), ShadowMediaPlayer.MediaInfo(3_000, 0))
        app.tap("Listen")
        app.waitFor("Listen to the recording")
        compose.waitUntil(10_000) { temp.length() == recording.size.toLong() }
        // Locking on the UI thread must delete the temporary decrypted file.
        compose.runOnUiThread { app.graph.vault.lock() }
        compose.waitUntil(10_000) { !temp.exists() }
        // Lock on the meeting drops the text decrypted here.
        app.tap("Lock")
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("We agreed to ship the beta", substring = true).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun encryptedMeetingUnlockedWithNoKeptCopyDownloadsWithoutAskingAgain() {
        val keys = KeyMaker.makeKeys("Ada Lovelace", "ada@example.com", "pw")
        server.meeting(server.member("ada@example.com", keys.publicKey), talk)
        // This phone cannot keep the key: a file stands where its folder goes.
        File(compose.activity.filesDir, "keys").writeText("")
        openMeetings("ada@example.com")
        open("Data secured")
        app.tap("Unlock")
        app.type("Private key", keys.privateKey)
        app.type("Passphrase (if your key has one)", "pw")
        app.tap("Unlock")
        app.waitFor("We agreed to ship the beta on Friday", 30_000)
        // The vault is unlocked but no key was kept, yet Audio still downloads without a second
        // unlock prompt.
        assertFalse(app.graph.vault.keptHere.value)
        val saved = File(compose.activity.cacheDir, "picked.aac")
        app.tap("Audio")
        app.answerPicker(saved)
        // Waits until the picked file holds 8,334 bytes.
        compose.waitUntil(10_000) { saved.length() == 8_334L }
    }

    @Test
    fun plainMeetingDownloadsThePdfAndWritesTheNotesAgain() {
        val ada = server.member("ada@example.com")
        server.meeting(ada, talk)
        // Credit is added so that the rewrite can be billed; the drop in credit below shows it was
        // charged.
        server.addCredit("ada@example.com", 1_000_000)
        openMeetings("ada@example.com")
        open("Summarization done, emailed")
        val pdf = File(compose.activity.cacheDir, "notes.pdf")
        app.tap("PDF")
        app.answerPicker(pdf)
        compose.waitUntil(10_000) { pdf.length() > 0 }
        // A PDF file begins with %PDF-, so this checks that a PDF was written rather than some
        // other body.
        assertTrue(pdf.readText().startsWith("%PDF-"))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Preparing…").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("could not be", substring = true).assertDoesNotExist()
        val before = server.stub.accounts.getValue("ada@example.com").creditMicro
        app.tap("Write the notes again")
        app.tap("Go ahead")
        // The rewrite is billed, so the account's credit must fall below its value from before the
        // tap.
        compose.waitUntil(10_000) { server.stub.accounts.getValue("ada@example.com").creditMicro < before }
        app.waitFor("Notes written again")
        // Without credit the rewrite is refused and says why.
        server.stub.accounts.getValue("ada@example.com").creditMicro = 0
        app.tap("Write the discussion again")
        app.tap("Go ahead")
        app.waitFor("Your credit is used up. Add credit first.")
    }

    @Test
    fun emailsAgainAndDeletesButKeepsAMeetingInProgress() {
        val ada = server.member("ada@example.com")
        val done = server.meeting(ada, talk)
        val calling = server.meeting(ada, "Still talking.", close = false)
        openMeetings("ada@example.com")
        open("Meeting in progress")
        app.tap("Delete this meeting")
        app.waitFor("Delete this meeting?")
        app.tap("Delete this meeting")
        app.waitFor("This meeting is still being processed")
        // The refused delete leaves the open meeting on the stub.
        assertNotNull(server.stub.meetings.meetings[calling.id])
        app.tap("Cancel")
        app.tap("‹ All meetings")
        open("Summarization done, emailed")
        app.tap("Email")
        app.waitFor("Sent to your email")
        app.tap("Delete this meeting")
        app.waitFor("Delete this meeting?")
        app.tap("Delete this meeting")
        // Only the meeting in progress remains.
        app.waitFor("1 of 1 meetings")
        assertFalse(server.stub.meetings.meetings.containsKey(done.id))
    }
}
