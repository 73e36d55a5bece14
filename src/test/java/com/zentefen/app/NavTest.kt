/*
 * Checks navigation: the bottom tabs keep a back stack, and the deep links history=1 and new=1
 * open the library or the gallery picker over home.
 */
package com.zentefen.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NavTest : AppTest() {

    @Test
    fun bottomNavMovesBetweenTabsAndBackReturns() {
        account(); launch()
        waitFor("طرح تازه")
        tap("کتابخانه")
        waitFor("پروژه‌ها")
        tap("تنظیمات")
        waitFor("پوسته")
        // Back pops to the previously opened tab, not straight to home.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("پروژه‌ها")
    }

    @Test
    fun historyLinkOpensLibraryAndBackGoesHome() {
        account(); launch("zentefen://open?history=1")
        waitFor("پروژه‌ها")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("طرح تازه")
    }

    @Test
    fun newLinkLaunchesGalleryPicker() {
        account(); launch("zentefen://open?new=1")
        waitFor("طرح تازه")
        rule.waitForIdle()
        // The ?. chain turns a missing picker into a failed comparison with null rather than an
        // exception.
        scenario.onActivity { assertEquals("android.provider.action.PICK_IMAGES", shadowOf(it).nextStartedActivityForResult?.intent?.action) }
    }

    @Test
    fun guideOpensFromHome() {
        account(); launch()
        tap("یادگیری نحوه استفاده")
        waitFor("عکس حتماً افقی باشد!")
    }
}
