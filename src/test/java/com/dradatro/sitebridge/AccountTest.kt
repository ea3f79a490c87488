package com.dradatro.sitebridge

import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : StubbedAppTest() {
    private val prefs get() = rule.activity.getSharedPreferences("site_bridge", Context.MODE_PRIVATE)

    @Test
    fun startsOnLoginAndConnectPointsTheAppAtTheServiceAcrossRestarts() {
        rule.onNodeWithText("Service: ${AppConfig.DEFAULT_SERVER}").performClick()
        rule.onNodeWithText("Connect to the site service").assertExists()
        rule.onNodeWithText(AppConfig.DEFAULT_SERVER).performTextReplacement(" $base/ ")
        rule.onNodeWithText("Connect").performClick()

        logIn("nobody")
        waitFor("Wrong account or password")
        assertEquals(base, vm.serverAddress.value)
        assertEquals(base, prefs.getString("server_address", null))
        assertEquals(base, MainViewModel(rule.activity.application).serverAddress.value)
    }

    @Test
    fun registerSignsTheNewMemberIn() {
        connect()
        rule.onNodeWithText("New here? Register").performClick()
        rule.onNodeWithText("Username").performTextInput("bea")
        rule.onNodeWithText("Email").performTextInput("bea@example.org")
        rule.onNodeWithText("Password").performTextInput("pw")
        rule.onNodeWithText("Register").performClick()
        waitFor("@bea")
        assertEquals("bea", vm.memberName.value)
        assertFalse(prefs.getString("auth_token", null).isNullOrBlank())
    }

    @Test
    fun registerRefusesATakenUsername() {
        connect()
        memberInService("bea")
        rule.onNodeWithText("New here? Register").performClick()
        rule.onNodeWithText("Username").performTextInput("bea")
        rule.onNodeWithText("Password").performTextInput("pw")
        rule.onNodeWithText("Register").performClick()
        waitFor("Username is taken")
        rule.onNodeWithText("@bea").assertDoesNotExist()
    }

    @Test
    fun wrongPasswordShowsTheMessageAndATraceWithoutThePassword() {
        connect()
        memberInService("cat", "right-pass")
        logIn("cat@example.org", "wrong-pass")
        waitFor("Wrong account or password")
        val trace = vm.loginTrace.value
        assertTrue(trace, trace.contains("$base/api/site/member/login") && trace.contains("Status: 400"))
        assertFalse(trace.contains("wrong-pass"))
        waitFor("Status: 400", substring = true)

        rule.onNodeWithText("Password").performTextReplacement("right-pass")
        rule.onNodeWithText("Log in").performClick()
        waitFor("@cat")
    }

    @Test
    fun unreachableServiceFailsTheLoginWithTheTransportErrorInTheTrace() {
        connect()
        stub.stop()
        logIn("ann")
        waitFor("Login failed")
        assertTrue(vm.loginTrace.value.contains("Status: n/a") && vm.loginTrace.value.contains("Error: java.net.ConnectException"))
    }

    @Test
    fun logoutForgetsTokenAndMember() {
        signedIn("dan")
        rule.onNodeWithContentDescription("Logout").performClick()
        waitFor("Log in")
        assertNull(prefs.getString("auth_token", null))
        assertNull(prefs.getString("member_name", null))
    }
}
