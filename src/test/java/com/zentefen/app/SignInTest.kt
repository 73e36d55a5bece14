package com.zentefen.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.zentefen.site.SiteServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SignInTest {
    companion object {
        val site = SiteServer().start().also { System.setProperty("zentefen.site", it.url) }
        @JvmStatic @AfterClass fun stop() = site.stop()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsSignIn() {
        rule.onNodeWithText("ورود / ثبت‌نام").assertExists()
        rule.onNodeWithText("ادامه").assertExists()
    }

    @Test
    fun newPhoneRegistersWithSmsCodeAndSignsIn() {
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("09121234567")
        rule.onNodeWithText("ادامه").performClick()
        waitFor("ثبت‌نام در سامانه")
        val code = site.lastCode("09121234567")!!
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(code)
        fields[1].performTextInput("مهندس رضوانی")
        fields[2].performTextInput("secret12")
        rule.onNodeWithText("ثبت‌نام و ورود").performScrollTo().performClick()
        rule.waitUntil(10_000) { ZentefenStore.signedInName != null }
        assertEquals("مهندس رضوانی", ZentefenStore.signedInName)
        assertEquals("مهندس رضوانی", site.users.getValue("09121234567").fullname)
    }
}
