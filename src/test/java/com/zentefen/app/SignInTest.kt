/*
 * Covers each sign-in path against the site: registration with the SMS code, a resent code, a
 * wrong code, password login after a failure, password reset by code, sign-out, and session
 * restore on the next start. Codes are read back from site.lastCode, which returns the latest one
 * the site sent for the phone.
 */
package com.zentefen.app

import com.zentefen.app.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider

class SignInTest : AppTest() {
    @Test
    fun startShowsSignIn() {
        launch()
        waitFor("ورود / ثبت‌نام")
        waitFor("ادامه")
    }

    @Test
    fun newPhoneRegistersWithSmsCodeAndSignsIn() {
        launch()
        type(phone); tap("ادامه")
        waitFor("ثبت‌نام در سامانه")
        waitFor("کد ۵ رقمی پیامک‌شده را وارد کنید.") // the site's notice
        // Uses the code the site generated for this phone; a null here means check_phone sent
        // none.
        type(site.lastCode(phone)!!, "مهندس رضوانی", password)
        tap("ثبت‌نام و ورود")
        waitFor("طرح تازه")
        assertEquals("مهندس رضوانی", ZentefenStore.signedInName)
        assertEquals("مهندس رضوانی", site.users.getValue(phone).fullname)
    }

    @Test
    fun codeResentWhileRegisteringRegisters() {
        launch()
        type(phone); tap("ادامه")
        waitFor("ثبت‌نام در سامانه")
        // The two-minute timer runs on the test clock once the code hint has loaded.
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(10_000); rule.onAllNodes(hasText("ارسال مجدد کد ۵ رقمی")).fetchSemanticsNodes().isNotEmpty() }
        tap("ارسال مجدد کد ۵ رقمی")
        // The countdown label shows again, so the resend restarted the timer.
        waitFor("ارسال مجدد در")
        // Uses the newest code, since sendCode overwrote the first one; the name is left empty.
        type(site.lastCode(phone)!!, "", password)
        tap("ثبت‌نام و ورود")
        waitFor("طرح تازه")
        assertTrue(site.users.containsKey(phone))
    }

    @Test
    fun wrongSmsCodeIsRefused() {
        launch()
        type(phone); tap("ادامه")
        waitFor("ثبت‌نام در سامانه")
        // Site codes run from 10000 to 99999, so picking 22222 whenever the real code is 11111
        // guarantees a mismatch.
        val wrong = if (site.lastCode(phone) == "11111") "22222" else "11111"
        type(wrong, "", password)
        tap("ثبت‌نام و ورود")
        waitFor("کد تأیید وارد شده اشتباه است یا منقضی شده.")
        // A refused code must not create the account.
        assertFalse(site.users.containsKey(phone))
    }

    @Test
    fun knownPhoneLogsInWithPasswordAfterAWrongOne() {
        account("مهندس حسینی", signedIn = false); launch()
        type(phone); tap("ادامه")
        waitFor("خوش آمدید، مهندس حسینی")
        type("wrong-pass"); tap("ورود")
        waitFor("شماره یا رمز عبور اشتباه است.")
        // Replacement clears the wrong password instead of appending to it.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(password)
        tap("ورود")
        waitFor("طرح تازه")
        assertEquals("مهندس حسینی", ZentefenStore.signedInName)
        // The password must not be kept in preferences after login.
        assertFalse(prefs.contains("auth_password"))
    }

    @Test
    fun forgottenPasswordIsResetByCodeAndSignsIn() {
        account(signedIn = false); launch()
        type(phone); tap("ادامه")
        tap("فراموشی رمز عبور")
        tap("ارسال کد تأیید")
        waitFor("بازیابی رمز عبور و ورود")
        type(site.lastCode(phone)!!, "newpass99")
        tap("بازیابی رمز عبور و ورود")
        waitFor("طرح تازه")
        // Logging in directly with the new password shows that the reset changed it on the site.
        assertTrue(runBlocking { ApiClient.login(phone, "newpass99").ok })
    }

    @Test
    fun signOutFromSettingsReturnsToSignIn() {
        account(); launch()
        tap("تنظیمات")
        tap("خروج از حساب")
        tap("خروج")
        waitFor("ورود / ثبت‌نام")
        assertNull(ZentefenStore.signedInName)
        // scenario.let only fetches the application context; no local account may remain after
        // sign-out.
        assertFalse(ZentefenStore.hasAccount(scenario.let { ApplicationProvider.getApplicationContext() }))
    }

    @Test
    fun nextStartRestoresTheSessionAndSyncsProjects() {
        account()
        val name = serverProject()
        launch()
        waitFor(name)
    }
}
