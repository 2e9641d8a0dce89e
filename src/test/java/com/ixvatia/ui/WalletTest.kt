/*
 * Robolectric tests that drive the wallet page, its cards, withdrawal history, bank and
 * wallet-number details and the passbook against TestBackend, which every test resets first. setUp
 * stores user data for mobile 9876543210 in PreferenceManager, and the helpers send RetrofitClient
 * calls for that same mobile, so the pages and the direct calls act on one account. A tap is
 * followed by taking the started Intent from the application shadow and building the target
 * Activity from it, so the page receives whatever extras the app put there. Loads are
 * asynchronous, so each check first waits with waitUntil on the views it reads.
 */
package com.ixvatia.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Job 27 (the wallet page and its cards), job 31 (withdrawal history), job 32 (bank and UPI payout
 * details) and job 33 (passbook by date).
 */
@RunWith(RobolectricTestRunner::class)
class WalletTest {

    /**
     * A getter, so the application is looked up on each use rather than kept in a field.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The map + operator returns a new map, so helpers can add fields to this one without changing
     * it for later calls.
     */
    private val mobile = mapOf("mobile" to "9876543210")

    @Before
    fun setUp() {
        // Runs before every test, so each page sends this mobile unless a test saves another one.
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
    }

    /** The page the last tap started, built from the app's own Intent. */
    private fun <T : Activity> opened(page: Class<T>): T {
        var intent: Intent? = null
        // Polls because the tap may start the page only after asynchronous work; the target class
        // is checked before the page is built from that same Intent.
        waitUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(page.name, intent!!.component!!.className)
        return Robolectric.buildActivity(page, intent).setup().get()
    }

    /**
     * Built with no Intent and taken through setup, so its loads start at once.
     */
    private fun wallet() = Robolectric.buildActivity(WalletActivity::class.java).setup().get()

    /** The page a card of the wallet opens. */
    private fun <T : Activity> fromWallet(card: Int, page: Class<T>): T {
        // A new wallet page for each call, so earlier taps leave no state behind.
        wallet().findViewById<View>(card).performClick()
        return opened(page)
    }

    /**
     * Reads only the rows currently attached, childCount of them, in layout order.
     */
    private fun RecyclerView.texts(id: Int) =
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun theWalletShowsTheBackendBalanceAndItsCardsOpenTheirPages() {
        // The first account's backend balance is set to 2500, so the page must show the backend
        // figure and not the 1000.00 saved in setUp.
        TestBackend.reset(TestBackend.dataWith {
            getAsJsonArray("accounts")[0].asJsonObject.addProperty("balance", "2500")
        })
        // Reaches the wallet through the home page's bottom navigation, as a user would.
        Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            .findViewById<View>(R.id.bottomNavigation).findViewById<View>(R.id.bottom_wallet).performClick()
        var intent: Intent? = null
        waitUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(WalletActivity::class.java.name, intent!!.component!!.className)
        // The controller is kept so the wallet can be paused and resumed between card taps.
        val controller = Robolectric.buildActivity(WalletActivity::class.java, intent).setup()
        val wallet = controller.get()
        // Shown with two decimals: 2500 from the backend appears as 2500.00.
        waitUntil { wallet.tvWalletBalance.text == "2500.00" }

        mapOf(
            R.id.cardAddFunds to AddFundsActivity::class.java,
            R.id.cardWithdrawFunds to WithdrawFundsActivity::class.java,
            R.id.cardBankDetails to BankDetailsActivity::class.java,
            R.id.cardAddHistory to AddFundsHistoryActivity::class.java,
            R.id.cardWithdrawHistory to WithdrawHistoryActivity::class.java
        ).forEach { (card, page) ->
            wallet.findViewById<View>(card).performClick()
            // Each wait takes the next started Intent off the queue, so every check sees the
            // Intent of the latest tap only.
            waitUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
            assertEquals(page.name, intent!!.component!!.className)
            // The user comes back to the wallet before the next tap.
            controller.pause().resume()
        }
    }

    @Test
    fun withdrawalHistoryListsTheRequestsOrSaysThereAreNone() {
        TestBackend.reset()
        // With a freshly reset backend and no withdrawals, the page must show its empty state with
        // the withdrawal title.
        val none = fromWallet(R.id.cardWithdrawHistory, WithdrawHistoryActivity::class.java)
        val empty = none.findViewById<View>(R.id.emptyTransactionsContainer)
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(
            app.getString(R.string.empty_state_withdraw_title),
            empty.findViewById<TextView>(R.id.tvEmptyTitle).text.toString()
        )

        // A 600 request is placed directly on the backend, and the page is opened again afterwards
        // so that it loads the new history.
        runBlocking { RetrofitClient.apiService.submitWithdraw(mobile + ("amount" to "600")) }
        val page = fromWallet(R.id.cardWithdrawHistory, WithdrawHistoryActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rvTransactions)
        waitUntil { list.childCount > 0 }
        assertEquals(listOf(app.getString(R.string.txn_withdrawal)), list.texts(R.id.tvTxnTitle))
        // The amount is shown as a debit with the rupee sign and two decimals: 600 becomes
        // -₹600.00.
        assertEquals(listOf("-₹600.00"), list.texts(R.id.tvTxnAmount))
        assertEquals(listOf(app.getString(R.string.txn_pending)), list.texts(R.id.tvTxnStatus))
    }

