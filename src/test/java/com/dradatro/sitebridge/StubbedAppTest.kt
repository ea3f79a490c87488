/*
 * Base for the UI tests: each test gets MainActivity under Robolectric and a new in-memory service
 * on a free local port. It also provides helpers that drive the connect and login screens, seed
 * data over HTTP and wait on Compose nodes. The service starts when the test instance is built and
 * stops after each test. The app is pointed at the service by replacing the default server address
 * on the connect screen. The helpers run in the order connect, member creation, then login, and
 * signedIn does all three; each wait polls the semantics tree for up to ten seconds.
 */
package com.dradatro.sitebridge

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.dradatro.sitebridge.api.RemoteClient
import com.dradatro.sitebridge.stubs.SiteServiceStub
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity under Robolectric, pointed through its connect screen at a site service stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
abstract class StubbedAppTest {
    val rule = createAndroidComposeRule<MainActivity>()

    /** lifecycle keeps one AndroidViewModelFactory per process, with the first test's Application: drop it. */
    @get:Rule
    val freshApplication: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Clears the static field by reflection; outerRule makes this run before the compose
            // rule launches the activity.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        }
    }).around(rule)

    val stub = SiteServiceStub(mapOf("WELCOME100" to 100L, "BONUS50" to 50L))
    /**
     * start() without a port binds any free port, so tests never clash over one.
     */
    val base = stub.start()

    /**
     * Looked up on each use from the current activity, so it returns the instance the screen
     * itself uses.
     */
    val vm: MainViewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @After
    fun stopStub() = stub.stop()

    /**
     * Fails the test if no matching node appears within ten seconds; otherwise returns the first
     * match in screen order.
     */
    fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(text, substring)[0]
    }

    /** The stand-in's request count once the app's requests in flight have been answered. */
    fun settledRequestCount(): Int {
        // Sleeps and idles until two reads of the counter agree, so requests started by the last
        // action have reached the service before the count is used.
        var seen: Int
        do {
            seen = stub.requestsServed
            Thread.sleep(300)
            rule.waitForIdle()
        } while (seen != stub.requestsServed)
        return seen
    }

    fun waitUntilGone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    fun connect() {
        waitFor("Log in")
        // The server field starts out holding AppConfig.DEFAULT_SERVER, and its text is replaced
        // with this test's base URL.
        rule.onNodeWithText("Service: ${AppConfig.DEFAULT_SERVER}").performClick()
        rule.onNodeWithText(AppConfig.DEFAULT_SERVER).performTextReplacement(base)
        rule.onNodeWithText("Connect").performClick()
    }

    /** A member made in the service directly, as another device would. */
    fun memberInService(username: String, password: String = "secret-$username") = runBlocking {
        // The registration answer carries a token, returned for tests that call the service as
        // this member.
        RemoteClient(base).register(username, "$username@example.org", password)!!.data!!.token
    }

    /**
     * The default password matches the one memberInService registers.
     */
    fun logIn(account: String, password: String = "secret-$account") {
        rule.onNodeWithText("Account").performTextInput(account)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Log in").performClick()
    }

    /** What the site's visitor widget sends, through the stand-in's visitor path. */
    fun visitorSays(site: String, visitor: String, page: String, content: String) {
        // The visitor token equals the visitor's name, so repeated calls for the same visitor and
        // site land in one session.
        val json = Gson().toJson(mapOf("username" to site, "visitor_token" to visitor, "visitor_name" to visitor, "page_path" to page, "content" to content))
        val request = Request.Builder().url("$base/api/site/chat/visitor/send").post(json.toRequestBody()).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
    }

    /** Connects, makes the member in the service and signs in as it through the login screen. */
    fun signedIn(username: String = "ann"): String {
        connect()
        val token = memberInService(username)
        logIn(username)
        // The @username text shows after login; also waiting for siteMember makes sure the member
        // data has loaded before the test goes on.
        waitFor("@$username")
        rule.waitUntil(10_000) { vm.siteMember.value != null }
        return token
    }
}
