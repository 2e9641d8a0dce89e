/*
 * Robolectric tests of ProfileActivity and ChangePasswordActivity, each opened through a Home
 * drawer row and the Intent that Home starts. Results are checked both on screen and in the
 * TestBackend, read through RetrofitClient for the saved mobile. setUp resets the backend and
 * saves the user before each test, so an edit or a PIN change never carries over to the next test.
 * Client-side checks refuse with a toast and leave the backend's values unchanged. Only a wrong
 * current PIN is caught by the server, which these tests confirm by logging in directly.
 */
package com.ixvatia.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixvatia.R
import com.ixvatia.TestBackend
import com.ixvatia.network.LoginRequest
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import com.ixvatia.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.ZoneId

/** Jobs 43 and 44: the profile shown and edited, and a change of PIN. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestBackend.reset()
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
    }

    /** The page a drawer row of Home opens, built from the app's own Intent. */
    private fun <T : Activity> fromDrawer(row: Int, page: Class<T>): T {
        Robolectric.buildActivity(HomeActivity::class.java).setup().get().findViewById<View>(row).performClick()
        var intent: Intent? = null
        // Polls until Home starts the page, keeping the Intent it read because reading the queue
        // removes it.
        waitUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(page.name, intent!!.component!!.className)
        return Robolectric.buildActivity(page, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.enter(vararg fields: Pair<Int, String>, button: Int) {
        fields.forEach { (id, value) -> findViewById<EditText>(id).setText(value) }
        findViewById<View>(button).performClick()
    }

    /**
     * Reads the backend's stored profile directly, independent of what the screen shows.
     */
    private fun profile() = runBlocking {
        RetrofitClient.apiService.getProfile(mapOf("mobile" to "9876543210"))
    }.body()!!.data!!

    /**
     * Returns the whole body, so tests can check success for a good PIN and the message for a
     * refused one.
     */
    private fun login(pin: String) = runBlocking {
        RetrofitClient.apiService.login(LoginRequest("9876543210", pin))
    }.body()!!

    private fun openProfile() = fromDrawer(R.id.drawerRowSettings, ProfileActivity::class.java).also { page ->
        waitUntil { page.text(R.id.tvAccountStatus) == "Active" }
    }

    @Test
    fun theProfileIsShownAndAnEditIsSaved() {
        val page = openProfile()
        assertEquals("Ravi Kumar", page.text(R.id.tvProfileName))
        assertEquals("ravi@example.invalid", page.text(R.id.etProfileEmail))
        assertEquals("+91 9876543210", page.text(R.id.tvProfileMobile))
        // The reset backend's user is expected to have joined today in the Asia/Kolkata zone,
        // written in LocalDate's year-month-day form.
        assertEquals(LocalDate.now(ZoneId.of("Asia/Kolkata")).toString(), page.text(R.id.tvJoinedDate))

        page.enter(R.id.etProfileName to "Ravi Sharma", R.id.etProfileEmail to "ravi.sharma@example.invalid",
            button = R.id.btnSaveProfile)
        // Waits for the toast because the save goes through the backend before it is confirmed.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Profile updated successfully" }
        assertEquals("Ravi Sharma", page.text(R.id.tvProfileName))
        // Both the name and the email reached the backend, not only the header on screen.
        assertEquals("Ravi Sharma" to "ravi.sharma@example.invalid", profile().let { it.name to it.email })
    }

    @Test
    fun aTooShortNameOrABadEmailIsNotSent() {
        val page = openProfile()
        // A name of one character fails the two-character minimum.
        page.enter(R.id.etProfileName to "R", button = R.id.btnSaveProfile)
        assertEquals("Name must be at least 2 characters", ShadowToast.getTextOfLatestToast())
        page.enter(R.id.etProfileName to "Ravi Sharma", R.id.etProfileEmail to "ravi.sharma", button = R.id.btnSaveProfile)
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast())
        // Neither refused edit reached the backend; it still holds the reset values.
        assertEquals("Ravi Kumar" to "ravi@example.invalid", profile().let { it.name to it.email })
    }

    @Test
    fun aNewPinIsStoredAndLogsIn() {
        val page = fromDrawer(R.id.drawerRowPassword, ChangePasswordActivity::class.java)
        page.enter(R.id.etCurrentPassword to "1234", R.id.etNewPassword to "5678", R.id.etConfirmPassword to "5678",
            button = R.id.btnChangePassword)
        waitUntil { page.isFinishing }
        assertEquals("PIN changed successfully", ShadowToast.getTextOfLatestToast())
        // The new PIN logs in and the old one is refused, so the change replaced the PIN and did
        // not add a second one.
        assertEquals(true, login("5678").success)
        assertEquals("Invalid mobile number or PIN", login("1234").message)
    }

    @Test
    fun aPinChangeIsRefusedWithTheReason() {
        val page = fromDrawer(R.id.drawerRowPassword, ChangePasswordActivity::class.java)
        fun change(current: String, new: String, confirm: String) = page.enter(
            R.id.etCurrentPassword to current, R.id.etNewPassword to new, R.id.etConfirmPassword to confirm,
            button = R.id.btnChangePassword
        )
        // Each case breaks one rule and expects that rule's message; 1234 is the reset backend's
        // PIN, as the login checks show.
        change("", "5678", "5678")
        assertEquals("Please enter your current PIN", ShadowToast.getTextOfLatestToast())
        change("1234", "567", "567")
        assertEquals("New PIN must be at least 4 characters", ShadowToast.getTextOfLatestToast())
        change("1234", "5678", "5679")
        assertEquals("PINs do not match", ShadowToast.getTextOfLatestToast())
        // A new PIN equal to the current one is refused even though it matches the confirmation.
        change("1234", "1234", "1234")
        assertEquals("New PIN must differ from the current PIN", ShadowToast.getTextOfLatestToast())

        // The server checks the current PIN.
        change("1111", "5678", "5678")
        // Waits because this refusal comes back from the server; the PIN is left unchanged, so
        // 1234 still logs in.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Current PIN is incorrect" }
        assertEquals(true, login("1234").success)
    }
}
