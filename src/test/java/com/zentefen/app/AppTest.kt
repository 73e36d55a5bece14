/*
 * Base for the app's Robolectric UI tests. It starts one SiteServer per JVM, resets the app's
 * singletons before each test, and offers helpers that create accounts and projects through
 * ApiClient and drive Compose nodes. Tests call account() or serverProject() before launch(),
 * because both work on site and preference state the app reads when it starts. The looper is
 * paused, so helpers wait on the compose rule instead of sleeping. Every UI helper fails with the
 * rule's timeout rather than hanging.
 */
package com.zentefen.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zentefen.app.api.ApiClient
import com.zentefen.app.ui.screens.ProjectNote
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import com.zentefen.site.SiteServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import android.content.Context
import androidx.core.content.FileProvider
import kotlin.math.abs

/** Runs MainActivity against the in-process site server, with ZentefenStore reset before each test. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {
    companion object {
        /**
         * Created on first use and kept for the whole JVM, so users, orders, messages and projects
         * accumulate across tests. The zentefen.site property carries its URL for the app to use.
         */
        val site: SiteServer by lazy { SiteServer().start().also { System.setProperty("zentefen.site", it.url) } }
        private var phones = 0
    }

    @get:Rule val rule = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Each test instance gets a fresh number: 0912 followed by seven digits of counter + (nanoTime
     * mod 100000) × 10. For example, counter 3 and a nanoTime ending in 41234 give 3 + 412340 =
     * 412343, so the number is 09120412343. The sum never exceeds 999,990 plus the counter, so the
     * number keeps matching check_phone's 09 plus nine digits.
     */
    val phone = "0912%07d".format(++phones + (System.nanoTime() % 100000) * 10)
    val password = "secret12"

    /**
     * Also called directly after scenario.close() to imitate a cold start. The reflection nulls
     * the cached prefs and signed-in name, so the next launch reopens them from this test's
     * Robolectric context.
     */
    @Before fun resetStore() {
        // Reading the URL forces the lazy server to start before the app's first request.
        site.url
        for (field in listOf("prefs", "signedInName"))
            ZentefenStore::class.java.getDeclaredField(field).apply { isAccessible = true }.set(ZentefenStore, null)
        ProjectNote::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(ProjectNote, null)
        ZentefenStore.projects.clear()
        // FileProvider keeps the roots it first saw; each test has a new files directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ApiClient.importCookies(null)
    }

    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    /** Registers [name] on the site and stores the account and session as sign-in does, so the app starts signed in. */
    fun account(name: String = "مهندس رضوانی", signedIn: Boolean = true) {
        // check fails the test at once if the site refuses registration, for example with 409 when
        // the phone is already taken.
        runBlocking { check(ApiClient.register(name, phone, password).ok) }
        if (signedIn) runBlocking { check(ApiClient.login(phone, password).ok) }
        // The session cookies are exported before the helper's client is reset, so they reach the
        // app only through preferences.
        val session = ApiClient.exportCookies()
        ApiClient.importCookies(null)
        // Without sign-in, only the site account exists, so the app opens at sign-in and finds the
        // phone already known.
        if (!signedIn) return
        // commit() writes synchronously, so the values are stored before launch() runs.
        prefs.edit().putString("auth_phone", phone).putString("auth_name", name).putString("session_cookie", session).commit()
    }

    /** The app's own preferences file, as ZentefenStore opens it. */
    val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("zentefen_store", 0)

    /** Has the site convert a sketch for the account, which files a project there, and returns its name. */
    fun serverProject(): String = runBlocking {
        // Conversion needs a credit (the site answers 402 at zero), so one is added first. convert
        // spends it, leaving the balance as it was.
        site.users.getValue(phone).credits += 1
        ApiClient.login(phone, password)
        val sketch = File.createTempFile("sketch", ".png")
        // The site only needs an image that ImageIO can read, so a blank 40×30 PNG is enough.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", sketch)
        check(ApiClient.convertSketch(sketch).ok)
        ApiClient.importCookies(null)
        // The site numbers project names by their position across all users, so the name is read
        // back rather than predicted.
        site.projectsOf(phone).last().getString("client_name")
    }

    fun launch(uri: String? = null) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // A URI turns the start into an ACTION_VIEW deep link.
        if (uri != null) { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(uri) }
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * Uses a substring match, so a label inside a longer text also counts.
     */
    fun waitFor(text: String, timeout: Long = 10_000) = rule.waitUntil(timeout) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Fills editable fields in tree order. performTextInput adds to the existing text, so tests
     * use performTextReplacement to change a field that already holds text.
     */
    fun type(vararg values: String) {
        val fields = rule.onAllNodes(hasSetTextAction())
        values.forEachIndexed { i, v -> fields[i].performTextInput(v) }
    }

    /** Taps the unlabelled control (an icon button or a switch) nearest the line of [text]. */
    fun tapBeside(text: String) {
        waitFor(text)
        // The scroll is attempted but ignored when the text is not inside a scrollable container.
        val line = rule.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.fetchSemanticsNode().boundsInRoot
        // Keeps clickable nodes that have width and do not contain the text's centre, which
        // excludes the row or text itself. The one whose vertical centre is nearest wins, and
        // minBy throws if nothing is left.
        val control = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().map { it.boundsInRoot }
            .filter { it.width > 0 && !it.contains(line.center) }.minBy { abs(it.center.y - line.center.y) }
        // Clicking by coordinates reaches controls that have no text to match.
        rule.onRoot().performTouchInput { click(control.center) }
    }

    fun tap(text: String) = tap(hasText(text))

    fun tap(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Waits for a match first, because onNode fails at once when nothing matches and also
        // fails if more than one node matches.
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onNode(matcher)
        runCatching { node.performScrollTo() }
        return node.performClick()
    }
}
