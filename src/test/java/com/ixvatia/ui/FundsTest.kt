/*
 * Drives the add-funds and deposit-history screens under Robolectric and checks two things: what
 * the app sends out, and what TestBackend ends up storing. Each test resets the backend, then
 * reaches its screen by clicking a wallet card and rebuilding the activity from the Intent the app
 * really started, so the navigation is tested as well. Deposit tests register a handler for upi
 * links, enter an amount and capture the outgoing payment Intent. They then return a UPI response
 * string as the activity result. Balance and history are read straight through the API client, not
 * from the UI.
 */
package com.ixvatia.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvatia.R
import com.ixvatia.TestBackend
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import com.ixvatia.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 28 (add funds by UPI) and job 29 (deposit history). */
@RunWith(RobolectricTestRunner::class)
class FundsTest {

    /**
     * A getter, so each access asks RuntimeEnvironment for the current application rather than
     * keeping the one seen when the instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The mobile matches the one saved in setUp, so API reads below look at the same account the
     * screens act on.
     */
    private val mobile = mapOf("mobile" to "9876543210")

    @Before
    fun setUp() {
        // The 1000.00 here is the starting balance that the balance assertions compare against.
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
    }

    /** The page a card of the wallet opens, built from the app's own Intent. */
    private fun <T : Activity> fromWallet(card: Int, page: Class<T>): T {
        // The new page may start after the click returns, so the next lines poll for it rather
        // than reading once.
        Robolectric.buildActivity(WalletActivity::class.java).setup().get().findViewById<View>(card).performClick()
        var intent: Intent? = null
        // nextStartedActivity removes the Intent from Robolectric's queue, so the loop keeps the
        // first non-null one it sees.
        waitUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        // Checks the card's target before building it, so a wrong route fails here and not later
        // as a confusing missing view.
        assertEquals(page.name, intent!!.component!!.className)
        // Building from the captured Intent keeps whatever extras the app put on it.
        return Robolectric.buildActivity(page, intent).setup().get()
    }

