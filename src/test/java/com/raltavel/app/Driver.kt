package com.raltavel.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf

/** The queue that the running test's app coroutines wait on. */
private var appQueue = StandardTestDispatcher()

/** Each idle check sends the snapshot changes made meanwhile and runs the queue on the main thread. */
private object AppQueuePump : IdlingResource {
    override fun getName() = "app coroutines"
    override fun isIdleNow(): Boolean {
        Snapshot.sendApplyNotifications()
        appQueue.scheduler.runCurrent()
        return true
    }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
}

/**
 * The app's compose rule. As on a phone, an app coroutine goes on on the main thread after work on
 * another dispatcher, not on that dispatcher's thread beside the main one.
 */
@OptIn(ExperimentalTestApi::class)
fun appRule(): AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> {
    appQueue = StandardTestDispatcher()
    IdlingRegistry.getInstance().register(AppQueuePump)
    return createAndroidComposeRule<MainActivity>(appQueue)
}

/** Drives the app as a person does: reads the screen, types and taps. */
class Driver(
    private val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>,
    private val server: StubRule,
) {
    val graph get() = (compose.activity.application as InoteApplication).graph

    fun waitFor(text: String, ms: Long = 30_000) = try {
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // What the screen showed instead.
        val roots = compose.onAllNodes(isRoot())
        repeat(roots.fetchSemanticsNodes().size) { println(roots[it].printToString()) }
        throw e
    }

    fun type(label: String, value: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(label) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
    }

    fun tap(text: String) {
        // The last enabled match: a dialog's button rather than the screen's behind it.
        val match = hasText(text) and hasClickAction() and isEnabled()
        compose.waitUntil(30_000) { compose.onAllNodes(match).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodes(match).let { it[it.fetchSemanticsNodes().size - 1] }
        // Inside a scrolling screen the node is brought into view first; a dialog does not scroll.
        runCatching { node.performScrollTo() }
        // The click action itself, so that no touch lands beside a node that is still moving.
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    fun tapTab(label: String) = compose.onAllNodesWithText(label)[0].performSemanticsAction(SemanticsActions.OnClick)

    fun signIn(email: String) {
        type("Email", email)
        tap("Email me a code")
        waitFor("6-digit code")
        type("6-digit code", server.stub.sentCodes.getValue(email))
        tap("Sign in")
        waitFor("Sign out")
    }

    /** Answers the document picker or save-as the app just opened with [file]. */
    fun answerPicker(file: File) {
        val shadow = shadowOf(compose.activity)
        compose.waitUntil(15_000) { shadow.peekNextStartedActivityForResult() != null }
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