    private fun storedBank() = runBlocking {
        // The !! operators make the test fail with a NullPointerException if the reply has no body
        // or no data.
        RetrofitClient.apiService.getBankDetails(mobile + ("action" to "get"))
    }.body()!!.data!!

    /**
     * Fills all four fields and presses save, so each call makes exactly one save attempt.
     */
    private fun BankDetailsActivity.enter(holder: String, account: String, ifsc: String, bank: String) {
        findViewById<EditText>(R.id.etAccountHolder).setText(holder)
        findViewById<EditText>(R.id.etAccountNumber).setText(account)
        findViewById<EditText>(R.id.etIfsc).setText(ifsc)
        findViewById<EditText>(R.id.etBankName).setText(bank)
        findViewById<View>(R.id.btnSaveBank).performClick()
    }

    /** Bank details with a Paytm number, stored on the backend as an earlier visit saved them. */
    private fun storeBank() = runBlocking {
        // Gives a Paytm number but no PhonePe number, which the page must show as Not Added.
        RetrofitClient.apiService.saveBankDetails(mobile + mapOf(
            "action" to "update", "account_holder" to "Ravi Kumar", "account_number" to "1234567890",
            "ifsc" to "SBIN0001234", "bank_name" to "SBI", "paytm" to "9876543210"
        ))
    }

    @Test
    fun storedBankDetailsAreShownAndNewOnesSaved() {
        TestBackend.reset()
        storeBank()
        val page = fromWallet(R.id.cardBankDetails, BankDetailsActivity::class.java)
        val holder = page.findViewById<EditText>(R.id.etAccountHolder)
        // Waits on the holder field because the stored details arrive only after the page has
        // opened.
        waitUntil { holder.text.toString() == "Ravi Kumar" }
        assertEquals("SBIN0001234", page.findViewById<EditText>(R.id.etIfsc).text.toString())
        assertEquals("9876543210", page.findViewById<TextView>(R.id.tvPaytmValue).text.toString())
        assertEquals("Not Added", page.findViewById<TextView>(R.id.tvPhonePeValue).text.toString())

        // The PhonePe number is typed into a dialog; the final check shows that it is sent with
        // the later save.
        page.findViewById<View>(R.id.cardPhonePe).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etDialogPaymentNumber).setText("9123456780")
        dialog.findViewById<View>(R.id.btnDialogPaymentUpdate).performClick()
        // The IFSC is typed in lower case, and the stored value is expected as HDFC0000123, so the
        // page upper-cases it before sending.
        page.enter("Ravi K", "5555666677", "hdfc0000123", "HDFC")