    /** A UPI app on the device: an activity that takes upi:// links. */
    private fun installUpiApp() {
        val pay = ComponentName("com.phonepe.app", "com.phonepe.app.PayActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(pay)
            addIntentFilterForActivity(pay, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("upi")
            })
        }
    }

    /**
     * A rejected amount shows up as a toast, so callers check the toast and the started-activity
     * queue, not an exception.
     */
    private fun AddFundsActivity.deposit(amount: String) {
        findViewById<EditText>(R.id.etAmount).setText(amount)
        findViewById<View>(R.id.btnSubmitAddFunds).performClick()
    }

    /** The Intent the page handed to the UPI app, once it has. */
    private fun AddFundsActivity.paymentIntent(): Intent {
        var started: Intent? = null
        waitUntil { started = shadowOf(app).nextStartedActivity; started != null }
        return started!!
    }

    /**
     * Returns RESULT_OK to the page for the given pay Intent, with the UPI reply as a key=value
     * string in the "response" extra.
     */
    private fun AddFundsActivity.upiReplies(pay: Intent, response: String) =
        shadowOf(this).receiveResult(pay, Activity.RESULT_OK, Intent().putExtra("response", response))

    /**
     * getWalletBalance is a suspend call, hence runBlocking; the !! chain fails the test on an
     * error or empty body.
     */
    private fun backendBalance() = runBlocking {
        RetrofitClient.apiService.getWalletBalance(mobile)
    }.body()!!.data!!.balance

    private fun history() = runBlocking {
        RetrofitClient.apiService.getWalletHistory(mobile)
    }.body()!!.data!!.items!!

    @Test
    fun aSuccessfulUpiPaymentIsRecordedAndCredited() {
        TestBackend.reset()
        installUpiApp()
        val page = fromWallet(R.id.cardAddFunds, AddFundsActivity::class.java)
        page.deposit("500")

        val pay = page.paymentIntent()
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertEquals("com.phonepe.app", pay.`package`)
        val uri = pay.data!!
        // The URI carries a query, so scheme and host are joined to compare only the base.
        assertEquals("upi://pay", "${uri.scheme}://${uri.host}")
        assertEquals("bheedu555@upi", uri.getQueryParameter("pa"))
        assertEquals("500", uri.getQueryParameter("am"))
        assertEquals("INR", uri.getQueryParameter("cu"))
        // tr is generated by the page and its value is not fixed; the test checks only that it is
        // echoed in tn, in the reply's txnRef and in the stored remark.
        val ref = uri.getQueryParameter("tr")!!
        assertEquals("Deposit $ref", uri.getQueryParameter("tn"))

        // responseCode 00 with Status SUCCESS is the success case, and txnRef echoes the page's
        // reference.
        page.upiReplies(pay, "txnId=UPI42&responseCode=00&Status=SUCCESS&txnRef=$ref")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Deposit successful! Balance updated." }
        // 1000.00 plus the 500 deposit gives 1500.00.
        assertEquals("1500.00", backendBalance())
        // single() fails on zero or on several entries, so a deposit recorded twice fails the
        // test.
        val recorded = history().single()
        assertEquals(listOf("deposit", "success", "500.00", "UPI deposit $ref"),
            listOf(recorded.mode, recorded.status, recorded.amount, recorded.remark))
    }

    /** A payment the UPI app reports neither done nor failed is recorded as pending, crediting nothing yet. */
    @Test
    fun aPendingUpiPaymentIsRecordedAsPending() {
        TestBackend.reset()
        installUpiApp()
        val page = fromWallet(R.id.cardAddFunds, AddFundsActivity::class.java)
        page.deposit("500")
        // SUBMITTED with responseCode 01 is neither SUCCESS nor FAILURE, and this reply carries no
        // txnRef.
        page.upiReplies(page.paymentIntent(), "txnId=UPI44&responseCode=01&Status=SUBMITTED")

        waitUntil { ShadowToast.getTextOfLatestToast() == "Deposit recorded. Balance will update shortly." }
        // Still 1000.00: a pending deposit is stored but adds nothing to the balance.
        assertEquals("1000.00", backendBalance())
        val recorded = history().single()
        assertEquals(listOf("deposit", "pending", "500.00"), listOf(recorded.mode, recorded.status, recorded.amount))
    }

    @Test
    fun anAmountUnderTheMinimumAndAFailedPaymentRecordNothing() {
        TestBackend.reset()
        installUpiApp()
        val page = fromWallet(R.id.cardAddFunds, AddFundsActivity::class.java)
        // 50 is below the ₹100 minimum.
        page.deposit("50")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Minimum deposit is ₹100" }
        // The rejected amount must not launch any payment.
        assertNull(shadowOf(app).nextStartedActivity)

        page.deposit("500")
        // FAILURE with responseCode ZD; unlike the pending case, it must leave no history entry at
        // all.
        page.upiReplies(page.paymentIntent(), "txnId=UPI43&responseCode=ZD&Status=FAILURE")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Payment cancelled" }
        assertEquals("1000.00", backendBalance())
        assertTrue(history().isEmpty())
    }

    @Test
    fun depositHistoryListsTheSuccessfulDepositsOnly() {
        TestBackend.reset()
        // Seeds the backend directly: a successful deposit of 500, a pending one of 300 and a
        // withdrawal of 600. Only the first should reach the list.
        runBlocking {
            RetrofitClient.apiService.createDeposit(mobile + mapOf("amount" to "500", "utr" to "UTR1", "status" to "success"))
            RetrofitClient.apiService.createDeposit(mobile + mapOf("amount" to "300", "utr" to "UTR2", "status" to "pending"))
            RetrofitClient.apiService.submitWithdraw(mobile + ("amount" to "600"))
        }
        val page = fromWallet(R.id.cardAddHistory, AddFundsHistoryActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rvTransactions)
        waitUntil { list.childCount > 0 }
        // Reads one TextView from every row currently laid out in the list.
        fun texts(id: Int) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
        assertEquals(listOf(app.getString(R.string.txn_deposit)), texts(R.id.tvTxnTitle))
        assertEquals(listOf("+₹500.00"), texts(R.id.tvTxnAmount))
        assertEquals(listOf("UPI deposit UTR1"), texts(R.id.tvTxnSubtitle))
    }
}
