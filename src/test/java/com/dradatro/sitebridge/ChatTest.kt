/*
 * Drives the chat tab of MainActivity against the in-memory service. Each test seeds a member and
 * visitor messages over HTTP, logs in through the UI, then checks both where things sit on screen
 * and the view model's session and message lists. A smaller top means higher on screen, and a
 * larger left means a bubble sits further right. Polling is advanced by idling the Robolectric
 * main looper for the AppConfig intervals. The service's request count shows that an empty send or
 * a logout makes no further requests.
 */
package com.dradatro.sitebridge

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dradatro.sitebridge.api.RemoteClient
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatTest : StubbedAppTest() {
    /** Bounds of the last node showing text: a message bubble rather than a session's last message. */
    private fun bounds(text: String) = waitFor(text).let { rule.onAllNodesWithText(text).fetchSemanticsNodes().last().boundsInRoot }
    private fun top(text: String) = bounds(text).top

    private fun openChat() {
        waitFor("Chat").performClick()
    }

    /**
     * Runs whatever the main looper has scheduled within the next ms of looper time, so timed
     * polls fire without a real wait.
     */
    private fun pollOnce(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun sessionsAreListedNewestFirstWithTheFirstSelectedAndSearchNarrowsThem() {
        connect()
        memberInService("ann")
        visitorSays("ann", "Bob", "/pricing", "How much?")
        visitorSays("ann", "Cara", "/menu", "Vegan options?")
        visitorSays("ann", "Dan", "/contact", "Call me")
        logIn("ann")
        openChat()
        // The service sorts sessions by updated_at, newest first, so Dan's session, written last,
        // sits highest.
        assertTrue(top("/contact") < top("/menu"))
        assertEquals(listOf("/contact", "/menu", "/pricing"), vm.sessions.value.map { it.page_path })
        waitFor("Call me")
        // The first session in the list is selected without a tap, and its only message is loaded.
        assertEquals(vm.sessions.value.first().id, vm.selectedSessionId.value)
        assertEquals("Call me", vm.messages.value.single().content)

        // The service lowercases the keyword and matches it against visitor name or page path, so
        // "MEN" keeps only "/menu".
        rule.onNodeWithText("Search visitor or page").performTextInput("MEN")
        rule.onNodeWithText("Search").performClick()
        waitUntilGone("/contact")
        rule.onNodeWithText("/menu").assertExists()
        assertEquals(listOf("/menu"), vm.sessions.value.map { it.page_path })
    }

    @Test
    fun tappedSessionShowsItsMessagesInOrderVisitorAndAgentApart() {
        connect()
        val token = memberInService("ann")
        visitorSays("ann", "Bob", "/pricing", "How much?")
        val service = RemoteClient(base).also { it.setAuthToken(token) }
        // The agent reply goes in through the client directly, so Bob's session holds visitor,
        // agent and visitor messages in that order before the app loads it.
        runBlocking { service.reply(service.listSessions()!!.data!!.list.single().id, "Ten euros") }
        visitorSays("ann", "Bob", "/pricing", "Thanks")
        visitorSays("ann", "Cara", "/menu", "Vegan options?")
        logIn("ann")
        openChat()
        waitFor("Vegan options?")

        rule.onNodeWithText("/pricing").performClick()
        assertTrue(top("How much?") < top("Ten euros") && top("Ten euros") < top("Thanks"))
        // Agent bubbles start further right than visitor bubbles.
        assertTrue(bounds("Ten euros").left > bounds("How much?").left)
        // With Bob's conversation open, Cara's message shows only once, as her session's last
        // message.
        assertEquals(1, rule.onAllNodesWithText("Vegan options?").fetchSemanticsNodes().size)
    }

    @Test
    fun replyIsPostedClearsTheFieldAndMovesTheSessionToTheTop() {
        connect()
        memberInService("ann")
        visitorSays("ann", "Bob", "/pricing", "How much?")
        visitorSays("ann", "Cara", "/menu", "Vegan options?")
        logIn("ann")
        openChat()
        waitFor("/pricing").performClick()
        waitFor("How much?")

        // An empty reply field must make no request: the settled count is the same before and
        // after Send.
        val served = settledRequestCount()
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForIdle()
        assertEquals(served, settledRequestCount())

        rule.onNodeWithText("Reply").performTextInput("Ten euros")
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor("Ten euros")
        rule.waitUntil(10_000) { vm.draft.value.isEmpty() }
        // The reply sets the session's updated_at in the service, so /pricing moves above /menu.
        assertTrue(top("/pricing") < top("/menu"))
        assertEquals("Ten euros", vm.sessions.value.first().last_message)
    }

    @Test
    fun pollingShowsNewVisitorMessagesUntilLogout() {
        signedIn("ann")
        visitorSays("ann", "Bob", "/pricing", "How much?")
        openChat()
        // Each pollOnce lets one interval pass: the session list needs the session interval, and
        // the messages need the message interval.
        pollOnce(AppConfig.SESSION_POLL_MS)
        waitFor("/pricing")
        pollOnce(AppConfig.MESSAGE_POLL_MS)
        waitFor("How much?")
        visitorSays("ann", "Bob", "/pricing", "Hello again")
        pollOnce(AppConfig.MESSAGE_POLL_MS)
        waitFor("Hello again")

        rule.onNodeWithContentDescription("Logout").performClick()
        waitFor("Log in")
        // After logout, three session intervals pass with no new request reaching the service,
        // which shows that polling has stopped.
        val served = settledRequestCount()
        pollOnce(3 * AppConfig.SESSION_POLL_MS)
        rule.waitForIdle()
        assertEquals(served, settledRequestCount())
    }
}
