/*
 * Runs the spoken quiz from a meeting screen against the stub server, with RecordingDevices
 * supplying what the microphone hears, and checks QuizState's scoring and restart rules directly.
 * openQuiz puts a meeting with the given text on the stub for an account that must already exist,
 * signs in and opens the quiz from that meeting. The UI tests answer each question by playing a
 * phrase and then silence. They check the pass message, the billing entry and the refusals for a
 * short reading, missing credit and an unreachable voice endpoint.
 */
package com.raltavel.app

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import com.raltavel.app.quiz.QuizState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 17: the spoken quiz, and QuizState's rules as the voice session uses them. */
@RunWith(RobolectricTestRunner::class)
class QuizTest {
    @get:Rule(order = 0) val server = StubRule()
    @get:Rule(order = 1) val compose = appRule()
    private val app = Driver(compose, server)

    /**
     * Twelve sentences give a reading long enough to quiz on, unlike the short text in the refusal
     * test.
     */
    private val reading = (1..12).joinToString(" ") {
        "In part $it of the story the little fox crossed the river and found $it shiny stones near the old mill."
    }

    private fun openQuiz(text: String) {
        // RECORD_AUDIO is granted on the shadow application because the answers are spoken.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // getValue throws when the account is missing, so callers must create the member first.
        server.meeting(server.stub.accounts.getValue("ada@example.com"), text)
        app.signIn("ada@example.com")
        app.tapTab("Meetings")
        app.tap("Summarization done, emailed")
        app.tap("Test yourself")
    }

    @Test
    fun aSpokenQuizIsScoredPassedAndBilled() {
        server.member("ada@example.com")
        server.addCredit("ada@example.com", 1_000_000)
        RecordingDevices.install()
        openQuiz(reading)
        app.tap("Start the quiz")
        for (q in 1..10) {
            app.waitFor("Question $q:", 30_000)
            // Each answer is the phrase followed by silence; the loop moves on only once q
            // questions are shown as answered.
            RecordingDevices.speak(RecordingDevices.phrase + RecordingDevices.silence(1))
            app.waitFor("$q of 10 questions answered", 30_000)
        }
        app.waitFor("Attempt 1: 100%  ·  passed", 30_000)
        app.waitFor("You passed!")
        app.waitFor("This quiz was billed", 30_000)
        // The quiz charge is the ledger entry whose ref starts with quiz:, stored as a negative
        // amount, so its negation must exceed 5,000.
        val entry = server.stub.accounts.getValue("ada@example.com").ledger.first { it.getString("ref").startsWith("quiz:") }
        assertTrue(-entry.getLong("amountMicro") > 5_000)
    }

    @Test
    fun aShortReadingAndNoCreditAreRefusedWithTheirMessages() {
        server.member("ada@example.com")
        openQuiz("Too short to quiz on. Only a few words here.")
        app.waitFor("This reading is too short to ask questions about")
        app.tap("Done")
        app.tap("‹ All meetings")
        server.meeting(server.stub.accounts.getValue("ada@example.com"), reading)
        app.tap("Refresh")
        app.waitFor("2 of 2 meetings")
        // Two meetings now show the same status, so the first match is clicked directly.
        compose.onAllNodes(androidx.compose.ui.test.hasText("Summarization done, emailed"))[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        app.tap("Test yourself")
        app.tap("Start the quiz")
        app.waitFor("Your credit is used up. Add credit first.")
        // The teacher cannot be reached; trying again without credit says why.
        server.addCredit("ada@example.com", 1_000_000)
        // Points the voice endpoint at a path the stub does not serve, so starting the quiz loses
        // the connection.
        System.setProperty("inote.voice", server.stub.base + "/nowhere")
        app.tap("Start the quiz")
        app.waitFor("The connection to the teacher was lost")
        // With credit back at zero, Try again must stop at the credit check and show that message
        // rather than the connection error.
        server.stub.accounts.getValue("ada@example.com").creditMicro = 0
        app.tap("Try again")
        app.waitFor("Your credit is used up. Add credit first.")
    }

    @Test
    fun quizStateRefusesBadToolCallsAndScoresTheBar() {
        val quiz = QuizState()
        // A bad verdict and a question number outside 1 to 10 each get back a message instead of
        // being recorded, so the 9 answers below leave the quiz one short.
        assertTrue(quiz.recordAnswer(1, "maybe", "Q1").startsWith("Invalid verdict"))
        assertTrue(quiz.recordAnswer(11, "correct", "Q11").startsWith("Invalid question number"))
        for (q in 1..9) quiz.recordAnswer(q, "correct", "Q$q")
        assertTrue(quiz.finishQuiz().startsWith("Only 9 of 10"))
        // 7 correct, 2 partly, 1 wrong: 8 of 10, 80%, passes.
        quiz.recordAnswer(8, "partly", "Q8"); quiz.recordAnswer(9, "partly", "Q9"); quiz.recordAnswer(10, "wrong", "Q10")
        // The answers for questions 8 and 9 replace the earlier correct ones, so there are still
        // 10 answers in all.
        assertTrue(quiz.finishQuiz().contains("80%, PASSED"))
        assertTrue(quiz.passed)
        // 75% fails; a restart avoids the earlier questions.
        val second = QuizState()
        for (q in 1..10) second.recordAnswer(q, if (q <= 6) "correct" else if (q <= 9) "partly" else "wrong", "Old question $q")
        // 6 correct plus 3 partly at half each gives 7.5 of 10, that is 75%, so the pass mark lies
        // above 75% and at most at 80%.
        assertTrue(second.finishQuiz().contains("75%, NOT PASSED"))
        assertFalse(second.passed)
        val restart = second.restartQuiz()
        assertEquals(2, second.attempt)
        // The restart text lists the earlier questions separated by semicolons; checking for "Old
        // question 1;" keeps it from matching inside "Old question 10".
        assertTrue(restart.contains("Old question 1;") && restart.contains("Old question 10"))
        // The first QuizState's history holds only its one finished attempt, at 80%.
        assertEquals(listOf(80), quiz.history.map { it.percent })
    }
}
