/*
 * Checks the profile screen against the in-memory service. It covers saving a profile, reading the
 * saved member back through a separate RemoteClient, redeeming codes, the QR dialog, and
 * refreshing after changes made outside the app. The base class seeds WELCOME100 worth 100 and
 * BONUS50 worth 50, and the service lets each code be redeemed only once. Changes made through
 * service() bypass the app, so they reach the screen only after a refresh is pressed.
 */
package com.dradatro.sitebridge

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dradatro.sitebridge.api.RemoteClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProfileTest : StubbedAppTest() {
    /**
     * A client using the token from signedIn, to read or change the service as another device
     * would.
     */
    private fun service(token: String) = RemoteClient(base).also { it.setAuthToken(token) }

    @Test
    fun savedProfileIsStoredAndShownAlsoAfterRefresh() {
        val token = signedIn("ann")
        // A text field's node holds both its label and its value.
        rule.onNodeWithText("Email").assertTextEquals("Email", "ann@example.org")
        rule.onNodeWithText("Username").assertTextEquals("Username", "ann")
        rule.onNodeWithText("Name").performTextReplacement("Ann Lee")
        rule.onNodeWithText("Email").performTextReplacement("lee@example.org")
        rule.onNodeWithText("Mobile").performTextInput("555-0100")
        rule.onNodeWithText("Save profile").performClick()
        waitFor("Ann Lee")

        // Reads the member straight from the service, to show that the save reached it.
        val member = runBlocking { service(token).siteMemberSession("ann") }!!.data!!.member!!
        assertEquals(listOf("Ann Lee", "lee@example.org", "555-0100"), listOf(member.name, member.email, member.mobile))
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitForIdle()
        waitFor("Ann Lee")
        rule.onNodeWithText("Mobile").assertTextEquals("Mobile", "555-0100")
    }

    @Test
    fun refusedSaveShowsTheServiceMessage() {
        signedIn("ann")
        // The service refuses an email without @ before changing anything, so the name shown stays
        // the username given at registration.
        rule.onNodeWithText("Email").performTextReplacement("not-an-email")
        rule.onNodeWithText("Save profile").performClick()
        waitFor("Email is not valid")
        assertEquals("ann", vm.memberName.value)
    }

    @Test
    fun redeemRaisesTheBalanceOnceAndABlankCodeSendsNothing() {
        signedIn("ann")
        waitFor("Balance: 0")
        // Redeem with an empty field leaves no wallet error, even though the service would answer
        // an empty code with an unknown-code error.
        rule.onNodeWithText("Redeem").performClick()
        rule.waitForIdle()
        assertNull(vm.walletError.value)

        rule.onNodeWithText("Redeem code").performTextInput("WELCOME100")
        rule.onNodeWithText("Redeem").performClick()
        waitFor("Balance: 100")
        rule.onNodeWithText("Total recharge: 100").assertExists()

        // The same code a second time is refused, because the service records it as used.
        rule.onNodeWithText("Redeem code").performTextInput("WELCOME100")
        rule.onNodeWithText("Redeem").performClick()
        waitFor("Redeem code already used: WELCOME100")
        rule.onNodeWithText("Redeem code").performTextInput("NOSUCH")
        rule.onNodeWithText("Redeem").performClick()
        waitFor("Unknown redeem code: NOSUCH")
        rule.onNodeWithText("Balance: 100").assertExists()
    }

    @Test
    fun qrDialogShowsThePublicUrlAndItsImageUntilClosed() {
        signedIn("ann")
        rule.onNodeWithText("QR").performClick()
        waitFor("$base/site/ann")
        // The image comes from the member's qr_url, which the service points at /qr/ann.png.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("QR code").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Close").performClick()
        waitUntilGone("$base/site/ann")
    }

    @Test
    fun refreshShowsWhatChangedInTheService() {
        val token = signedIn("ann")
        // The redeem and the visitor message both bypass the app, so they show only after Refresh.
        runBlocking { service(token).redeem("BONUS50") }
        visitorSays("ann", "Bob", "/pricing", "Hello?")
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Balance: 50")
        rule.waitUntil(10_000) { vm.sessions.value.map { it.visitor_name } == listOf("Bob") }

        runBlocking { service(token).saveProfile("ann", "Ann Again", "ann@example.org", "") }
        // "Refresh page" is a separate control from the Refresh icon, and it too picks up the name
        // saved outside the app.
        rule.onNodeWithText("Refresh page").performClick()
        waitFor("Ann Again")
    }
}
