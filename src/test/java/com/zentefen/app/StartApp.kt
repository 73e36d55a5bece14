/*
 * The README's start command, not a test: runs MainActivity under Robolectric with the site
 * server from stubs/ on this machine, opens the deep link in -Dzentefen.uri if given, saves the
 * screen to -Dzentefen.png (target/screen.png) and prints the screen's visible text.
 */
package com.zentefen.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zentefen.site.SiteServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Port 0 lets the OS choose a free port, and site.url reads back the bound one; a
        // non-numeric zentefen.port throws here.
        val site = SiteServer(System.getProperty("zentefen.port", "0").toInt()).start()
        System.setProperty("zentefen.site", site.url)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // A blank or absent zentefen.uri keeps the plain launcher intent; otherwise the intent
        // becomes an ACTION_VIEW deep link.
        System.getProperty("zentefen.uri")?.takeIf { it.isNotBlank() }?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        // The screen is captured only after Compose has settled.
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Drawing into a bitmap gives real pixels only under the NATIVE graphics mode set on
            // the class.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // A relative path resolves against the working directory, and its target folder must
            // already exist, since the output stream does not create it.
            val out = File(System.getProperty("zentefen.png", "target/screen.png")).absoluteFile
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $out")
        }
        // An empty substring matches every node with text, so this prints all visible text, one
        // line per text piece.
        rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        }
        site.stop()
    }
}
