/*
 * Drives sketch intake under the shared test base: a test builds a sketch PNG, answers the gallery
 * picker or the camera intent through Robolectric's shadow of the activity, waits for the drawing
 * sheet, then checks what the site recorded, such as credits, projects and the note. The button
 * tap must come first, because the answer consumes the activity's next started-for-result intent.
 * The last test bypasses the UI and checks only the leading bytes that ExportWriter.render gives
 * for each format.
 */
package com.zentefen.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import com.zentefen.app.ui.screens.ProjectNote
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.awt.Color

class DrawingTest : AppTest() {
    /** A small sketch: a dark square on white. */
    private fun sketch(into: File = File.createTempFile("sketch", ".png")): File {
        // The image is 120 by 80 with a black 60 by 40 square at (30, 20), which leaves a white
        // margin of 30 px left and right and 20 px above and below.
        val image = BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, 120, 80); g.color = Color.BLACK; g.fillRect(30, 20, 60, 40)
        ImageIO.write(image, "png", into)
        return into
    }

    /** Taps the gallery button and answers the photo picker with [photo]. */
    private fun pickSketch(photo: File = sketch(), tapGallery: Boolean = true) {
        // False when the screen has already opened the picker itself, as after the retry tap in
        // the refusal test.
        if (tapGallery) tap("گالری")
        rule.waitForIdle()
        scenario.onActivity {
            // Takes the latest for-result intent off Robolectric's record; if none was started,
            // this is null and the test fails on the next line.
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals("android.provider.action.PICK_IMAGES", picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
    }

    @Test
    fun cameraShotThroughTheFileProviderBecomesADrawing() {
        account(); launch()
        tap("باز کردن دوربین")
        rule.waitForIdle()
        scenario.onActivity {
            val camera = shadowOf(it).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
            val target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertEquals("com.zentefen.app.fileprovider", target.authority)
            sketch(File(File(it.filesDir, "photos"), target.lastPathSegment!!))
            // A capture with EXTRA_OUTPUT needs no data intent, so null is sent and the app must
            // read the photo from the URI it chose.
            shadowOf(it).receiveResult(camera.intent, Activity.RESULT_OK, null)
        }
        waitFor("شیت نقشه", 20_000)
        assertEquals(0, site.users.getValue(phone).credits)
    }

    @Test
    fun galleryIntakeBecomesDrawingThenExportSavesAndShares() {
        account(); launch()
        pickSketch()
        waitFor("شیت نقشه", 20_000)
        val drawing = ImageIO.read(ZentefenStore.resultFile(ZentefenStore.projects.single()))
        // The mask drops the alpha byte that getRGB adds; (5,5) has only white neighbours, so an
        // edge trace leaves it white.
        assertEquals(0xFFFFFF, drawing.getRGB(5, 5) and 0xFFFFFF)
        assertEquals(0, site.users.getValue(phone).credits)
        rule.onNodeWithContentDescription("نقشه مهندسی تارسیمو").assertExists()
        tap("خروجی")
        tap("PNG")
        tap("ساخت و دانلود")
        waitFor("خروجی آماده است")
        tap("ذخیره")
        waitFor("ذخیره شد")
        tap("اشتراک‌گذاری")
        scenario.onActivity {
            // The chooser is started without a result, and the actual send intent rides in its
            // EXTRA_INTENT.
            val chooser = shadowOf(it).nextStartedActivity
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("image/png", send.type)
            assertEquals("content", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)
        }
    }

    @Test
    fun serverRefusalShowsItsMessageAndAFailedRetryPickTheFallback() {
        account(); launch()
        site.users.getValue(phone).credits = 0
        pickSketch()
        waitFor("اعتبار حساب شما کافی نیست.", 20_000)
        tap("تلاش مجدد")
        // This path has no file behind it, so reading the photo fails on the app side and the
        // app's own error replaces the site's message.
        pickSketch(File("missing.png"), tapGallery = false)
        waitFor("خطا در پردازش تصویر")
        assertTrue(rule.onAllNodesWithText("اعتبار حساب شما کافی نیست.").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun backFromTheEditorGoesHomeWithoutConvertingAgain() {
        account(); launch()
        pickSketch()
        waitFor("شیت نقشه", 20_000)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("باز کردن دوربین")
        rule.waitForIdle()
        assertEquals(0, site.users.getValue(phone).credits)
        // Zero credits and one project mean that going back did not upload the sketch again.
        assertEquals(1, site.projectsOf(phone).size)
    }

    @Test
    fun homeNoteGoesWithTheNextSketchAndIsCleared() {
        account(); launch()
        waitFor("یادداشت پروژه")
        type("کوچهٔ دوم، پلاک ۷")
        pickSketch()
        waitFor("شیت نقشه", 20_000)
        assertEquals("کوچهٔ دوم، پلاک ۷", site.projectsOf(phone).single().getString("note"))
        assertEquals("", ProjectNote.value)
    }

    @Test
    fun eachExportFormatHasItsHeader() {
        val png = ExportWriter.render("پلاک ۱۲", "PNG", "A3")
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        // ISO-8859-1 maps each byte to one char, so the binary body cannot break the decode.
        assertTrue(String(ExportWriter.render("پلاک ۱۲", "PDF", "A3"), Charsets.ISO_8859_1).startsWith("%PDF-"))
        val svg = String(ExportWriter.render("پلاک ۱۲", "SVG", "A3"))
        assertTrue(svg.contains("<svg") && svg.contains("پلاک ۱۲"))
    }
}
