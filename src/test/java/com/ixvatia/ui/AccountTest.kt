/*
 * Drives the account screens end to end under Robolectric. Each test resets the test backend,
 * builds every activity from the intent the screen before it started, types into fields, clicks
 * buttons, then checks toasts, started intents and stored preferences, and reads the backend
 * through RetrofitClient.apiService. Screens are chained by nextStarted, which takes intents off
 * the shadow application's queue one at a time. A test must therefore consume any intent it does
 * not check, as openLogin does with the permission request, before reading the one it wants.
 */
package com.ixvatia.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import com.ixvatia.R
import com.ixvatia.TestBackend
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.LanguageManager
import com.ixvatia.utils.PreferenceManager
import com.ixvatia.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 2-7, 9 and 10: language choice, log in, sign up (inline and on SignupActivity), forgot PIN,
 * the FCM token's failure branch, log out and the login screen's exit dialog.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * A getter rather than a stored value, so each use reads the application Robolectric holds for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Polls because a screen may start its next activity only after a background request answers.
     */
    private fun nextStarted(): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so successive calls yield successive
        // intents and none is seen twice.
        waitUntil { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * The login screen as the splash opens it once a language has been chosen. It first asks for
     * the notification permission (the system's prompt is another screen), which is taken off the
     * started intents so that the next one is what the test does.
     */
    private fun openLogin(): LoginActivity {
        // English is stored before the splash runs, so the splash goes straight to login and the
        // toast texts compared below are the English ones.
        LanguageManager.INSTANCE.set(app, "en")
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Built from the splash's own intent, so the login screen receives whatever the splash put
        // on it.
        val login = Robolectric.buildActivity(LoginActivity::class.java, nextStarted()).setup().get()
        // Asserting the action also proves that the login screen asks for the permission as soon
        // as it is created.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().action)
        return login
    }

    /**
     * Called on the window's decor view, so any field of the activity can be reached by its id.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The mobile-number step: enter it and press CONTINUE. */
    private fun LoginActivity.continueWith(mobile: String) {
        window.decorView.type(R.id.etMobile, mobile)
        // btnAction serves the mobile, PIN and inline sign-up steps alike; what it does depends on
        // which section is showing.
        findViewById<View>(R.id.btnAction).performClick()
    }

    /**
     * Waits instead of asserting at once because these toasts come after the server's answer; an
     * earlier toast with other text does not end the wait.
     */
    private fun toastBecomes(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Reads the balance from the backend rather than from preferences, so it checks what the
     * server recorded; the !! calls make a missing body or data fail the test.
     */
    private fun backendBalance(mobile: String) = runBlocking {
        RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
    }.body()!!.data!!.balance

    @Test
    fun hindiChosenOnFirstRunIsStoredAndUsedByTheNextScreenAndTheDrawerLeadsBack() {
        // No language is stored in this test, so the splash's first started intent is the language
        // picker.
        TestBackend.reset()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val picker = Robolectric.buildActivity(LanguageSelectActivity::class.java, nextStarted()).setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.langRecycler)
        // Rows arrive after a load, and only laid-out children are searched, so the Hindi row must
        // be among the first visible ones.
        waitUntil { list.childCount > 1 }
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvLangSubtitle).text == "Hindi" }
            .performClick()
        picker.findViewById<View>(R.id.btnSaveLanguage).performClick()

        // The choice is stored as the code "hi" before the next screen is started.
        assertEquals("hi", LanguageManager.INSTANCE.get(app))
        val next = nextStarted()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        // The new screen's configuration carries the chosen locale, so the language is applied
        // when a screen is created, not just stored.
        assertEquals("hi", login.resources.configuration.locales[0].language)

        // Home is built with a stored user; its drawer row must start the picker again.
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.drawerRowLanguage).performClick()
        assertEquals(LanguageSelectActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun anActiveMobileAndItsPinReachHome() {
        TestBackend.reset()
        val login = openLogin()
        login.continueWith("9876543210")
        // The PIN section appears only after the server has answered the mobile check, so typing
        // before it shows would be too early.
        waitUntil { login.findViewById<View>(R.id.passwordSection).visibility == View.VISIBLE }
        login.window.decorView.type(R.id.etPassword, "1234")
        login.findViewById<View>(R.id.btnAction).performClick()

        // Name, mobile and balance are those the backend sends back: the stored name is the
        // server's full name, not anything typed.
        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        val prefs = PreferenceManager(app)
        assertTrue(prefs.isLoggedIn())
        assertEquals("Ravi Kumar", prefs.getUserName())
        assertEquals("9876543210", prefs.getUserMobile())
        assertEquals("1000.00", prefs.getUserBalance())
        // The login screen finishes itself, so it is not left beneath Home.
        assertTrue(login.isFinishing)
    }

    @Test
    fun anInvalidMobileAWrongPinAndAnInactiveAccountAreRefused() {
        TestBackend.reset()
        val login = openLogin()
        val passwordSection = login.findViewById<View>(R.id.passwordSection)

        // This number is refused by the screen itself: the toast is there at once, with no wait,
        // and the PIN section never appears.
        login.continueWith("5876543210")
        assertEquals("Enter valid 10-digit mobile number", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, passwordSection.visibility)

        login.continueWith("9876543210")
        waitUntil { passwordSection.visibility == View.VISIBLE }
        login.window.decorView.type(R.id.etPassword, "9999")
        login.findViewById<View>(R.id.btnAction).performClick()
        // A wrong PIN keeps the user on the PIN step with the server's refusal as a toast.
        toastBecomes("Invalid mobile number or PIN")

        // Back from the PIN step returns to the mobile step.
        login.onBackPressed()
        // A number the backend holds as inactive is refused at the mobile step, before any PIN is
        // asked for.
        login.continueWith("9123456780")
        toastBecomes("Account inactive. Contact support.")
        assertEquals(View.GONE, passwordSection.visibility)
        // Across all three refusals no activity was started and no login was saved.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(PreferenceManager(app).isLoggedIn())
    }

    @Test
    fun anUnknownMobileSignsUpInlineWithTheWelcomeBonus() {
        TestBackend.reset()
        val login = openLogin()
        // A number the backend does not know opens the sign-up section instead of the PIN section.
        login.continueWith("9988776655")
        waitUntil { login.findViewById<View>(R.id.signupSection).visibility == View.VISIBLE }
        login.window.decorView.apply {
            type(R.id.etName, "Asha Rao")
            type(R.id.etPin, "5678")
            type(R.id.etPinConfirm, "5687")
        }
        login.findViewById<View>(R.id.btnAction).performClick()
        // The mismatch is caught before any sign-up request: the backend still reports the number
        // as unregistered.
        assertEquals(app.getString(R.string.pin_err_mismatch), ShadowToast.getTextOfLatestToast())
        assertEquals("Mobile number not registered", runBlocking {
            RetrofitClient.apiService.checkMobile(mapOf("mobile" to "9988776655"))
        }.body()!!.message)

        // Only the confirmation is corrected; the name and PIN typed earlier stay in their fields
        // and are used.
        login.window.decorView.type(R.id.etPinConfirm, "5678")
        login.findViewById<View>(R.id.btnAction).performClick()

        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("Signup successful", ShadowToast.getTextOfLatestToast())
        assertEquals("Asha Rao", PreferenceManager(app).getUserName())
        // The server credited the new account with a welcome bonus, read from the backend itself.
        assertEquals("50.00", backendBalance("9988776655"))
    }

    /** SignupActivity as the login screen's sign-up link opens it. */
    private fun openSignup(): SignupActivity {
        val login = openLogin()
        // The link starts SignupActivity; the login screen stays and is not checked further here.
        login.findViewById<View>(R.id.tvSignupLink).performClick()
        val intent = nextStarted()
        assertEquals(SignupActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SignupActivity::class.java, intent).setup().get()
    }

    private fun SignupActivity.signUp(name: String, mobile: String, pin: String) {
        window.decorView.apply {
            type(R.id.etName, name)
            type(R.id.etMobile, mobile)
            type(R.id.etPin, pin)
        }
        // Name, mobile and PIN are all typed before the single sign-up click.
        findViewById<View>(R.id.btnSignup).performClick()
    }

    @Test
    fun theSignupScreenFromTheLoginLinkRegistersAndReachesHome() {
        TestBackend.reset()
        openSignup().signUp("Asha Rao", "9988776655", "5678")

        assertEquals(HomeActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(PreferenceManager(app).isLoggedIn())
        assertEquals("50.00", backendBalance("9988776655"))
    }

    @Test
    fun theSignupScreenRefusesABadNameAndSendsARegisteredNumberToLogin() {
        TestBackend.reset()
        val signup = openSignup()
        // A name with a digit is refused with a toast, and nothing is started.
        signup.signUp("A1", "9988776655", "5678")
        assertEquals("Name must be at least 2 letters (A-Z only)", ShadowToast.getTextOfLatestToast())

        // A number the backend already knows is sent to the login screen with a toast instead of
        // being registered again.
        signup.signUp("Ravi Kumar", "9876543210", "5678")
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("Mobile number already registered", ShadowToast.getTextOfLatestToast())
        assertFalse(PreferenceManager(app).isLoggedIn())
    }

    @Test
    fun forgotPinOpensWhatsAppToSupportWithTheNumberAndName() {
        TestBackend.reset()
        val login = openLogin()
        login.continueWith("9876543210")
        waitUntil { login.findViewById<View>(R.id.passwordSection).visibility == View.VISIBLE }
        // Until the support contact has arrived the link asks to try later, so tap until it doesn't.
        val forgot = login.findViewById<View>(R.id.btnForgotPassword)
        // Each pass counts toasts, taps once, and ends only when the tap added no toast, which
        // means the link acted instead of asking to try later.
        waitUntil { val shown = ShadowToast.shownToastCount(); forgot.performClick(); ShadowToast.shownToastCount() == shown }

        // The started intent views a wa.me link: its path holds the support number, and its text
        // query carries the typed mobile, the server's name and the request.
        val whatsApp = nextStarted()
        assertEquals(Intent.ACTION_VIEW, whatsApp.action)
        assertEquals("wa.me", whatsApp.data!!.host)
        assertEquals("/919000000000", whatsApp.data!!.path)
        assertEquals("Number: 9876543210\nName: Ravi Kumar\nI forgot my password", whatsApp.data!!.getQueryParameter("text"))
    }

    @Test
    fun aFailedFcmTokenRequestLeavesTheLoginScreenUsableAndStoresNoToken() {
        TestBackend.reset()
        val login = openLogin()
        // Asks for the messaging token and waits for the task; in this environment it completes
        // unsuccessfully, which is the branch under test.
        val token = FirebaseMessaging.getInstance().token
        waitUntil { token.isComplete }
        assertFalse(token.isSuccessful)

        // No token was stored, and the login screen still runs its mobile step and stays open.
        assertNull(PreferenceManager(app).getFirebaseToken())
        login.continueWith("9876543210")
        waitUntil { login.findViewById<View>(R.id.passwordSection).visibility == View.VISIBLE }
        assertFalse(login.isFinishing)
    }

    @Test
    fun logoutFromTheDrawerClearsTheUserAndStartsLoginInANewTask() {
        TestBackend.reset()
        val prefs = PreferenceManager(app)
        prefs.saveUserData("Ravi", "9876543210", 1, "1000.00")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The logout row clears the stored user at once, before the started intent is read.
        home.findViewById<View>(R.id.drawerRowLogout).performClick()

        assertFalse(prefs.isLoggedIn())
        assertNull(prefs.getUserMobile())
        val login = nextStarted()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Exactly these two flags, so login starts in a new task with Home and everything beneath
        // it removed.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(home.isFinishing)
    }

    @Test
    fun backOnTheLoginScreenAsksBeforeLeaving() {
        TestBackend.reset()
        val login = openLogin()

        // The first Back shows the exit dialog instead of finishing.
        login.onBackPressed()
        val stay = ShadowDialog.getLatestDialog()
        assertEquals(login.getString(R.string.exit_dialog_title_login),
            stay.findViewById<TextView>(R.id.tvExitTitle).text.toString())
        // Stay only dismisses the dialog and leaves the screen open.
        stay.findViewById<View>(R.id.btnExitStay).performClick()
        assertFalse(stay.isShowing)
        assertFalse(login.isFinishing)

        login.onBackPressed()
        // A second Back shows a fresh dialog, and Leave finishes the login screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnExitLeave).performClick()
        assertTrue(login.isFinishing)
    }
}