        waitUntil { ShadowToast.getTextOfLatestToast() == "Bank details saved successfully" }
        // The new bank fields must be saved together with the loaded Paytm number and the PhonePe
        // number from the dialog.
        val saved = storedBank()
        assertEquals(
            listOf("Ravi K", "5555666677", "HDFC0000123", "HDFC", "9876543210", "9123456780"),
            listOf(saved.accountHolder, saved.accountNumber, saved.ifsc, saved.bankName, saved.paytm, saved.phonepe)
        )
    }

    /** A load that fails (here the backend knows no such number) is told, and no save then blanks the stored wallet numbers. */
    @Test
    fun aFailedLoadIsToldAndNoSaveBlanksTheStoredWalletNumbers() {
        TestBackend.reset()
        storeBank()
        // An unknown mobile is saved before the page opens, so its load of the bank details fails.
        PreferenceManager(app).saveUserData("Ravi", "9000000009", 1, "0.00")
        val page = Robolectric.buildActivity(BankDetailsActivity::class.java).setup().get()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Could not load bank details" }

        // The known mobile is restored before saving, so an unchanged Paytm number proves that the
        // page itself refused the save, not the backend.
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
        page.enter("Ravi K", "5555666677", "HDFC0000123", "HDFC")
        assertEquals("Bank details not loaded. Please reopen this page.", ShadowToast.getTextOfLatestToast())
        assertEquals("9876543210", storedBank().paytm)
    }

    @Test
    fun anEmptyFieldAndAShortIfscAreNotSaved() {
        TestBackend.reset()
        val page = fromWallet(R.id.cardBankDetails, BankDetailsActivity::class.java)
        // An empty holder name must put an error on that field and send nothing.
        page.enter("", "5555666677", "HDFC0000123", "HDFC")
        assertEquals("Account holder name is required", page.findViewById<EditText>(R.id.etAccountHolder).error?.toString())
        // A seven-character IFSC is refused, because eleven characters are required.
        page.enter("Ravi K", "5555666677", "HDFC123", "HDFC")
        assertEquals("IFSC code must be 11 characters", page.findViewById<EditText>(R.id.etIfsc).error?.toString())
        // The stored holder is still empty, so neither attempt reached the backend.
        assertEquals("", storedBank().accountHolder)
    }

    /** A 10-point bid and a 500 deposit on the backend, where the passbook tests start. */
    private suspend fun bidTenAndDepositFiveHundred() {
        // A 10-point bid on the open session, taken from the balance at once.
        RetrofitClient.apiService.placeBid(mobile + mapOf(
            "game_name" to "Sunrise", "game_type" to "1", "amount" to 10, "session" to "open", "open_digit" to "5"
        ))
        // The deposit is sent with status success, so it counts in the balance.
        RetrofitClient.apiService.createDeposit(mobile + mapOf("amount" to "500", "utr" to "UTR1", "status" to "success"))
    }

    /** A past day's rows run from what the wallet held at that day's end, not from today's balance. */
    @Test
    fun aPastDayOfThePassbookRunsFromThatDaysClosingBalance() {
        TestBackend.reset()
        runBlocking {
            bidTenAndDepositFiveHundred()
            // After this call today holds only the 300 deposit, as the wait for one row shows, and
            // the day before holds the bid and the 500 deposit.
            TestBackend.backdateWalletEntries(1)
            RetrofitClient.apiService.createDeposit(mobile + mapOf("amount" to "300", "utr" to "UTR2", "status" to "success"))
        }
        wallet().findViewById<View>(R.id.bottomNavigation).findViewById<View>(R.id.bottom_passbook).performClick()
        val page = opened(PassbookActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rvTransactions)
        waitUntil { list.childCount == 1 }
        // Going back one day shows the two earlier rows. Today's 300 deposit comes after them, so
        // working back from today's balance (1490 + 300 = 1790) would give wrong figures.
        page.findViewById<View>(R.id.btnDatePrev).performClick()
        waitUntil { list.childCount == 2 }

        // Newest row first: the deposit moves 990 to 1490, and the bid before it moves 1000 to
        // 990.
        assertEquals(listOf("₹990.00", "₹1000.00"), list.texts(R.id.tvPrevBalance))
        assertEquals(listOf("₹1490.00", "₹990.00"), list.texts(R.id.tvCurrentBalance))
    }

    @Test
    fun thePassbookShowsTodaysEntriesWithRunningBalancesAndNoneOnAnotherDay() {
        TestBackend.reset()
        runBlocking {
            bidTenAndDepositFiveHundred()
            RetrofitClient.apiService.submitWithdraw(mobile + mapOf("amount" to "600"))
        }
        wallet().findViewById<View>(R.id.bottomNavigation).findViewById<View>(R.id.bottom_passbook).performClick()
        val page = opened(PassbookActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rvTransactions)
        waitUntil { list.childCount == 3 }
        assertEquals(
            listOf("Withdrawal (pending)", "Wallet Recharge • ₹500.00", "Bid Placed - Sunrise • ₹10.00"),
            list.texts(R.id.tvTitle)
        )
        // The pending withdrawal shows no amount, because it moves no money in the passbook.
        assertEquals(listOf("", "+₹500.00", "-₹10.00"), list.texts(R.id.tvTxnAmount))
        // The pending withdrawal moves no money in the passbook, so the day still opens at 1000.
        assertEquals(listOf("₹1490.00", "₹990.00", "₹1000.00"), list.texts(R.id.tvPrevBalance))
        // Traced oldest first: the bid takes 1000 to 990, the deposit takes 990 to 1490, and the
        // withdrawal leaves 1490.
        assertEquals(listOf("₹1490.00", "₹1490.00", "₹990.00"), list.texts(R.id.tvCurrentBalance))

        val yesterday = Calendar.getInstance().apply { add(Calendar.DATE, -1) }
        page.findViewById<View>(R.id.datePickerTouch).performClick()
        // Yesterday is picked in the page's own date dialog; pressing its positive button reloads
        // the list for that date.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.datePicker.updateDate(
            yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH)
        )
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val empty = page.findViewById<View>(R.id.emptyTransactionsContainer)
        // Nothing was backdated, so yesterday has no entries: the empty view shows, the list is
        // hidden, and the header shows the chosen date in the default locale.
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(View.GONE, list.visibility)
        assertEquals(
            SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(yesterday.time),
            page.findViewById<TextView>(R.id.tvPassbookDate).text.toString()
        )
    }
}
