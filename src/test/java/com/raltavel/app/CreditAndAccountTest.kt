/*
 * Drives the Credit and Account tabs end to end under Robolectric, with a stub server standing in
 * for the backend. Driver wraps the compose rule and the stub to sign in, switch tabs, type, tap
 * and wait for text. opened() collects the intents the app starts, so the tests can check payment,
 * card, dial and mail links without leaving the app. Assertions read the stub's account and
 * meeting records to confirm what each screen saved.
 */
package com.raltavel.app

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 18 to 21 and 23 to 25: the Credit and Account tabs. */
@RunWith(RobolectricTestRunner::class)
class CreditAndAccountTest {
    /**
     * The lower rule order is the outer rule, so the stub server starts before the app rule and
     * stops after it.
     */
    @get:Rule(order = 0) val server = StubRule()
    @get:Rule(order = 1) val compose = appRule()
    private val app = Driver(compose, server)

    /**
     * Waits up to ten seconds for a started activity, then takes it. Taking it consumes the
     * intent, so each call returns the next one.
     */
    private fun opened(): Intent {
        val shadow = shadowOf(compose.activity)
        compose.waitUntil(10_000) { shadow.peekNextStartedActivity() != null }
        return shadow.nextStartedActivity
    }

    @Test
    fun statementOpensItsMeetingAndAPackageOpensThePaymentPageThatNeverPays() {
        val ada = server.member("ada@example.com")
        server.addCredit("ada@example.com", 1_500_000)
        val m = server.meeting(ada, "We agreed to ship the beta on Friday.")
        app.signIn("ada@example.com")
        app.tapTab("Credit")
        app.waitFor("Your credit is low.")
        val before = ada.creditMicro
        // The first clickable node showing "$10" is clicked through its semantics action after
        // scrolling it into view.
        compose.onAllNodes(hasText("\$10") and hasClickAction())[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        val page = opened()
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The payment link is the stub base with "/api" removed and "/pay/" added.
        assertTrue(page.dataString!!.startsWith(server.stub.base.removeSuffix("/api") + "/pay/"))
        app.waitFor("The payment page is open in your browser")
        // Billing answers unpaid: the balance stays and the screen keeps watching.
        assertEquals(before, ada.creditMicro)
        // Balance used up.
        ada.creditMicro = 0
        // Leaving the tab and coming back makes the Credit screen load again and show the used-up
        // balance.
        app.tapTab("Meetings"); app.tapTab("Credit")
        app.waitFor("Your credit is used up.")
        app.tap("Meeting")
        app.waitFor("‹ All meetings")
        app.waitFor("We agreed to ship the beta")
        // Opening the meeting from the statement leaves it stored on the server.
        assertTrue(server.stub.meetings.meetings.containsKey(m.id))
    }

    @Test
    fun automaticTopUpKeepsTheSteppersInRangeAndAsksForTheCard() {
        server.member("ada@example.com")
        app.signIn("ada@example.com")
        app.tapTab("Credit")
        app.waitFor("Automatic top-up")
        // The monthly limit's stepper is the last one.
        val capUp = compose.onAllNodes(hasText("+") and hasClickAction()).onLast()
        capUp.performScrollTo()
        // Twelve taps push past the range. The wait below expects the monthly limit to stop at 10.
        repeat(12) { capUp.performSemanticsAction(SemanticsActions.OnClick) }
        app.tap("\$25")
        app.tap("Save and turn on")
        val card = opened()
        assertTrue(card.dataString!!.contains("/card/"))
        val who = server.stub.accounts.getValue("ada@example.com")
        compose.waitUntil(10_000) { who.autopayAmount == 25 && who.autopayCap == 10 }
        // Saving sends the user to the card page but leaves automatic top-up off on the stub
        // account.
        assertFalse(who.autopayOn)
    }

    @Test
    fun detailsCcPreferencesAndHelpLinks() {
        // Custom notes instructions were set on the web dashboard.
        server.member("ada@example.com").customNotes = true
        app.signIn("ada@example.com")
        app.tapTab("Account")
        app.waitFor("Your details")
        app.waitFor("ada@example.com")
        val cc = "Copy (Cc) emails"
        app.waitFor(cc)
        // Save stays disabled until the address list is changed.
        compose.onAllNodes(hasText("Save") and hasClickAction()).onLast().assertIsNotEnabled()
        // The middle address is expected to be refused as invalid.
        app.type("Email addresses", "a@x.com, b@x, c@x.com")
        compose.onAllNodes(hasText("Save") and hasClickAction()).onLast().assertIsEnabled()
        app.tap("Save")
        app.waitFor("One of the addresses is not a valid email address.")
        // Six addresses are one more than the five the message allows.
        app.type("Email addresses", (1..6).joinToString(", ") { "p$it@x.com" })
        app.tap("Save")
        app.waitFor("You can add up to five addresses.")
        app.type("Email addresses", "boss@x.com, team@x.com")
        app.tap("Save")
        app.waitFor("Copies of every summary will go to boss@x.com, team@x.com.")
        // The server keeps the list joined by commas with no spaces.
        assertEquals("boss@x.com,team@x.com", server.stub.accounts.getValue("ada@example.com").cc)
        // Notes preferences: the discussion is left out, then the phone's own structure comes back.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The box shows the saved choice once the save is over.
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable() and isOff() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The first switch turned the discussion part of the notes off on the server.
        assertFalse(server.stub.accounts.getValue("ada@example.com").discussion)
        app.tap("Use the phone's own note structure")
        // Choosing the phone's structure turns discussion back on and clears customNotes.
        compose.waitUntil(10_000) { server.stub.accounts.getValue("ada@example.com").let { it.discussion && !it.customNotes } }
        app.tap("Call +1 555-010-0199")
        // The dial link carries the number with spaces and dashes removed.
        assertEquals("tel:+15550100199", opened().dataString)
        app.tap("Email support@notesapp.example")
        assertEquals("mailto:support@notesapp.example", opened().dataString)
    }

    @Test
    fun deleteNeedsTheCodeAndTheWordThenErasesThisPhone() {
        server.member("ada@example.com")
        app.signIn("ada@example.com")
        app.tapTab("Account")
        app.tap("Delete my account for good")
        app.tap("Send me a code")
        app.waitFor("Enter the code we emailed")
        val code = server.stub.sentCodes.getValue("ada@example.com")
        // Picks a code that is sure to be wrong: all ones if the real code is all zeros, otherwise
        // all zeros.
        app.type("6 digit code", if (code == "000000") "111111" else "000000")
        app.type("Type DELETE", "remove")
        // A word other than the expected one keeps the delete button disabled.
        compose.onAllNodes(hasText("Delete my account for good") and hasClickAction()).onLast().assertIsNotEnabled()
        // The lowercase word is accepted, because the tap then reaches the code check.
        app.type("Type DELETE", "delete")
        app.tap("Delete my account for good")
        app.waitFor("That code is not right.")
        app.type("6 digit code", code)
        app.tap("Delete my account for good")
        // After deletion the app falls back to the sign-in card, so up to twenty seconds are
        // allowed.
        app.waitFor("Email me a code", 20_000)
        assertFalse(server.stub.accounts.containsKey("ada@example.com"))
        assertFalse(app.graph.signedIn.value)
        // Signing out on this phone leaves the stored token empty.
        assertEquals("", app.graph.prefs.token)
    }
}
