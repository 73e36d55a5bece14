/*
 * Drives the account screens of the running app and checks each result on the shared site server's
 * users, orders and messages, not only on screen. Each test stores a signed-in account with
 * account(), launches MainActivity, then reaches controls by visible text or with tapBeside.
 * openProfile reaches the profile screen the same way for the tests that start there. Because the
 * server lives for the whole JVM, assertions filter by this test's phone.
 */
package com.zentefen.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.zentefen.app.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
    /**
     * Signs in, launches, taps the control beside the given label and waits for the rename entry,
     * so callers start on the profile screen.
     */
    private fun openProfile() { account(); launch(); tapBeside("طرح تازه"); waitFor("ویرایش نام") }

    @Test
    fun settingsAreKeptForTheNextStart() {
        account(); launch()
        tap("تنظیمات")
        tapBeside("پوسته")
        tapBeside("ارقام فارسی")
        // The wait covers the asynchronous save. Both flags are read from the app's singletons,
        // and the two taps must leave dark on and numerals off.
        rule.waitUntil(5_000) { ZentefenStore.dark && !ZentefenPrefs.numeralsOn }
        // Closes the activity and clears the in-memory store and ZentefenPrefs, so the check after
        // relaunch passes only if both values were reloaded from storage.
        scenario.close(); resetStore(); ZentefenPrefs.reset()
        launch()
        rule.waitUntil(5_000) { ZentefenStore.dark && !ZentefenPrefs.numeralsOn }
    }

    @Test
    fun settingsShowTheAccountAndSaveAnEditedName() {
        account(); launch()
        tap("تنظیمات")
        tapBeside("مهندس رضوانی")
        // Two letters is below the site's minimum: update_profile trims the name and refuses
        // anything shorter than three characters.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("ab")
        // The same control beside the name line submits the edit.
        tapBeside("مهندس رضوانی")
        waitFor("نام و نام خانوادگی باید حداقل ۳ حرف باشد.")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("مهندس کریمی")
        tapBeside("مهندس رضوانی")
        waitFor("نام شما به‌روزرسانی شد.")
        // Reads the name from the site's user map, which proves the request reached
        // update_profile.
        assertEquals("مهندس کریمی", site.users.getValue(phone).fullname)
    }

    @Test
    fun profileRenamesTheAccount() {
        openProfile()
        tap("ویرایش نام")
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("مهندس کریمی")
        tap("ذخیره")
        waitFor("نام شما به‌روزرسانی شد.")
        assertEquals("مهندس کریمی", site.users.getValue(phone).fullname)
    }

    @Test
    fun profileChangesThePasswordOnlyWithTheCurrentOneAndAMatchingRepeat() {
        openProfile()
        tap("تغییر رمز عبور")
        // Fields are current, new and repeat. The site's change_password never compares a repeat,
        // so the mismatch message must come from the app before any request is sent.
        type("wrong-pass", "newpass99", "newpass00"); tap("ثبت رمز جدید")
        waitFor("تکرار رمز عبور جدید مطابقت ندارد.")
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement("newpass99"); tap("ثبت رمز جدید")
        waitFor("رمز عبور فعلی اشتباه است.")
        // With the repeat fixed, only the wrong current password is left, and the site rejects it.
        // Correcting it lets the site rehash the new password, which the login below confirms.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(password); tap("ثبت رمز جدید")
        waitFor("رمز عبور تغییر کرد.")
        assertTrue(runBlocking { ApiClient.login(phone, "newpass99").ok })
    }

    @Test
    fun unpaidMyketPurchaseAddsNoCredit() {
        openProfile()
        tap("اعتبار حساب")
        waitFor("اعتبار باقی‌مانده")
        // A substring match combined with a click action selects the pack's button rather than
        // plain text that carries the same words.
        tap(hasText("۵ نقشه", substring = true) and hasClickAction())
        tap(hasText("پرداخت", substring = true) and hasClickAction())
        // The site confirms a purchase only with a pending order for that pack plus a non-blank
        // token and signature. Otherwise it answers invalid_purchase and changes nothing.
        waitFor("پرداخت انجام نشد.")
        // One is the credit every new User starts with.
        assertEquals(1, site.users.getValue(phone).credits)
        assertTrue(site.orders.filter { it.phone == phone }.none { it.status == "paid" })
    }

    @Test
    fun contactRefusesEmptyFieldsAndSendsAFilledForm() {
        account(); launch()
        tap("تنظیمات")
        // The contact entry lies below the first screen of settings, so the scrollable list is
        // swiped up first.
        rule.onNode(hasScrollAction()).performTouchInput { swipeUp(durationMillis = 600) }
        tap("تماس با ما")
        tap("ارسال درخواست")
        waitFor("نام، شماره تماس و متن پیام الزامی است.")
        // Messages from every test share one list, so only this phone's entries count.
        assertTrue(site.messages.isEmpty() || site.messages.none { it.optString("phone") == phone })
        type("مهندس رضوانی", phone, "تهران", "پشتیبانی", "کروکی بارگذاری نمی‌شود.")
        tap("ارسال درخواست")
        // Sending is asynchronous, so the test polls the server's list for up to ten seconds.
        rule.waitUntil(10_000) { site.messages.any { it.optString("phone") == phone } }
        assertEquals("کروکی بارگذاری نمی‌شود.", site.messages.last { it.optString("phone") == phone }.optString("message"))
    }
}
