/*
 * Robolectric tests of WithdrawFundsActivity, opened from the wallet's Withdraw card, that submit
 * amounts against TestBackend. They check the page's status line, its toasts and the balance the
 * backend reports afterwards. setUp calls Clock.middayClock before each test and tearDown undoes
 * it with Clock.restoreClock. One test moves the backend's withdrawal window an hour ahead, so
 * that the same 600 request is refused.
 */
package com.ixvatia.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixvatia.Clock
import com.ixvatia.R
import com.ixvatia.TestBackend
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.LanguageManager
import com.ixvatia.utils.PreferenceManager
import com.ixvatia.utils.SettingsManager
import com.ixvatia.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Job 30: a withdrawal request from the wallet, inside the settings' window and limits. */
@RunWith(RobolectricTestRunner::class)
class WithdrawFundsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Clock.middayClock()
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
    }

    @After
    fun tearDown() = Clock.restoreClock()

    /** The page as the wallet's Withdraw card opens it, once its settings have been fetched. */
    private fun openFromWallet(): WithdrawFundsActivity {
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        wallet.findViewById<View>(R.id.cardWithdrawFunds).performClick()
        var intent: android.content.Intent? = null
        // Takes the Intent the card started and builds the page from it, so the page receives the
        // wallet's extras.
        waitUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        val page = Robolectric.buildActivity(WithdrawFundsActivity::class.java, intent).setup().get()
        val balance = page.findViewById<TextView>(R.id.tvWithdrawAvailableBalance)
        // Waiting for the balance keeps withdraw from being pressed before the page has finished
        // loading.
        waitUntil { balance.text.endsWith("₹1000.00") }
        return page
    }

    private fun WithdrawFundsActivity.withdraw(amount: String) {
        findViewById<EditText>(R.id.etWithdrawAmount).setText(amount)
        findViewById<View>(R.id.btnSubmitWithdraw).performClick()
    }

    private fun backendBalance() = runBlocking {
        RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to "9876543210"))
    }.body()!!.data!!.balance

    @Test
    fun aWithdrawalInsideTheWindowIsSentHeldAndShown() {
        TestBackend.reset()
        val page = openFromWallet()
        page.withdraw("600")

        val status = page.findViewById<TextView>(R.id.tvWithdrawStatus)
        waitUntil { status.visibility == View.VISIBLE }
        assertTrue(status.text.toString(), status.text.startsWith("Last request: ₹600.00 • pending"))
        assertEquals("Withdrawal request submitted", ShadowToast.getTextOfLatestToast())
        // 600 out of 1000 leaves 400.00 on the backend, because the pending request is already
        // taken from the balance.
        assertEquals("400.00", backendBalance())
    }

    /** The window is checked on the clock in ASCII digits, also in a language that writes its own. */
    @Test
    fun aWithdrawalInsideTheWindowIsTakenWithTheAppInMarathi() {
        TestBackend.reset()
        val locale = Locale.getDefault()
        // Switching the language changes the default Locale, so the finally block restores it for
        // the tests that follow.
        LanguageManager.INSTANCE.set(app, "mr")
        try {
            openFromWallet().withdraw("600")
            waitUntil { ShadowToast.getTextOfLatestToast() == "Withdrawal request submitted" }
            assertEquals("400.00", backendBalance())
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun anAmountUnderTheMinimumAndARequestOutsideTheWindowAreRefused() {
        TestBackend.reset()
        openFromWallet().withdraw("100")
        // Checked straight after the tap with no wait, so the page must refuse 100 on its own and
        // at once.
        assertEquals("Minimum withdrawal is ₹500", ShadowToast.getTextOfLatestToast())

        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        // The window runs from one hour to two hours ahead, written as HH:mm, so the present time
        // lies outside it; at 12:00 it would be 13:00 to 14:00.
        val opens = LocalTime.now().plusHours(1).format(hhmm)
        TestBackend.reset(TestBackend.dataWith {
            getAsJsonObject("settings").addProperty("withdraw_open_time", opens)
            getAsJsonObject("settings").addProperty("withdraw_close_time", LocalTime.now().plusHours(2).format(hhmm))
        })
        val page = openFromWallet()
        // Waits until the new open time is stored, so the refusal is judged on this window and not
        // an earlier one.
        waitUntil { SettingsManager(app).getWithdrawOpenTime() == opens }
        page.withdraw("600")
        assertEquals(SettingsManager(app).getWithdrawTimeMessage(), ShadowToast.getTextOfLatestToast())
        // The balance stays at 1000.00, so the refused request took nothing.
        assertEquals("1000.00", backendBalance())
    }
}
