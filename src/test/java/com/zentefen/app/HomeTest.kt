/*
 * Checks the home screen and library against projects made on the site before launch. It covers
 * listing, opening and deleting projects, the filter tabs with their empty states, and the stored
 * project note. It also checks that a locally set result survives ZentefenStore.refreshFromServer.
 */
package com.zentefen.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlinx.coroutines.runBlocking

class HomeTest : AppTest() {
    /**
     * Polls for up to 10 s until no node carries the text; waitUntil throws on timeout, which
     * fails the test.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun homeListsProjectsOpensOneAndDeletesAnother() {
        account()
        val first = serverProject(); val second = serverProject()
        launch()
        waitFor(second)
        tap(first)
        waitFor("شیت نقشه")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tapBeside(second)
        tap("حذف پروژه")
        gone(second)
        assertEquals(listOf(first), ZentefenStore.projects.map { it.name })
    }

    @Test
    fun savedResultOfASiteProjectOutlivesTheNextRefresh() {
        account()
        val name = serverProject()
        launch()
        waitFor(name)
        // Sets a local result on the only project, then refreshes from the site; the merge must
        // keep that result.
        ZentefenStore.updateProjectResult(ZentefenStore.projects.single().id, "result.png")
        runBlocking { ZentefenStore.refreshFromServer() }
        assertEquals("result.png", ZentefenStore.projects.single().resultImage)
    }

    @Test
    fun projectNoteIsStored() {
        account(); launch()
        waitFor("یادداشت پروژه")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("پرنیان، بلوک ۳")
        rule.waitForIdle()
        // The typed note must already be in shared preferences before any sketch is sent.
        assertEquals("پرنیان، بلوک ۳", prefs.getString("pref_project_note", null))
    }

    @Test
    fun libraryFiltersAndShowsEmptyStates() {
        account()
        val name = serverProject()
        launch()
        waitFor(name)
        tap("کتابخانه")
        tap("این هفته")
        waitFor(name)
        tap("نهایی")
        // A project just made on the site falls under the week filter but not under this one.
        waitFor("پروژه‌ای در این دسته نیست.")
        gone(name)
        tap("همه")
        waitFor(name)
    }

    @Test
    fun emptyLibraryInvitesAFirstSketch() {
        account(); launch()
        tap("کتابخانه")
        waitFor("هنوز پروژه‌ای نیست")
    }
}
