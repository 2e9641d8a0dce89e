/*
 * Robolectric tests that reset the TestBackend, store some launch state and then start
 * SplashActivity to see which screen it opens. The route depends on the stored state. With no
 * language it goes to the language choice, with a language alone it goes to login, and with a
 * language plus saved user data it goes to Home. When the data raises app_version's
 * latest_version_code, the splash shows the update dialog and opens nothing.
 */
package com.ixvatia.ui

import android.content.Intent
import com.ixvatia.TestBackend
import com.ixvatia.utils.LanguageManager
import com.ixvatia.utils.PreferenceManager
import com.ixvatia.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 1: the splash animation and update check, then the route to the first screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds the splash and polls until it starts something, because the route comes only after
     * its animation and update check.
     */
    private fun launchSplash(): Intent {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        var next: Intent? = null
        // Robolectric removes the Intent from its queue when nextStartedActivity is read, so the
        // lambda keeps the one it finds in next instead of reading the queue again.
        waitUntil { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    @Test
    fun freshInstallGoesToLanguageChoice() {
        // Reset first so that no language or login left by an earlier test steers the route.
        TestBackend.reset()
        assertEquals(LanguageSelectActivity::class.java.name, launchSplash().component!!.className)
    }

    @Test
    fun chosenLanguageGoesToLogin() {
        TestBackend.reset()
        LanguageManager.INSTANCE.set(app, "en")
        assertEquals(LoginActivity::class.java.name, launchSplash().component!!.className)
    }

    @Test
    fun loggedInUserGoesHome() {
        TestBackend.reset()
        LanguageManager.INSTANCE.set(app, "en")
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
        assertEquals(HomeActivity::class.java.name, launchSplash().component!!.className)
    }

    @Test
    fun newerVersionKeepsSplashWaitingWithTheUpdateDialog() {
        TestBackend.reset(TestBackend.dataWith {
            // Raising latest_version_code in the default data is what makes the splash find an
            // update.
            getAsJsonObject("app_version").addProperty("latest_version_code", 2)
        })
        LanguageManager.INSTANCE.set(app, "en")
        Robolectric.buildActivity(SplashActivity::class.java).setup()

        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Well past the animation and its hold, nothing has been opened.
        var waited = 0
        // A fixed wait: the condition is false for 80 polls and only turns true on the 81st call.
        waitUntil { ++waited > 80 }
        // Null shows that the open dialog held the splash from routing, while the assertion below
        // shows the dialog was never dismissed.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
