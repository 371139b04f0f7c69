/*
 * Drives the app through sign-in and its main screens against a stub web API started fresh for
 * each test. Each test registers an account on the stub, requests a code, reads that code back
 * from the stub's record of sent codes, and enters it. Between taps, the tests change stub
 * accounts and sessions directly, for example a role or the session list, and the app meets those
 * changes at its next request. Network loss is simulated through Robolectric's ConnectivityManager
 * shadow.
 */
package com.raltavel.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.net.ConnectivityManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

/** Jobs 1 and 2: the app starts at sign-in, and signs in by an emailed code. */
@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    /**
     * Order 0 wraps the compose rule, so the stub is listening and the inote.api and inote.voice
     * properties are set before the activity is launched.
     */
    @get:Rule(order = 0) val server = StubRule()
    @get:Rule(order = 1) val compose = appRule()

    /**
     * This is a getter rather than a stored value because the activity exists only once the rules
     * have run, which is after this class is constructed.
     */
    private val graph get() = (compose.activity.application as InoteApplication).graph
    private val app = Driver(compose, server)

    private fun waitFor(text: String) = app.waitFor(text)

    private fun requestCode(email: String) {
        compose.onNode(hasText("Email") and hasSetTextAction()).performTextReplacement(email)
        app.tap("Email me a code")
    }

    private fun enterCode(code: String) {
        compose.onNode(hasText("6-digit code") and hasSetTextAction()).performTextInput(code)
        app.tap("Sign in")
    }

    @Test
    fun opensAtSignInThenShowsTheShellAfterACode() {
        server.member("ada@example.com")
        compose.onNodeWithText("Email me a code").assertIsDisplayed()
        requestCode("ada@example.com")
        waitFor("6-digit code")
        // getValue throws if the stub recorded no code for this address, so a missing email fails
        // here rather than at a later wait.
        enterCode(server.stub.sentCodes.getValue("ada@example.com"))
        waitFor("Meetings")
        for (tab in listOf("Record", "Meetings", "Credit", "Account")) compose.onAllNodesWithText(tab)[0].assertIsDisplayed()
        compose.onNodeWithText("Ada Lovelace (ada@example.com)", substring = true).assertIsDisplayed()
        assertTrue(graph.signedIn.value)
        // A tab switch fades the Record screen out while Meetings fades in.
        compose.mainClock.autoAdvance = false
        app.tapTab("Meetings")
        compose.waitForIdle()
        // With auto-advance off, the clock moves only these three frames, so the check below sees
        // the screens part way through the fade.
        repeat(3) { compose.mainClock.advanceTimeByFrame() }
        assertEquals(1, compose.onAllNodesWithText("Join a meeting").fetchSemanticsNodes().size)
        compose.mainClock.autoAdvance = true
        compose.waitUntil { compose.onAllNodesWithText("Join a meeting").fetchSemanticsNodes().isEmpty() }
        // The offline banner follows the default network.
        assertTrue(compose.onAllNodesWithText("You are offline", substring = true).fetchSemanticsNodes().isEmpty())
        val cm = compose.activity.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        shadowOf(cm).setActiveNetworkInfo(null)
        // Each callback registered with the shadow is told of the loss directly, on the UI thread.
        compose.runOnUiThread { shadowOf(cm).networkCallbacks.forEach { it.onLost(network) } }
        waitFor("You are offline")
    }

    @Test
    fun signOutTheDashboardGateAndALostSession() {
        val ada = server.member("ada@example.com")
        // An owner is sent to the web dashboard by the gate, and may sign out there.
        app.signIn("ada@example.com")
        // The stub reads the role on every /dash call, so the change takes effect at the next tab
        // without signing in again.
        ada.role = "owner"
        app.tapTab("Credit")
        waitFor("Owner accounts use the web dashboard")
        app.tap("Sign out")
        waitFor("Email me a code")
        ada.role = "member"
        app.signIn("ada@example.com")
        app.tapTab("Meetings")
        waitFor("No meetings yet")
        // A session the server no longer knows signs the app out at the next call.
        server.stub.sessions.clear()
        app.tap("Refresh")
        waitFor("Email me a code")
        assertFalse(graph.signedIn.value)
        ada.role = "owner"
        // Signing in as an owner is refused with the same advice.
        requestCode("ada@example.com")
        waitFor("6-digit code")
        enterCode(server.stub.sentCodes.getValue("ada@example.com"))
        waitFor("Owner accounts do not use the app")
    }

    @Test
    fun wrongCodeAndBadAddressAreRefused() {
        server.member("bob@example.com")
        requestCode("not-an-address")
        waitFor("Enter a valid email address.")
        requestCode("bob@example.com")
        waitFor("6-digit code")
        val right = server.stub.sentCodes.getValue("bob@example.com")
        // Picks a code sure to differ from the sent one. One wrong try stays below the stub's
        // limit of five, so the answer is a plain refusal rather than too-many-tries.
        enterCode(if (right == "000000") "111111" else "000000")
        waitFor("Invalid token")
        assertFalse(graph.signedIn.value)
    }
}
