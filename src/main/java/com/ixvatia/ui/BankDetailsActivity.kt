/*
 * Shows and edits the user's bank account and three wallet numbers inside the shared page frame.
 * onCreate inflates the form into the content container, wires the wallet cards and the save
 * button, then loads the stored details from the server using the mobile number kept in
 * preferences. Wallet numbers live only in fields of this activity. The edit dialog changes them
 * and their text views, and nothing reaches the server until save sends them with the form and
 * reloads on success. Requests run on the IO dispatcher, view updates switch back to Main, and
 * saving is refused until a load has succeeded.
 */
package com.ixvatia.ui

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BankDetailsActivity : BasePageActivity() {

    override fun getDrawerMenuId(): Int = R.id.nav_bank
    override fun getBottomMenuId(): Int = R.id.bottom_wallet

    private lateinit var etHolder          : EditText
    private lateinit var etAccount         : EditText
    private lateinit var etIfsc            : EditText
    private lateinit var etBank            : EditText
    private lateinit var btnSave           : Button
    private lateinit var tvPaytmValue      : TextView
    private lateinit var tvPhonePeValue    : TextView
    private lateinit var tvGpayValue       : TextView
    private lateinit var prefManager       : PreferenceManager
    /**
     * Nullable and read with safe calls, so setLoading does nothing when setupUI returned early
     * without inflating the layout.
     */
    private var loadingOverlay: FrameLayout? = null

    /**
     * Wallet numbers are held here between the load, dialog edits and the save request. An empty
     * string means not added and is shown as "Not Added".
     */
    private var paytmNumber   : String = ""
    private var phonepeNumber : String = ""
    private var gpayNumber    : String = ""
    // Set once the stored details have been read, so that a save never blanks wallet numbers the
    // page did not receive.
    private var detailsLoaded = false

    /**
     * Picks which number, label and text view the edit dialog reads and writes.
     */
    private enum class PaymentField {
        PAYTM,
        PHONEPE,
        GPAY
    }

    override fun pageTitleRes(): Int = R.string.funds_menu_bank_details

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.home_screen_bg))
        // Created before fetchBankDetails, which reads the mobile number from it.
        prefManager = PreferenceManager(this)
        setupUI()
        // Runs after setupUI because the fetch result is written into the views found there.
        fetchBankDetails()
    }

    override fun initialBottomSelection(): Int? = null

    /**
     * The wallet bar is rebuilt only when the bar, the balance text and an ImageView at child
     * index 0 all exist. Otherwise it is left as inflated.
     */
    override fun configureToolbarForPage() {
        val gold = ContextCompat.getColor(this, R.color.gold)
        val bgStart = ContextCompat.getColor(this, R.color.primary)
        val bgEnd = ContextCompat.getColor(this, R.color.primary_dark)
        (toolbar.parent as? View)?.setBackgroundResource(R.drawable.home_header_gradient)
        toolbar.setTitleTextColor(gold)
        applyDrawerIconColor(gold)
        findViewById<View>(R.id.notificationContainer)?.visibility = View.GONE

        val walletBar = findViewById<LinearLayout>(R.id.walletBar)
        val tvBalance = findViewById<TextView>(R.id.tvWalletBalance)
        // Taken before removeAllViews below, because index 0 no longer exists once the children
        // are removed.
        val walletIcon = walletBar?.getChildAt(0) as? ImageView
        if (walletBar != null && tvBalance != null && walletIcon != null) {
            // Children are re-added in a new order: balance text first, then the icon, so the icon
            // ends up on the right.
            walletBar.removeAllViews()
            walletBar.orientation = LinearLayout.HORIZONTAL
            walletBar.gravity = android.view.Gravity.CENTER_VERTICAL
            walletBar.setBackgroundResource(R.drawable.bg_toolbar_wallet_pill_filled)
            walletBar.setPadding(dp(10), dp(5), dp(10), dp(5))

            tvBalance.setTextColor(bgEnd)
            walletBar.addView(tvBalance, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(10)
            })

            walletIcon.setBackgroundResource(R.drawable.circle_white_filled)
            walletIcon.setImageResource(R.drawable.ic_wallet)
            walletIcon.setColorFilter(bgStart, PorterDuff.Mode.SRC_IN)
            walletIcon.setPadding(dp(7), dp(7), dp(7), dp(7))
            walletIcon.scaleType = ImageView.ScaleType.FIT_CENTER
            walletBar.addView(walletIcon, LinearLayout.LayoutParams(dp(32), dp(32)))
        }
        applyDrawerIconColor(bgStart)
    }

    /**
     * Trims the value and prefixes the rupee sign, so " 150.00 " becomes "₹150.00".
     */
    override fun formatToolbarBalance(value: String): String = "₹${value.trim()}"

    private fun setupUI() {
        // Inflate the content layout into the page container
        val container = contentContainer ?: return
        val inflater = LayoutInflater.from(this)
        // Inflated with attachToRoot false, so the view is added once, explicitly, by addView on
        // the next line.
        val view = inflater.inflate(R.layout.activity_bank_details, container, false)
        container.addView(view)

        etHolder          = view.findViewById(R.id.etAccountHolder)
        etAccount         = view.findViewById(R.id.etAccountNumber)
        etIfsc            = view.findViewById(R.id.etIfsc)
        etBank            = view.findViewById(R.id.etBankName)
        btnSave           = view.findViewById(R.id.btnSaveBank)
        loadingOverlay    = view.findViewById(R.id.loadingOverlay)
        tvPaytmValue      = view.findViewById(R.id.tvPaytmValue)
        tvPhonePeValue    = view.findViewById(R.id.tvPhonePeValue)
        tvGpayValue       = view.findViewById(R.id.tvGpayValue)

        val cardPaytm = view.findViewById<View>(R.id.cardPaytm)
        val cardPhonePe = view.findViewById<View>(R.id.cardPhonePe)
        val cardGpay = view.findViewById<View>(R.id.cardGpay)

        cardPaytm.setOnClickListener { showEditPaymentDialog(PaymentField.PAYTM) }
        cardPhonePe.setOnClickListener { showEditPaymentDialog(PaymentField.PHONEPE) }
        cardGpay.setOnClickListener { showEditPaymentDialog(PaymentField.GPAY) }

        btnSave.setOnClickListener { saveBankDetails() }
    }

    /**
     * Prefills the dialog with the current number and titles it "Add" when that number is blank
     * and "Edit" otherwise. Update stores the trimmed input with no format check; an empty input
     * clears the number. Close discards the edit.
     */
    private fun showEditPaymentDialog(field: PaymentField) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_edit_payment_number, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvDialogPaymentTitle)
        val etNumber = dialogView.findViewById<EditText>(R.id.etDialogPaymentNumber)
        val btnClose = dialogView.findViewById<ImageButton>(R.id.btnDialogPaymentClose)
        val btnUpdate = dialogView.findViewById<Button>(R.id.btnDialogPaymentUpdate)

        val (label, number) = when (field) {
            PaymentField.PAYTM -> "Paytm" to paytmNumber
            PaymentField.PHONEPE -> "PhonePe" to phonepeNumber
            PaymentField.GPAY -> "Google Pay" to gpayNumber
        }
        etNumber.setText(number)
        etNumber.hint = "$label Number"
        tvTitle.text = if (number.isBlank()) "Add $label Number" else "Edit $label Number"

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        // A transparent window background lets the inflated layout's own background show without
        // the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        btnClose.setOnClickListener { dialog.dismiss() }
        // Only the in-memory field and its text view change here; the server sees the new number
        // only when the bank form is saved.
        btnUpdate.setOnClickListener {
            val input = etNumber.text?.toString()?.trim().orEmpty()
            when (field) {
                PaymentField.PAYTM -> {
                    paytmNumber = input
                    tvPaytmValue.text = displayPaymentLine(paytmNumber)
                }
                PaymentField.PHONEPE -> {
                    phonepeNumber = input
                    tvPhonePeValue.text = displayPaymentLine(phonepeNumber)
                }
                PaymentField.GPAY -> {
                    gpayNumber = input
                    tvGpayValue.text = displayPaymentLine(gpayNumber)
                }
            }
            dialog.dismiss()
        }

        dialog.show()
        // The width is 88% of the screen, truncated. For example, 1080 px gives 950 px.
        val width = (resources.displayMetrics.widthPixels * 0.88f).toInt()
        dialog.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Whitespace-only input counts as blank, so "  " shows "Not Added".
     */
    private fun displayPaymentLine(number: String): String {
        return if (number.isBlank()) "Not Added" else number
    }

    private fun fetchBankDetails() {
        // With no stored mobile number nothing is requested, detailsLoaded stays false, and save
        // is refused.
        val mobile = prefManager.getUserMobile() ?: return
        setLoading(true)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val resp = RetrofitClient.apiService.getBankDetails(
                    mapOf("mobile" to mobile, "action" to "get")
                )
                withContext(Dispatchers.Main) {
                    setLoading(false)
                    // On an HTTP error, on success == false, or on a null data object, the fields
                    // are left as they are and the failure is told.
                    if (resp.isSuccessful && resp.body()?.success == true && resp.body()?.data != null) {
                        resp.body()?.data?.let { data ->
                            detailsLoaded = true
                            // Null values from the server become empty strings in the form.
                            etHolder.setText(data.accountHolder ?: "")
                            etAccount.setText(data.accountNumber ?: "")
                            etIfsc.setText(data.ifsc ?: "")
                            etBank.setText(data.bankName ?: "")
                            // Stored numbers are trimmed so that whitespace-only values count as
                            // not added.
                            paytmNumber = data.paytm?.trim().orEmpty()
                            phonepeNumber = data.phonepe?.trim().orEmpty()
                            gpayNumber = data.gpay?.trim().orEmpty()
                            tvPaytmValue.text = displayPaymentLine(paytmNumber)
                            tvPhonePeValue.text = displayPaymentLine(phonepeNumber)
                            tvGpayValue.text = displayPaymentLine(gpayNumber)
                        }
                    } else {
                        showToast("Could not load bank details")
                    }
                }
            } catch (e: Exception) {
                // A failed request hides the overlay and is told. The fields and wallet numbers
                // are left unchanged.
                withContext(Dispatchers.Main) {
                    setLoading(false)
                    showToast("Could not load bank details")
                }
            }
        }
    }

    /**
     * Validation is checked in order and stops at the first failure, which sets that field's error
     * and focus. The bank name is optional. The IFSC is uppercased before the length check, so
     * "abcd0123456" becomes "ABCD0123456" and passes at 11 characters.
     */
    private fun saveBankDetails() {
        val mobile  = prefManager.getUserMobile() ?: return
        val holder  = etHolder.text?.toString()?.trim() ?: ""
        val account = etAccount.text?.toString()?.trim() ?: ""
        val ifsc    = etIfsc.text?.toString()?.trim()?.uppercase() ?: ""
        val bank    = etBank.text?.toString()?.trim() ?: ""

        when {
            holder.isEmpty()  -> { etHolder.error  = "Account holder name is required";  etHolder.requestFocus();  return }
            account.isEmpty() -> { etAccount.error = "Account number is required";        etAccount.requestFocus(); return }
            ifsc.isEmpty()    -> { etIfsc.error     = "IFSC code is required";           etIfsc.requestFocus();     return }
            ifsc.length != 11 -> { etIfsc.error     = "IFSC code must be 11 characters"; etIfsc.requestFocus();     return }
        }
        // Checked after the field checks, so input errors are still flagged even when the details
        // have not loaded.
        if (!detailsLoaded) {
            showToast("Bank details not loaded. Please reopen this page.")
            return
        }

        setLoading(true)
        // Disabled while the request runs so that a second tap cannot send another save. Both the
        // response path and the exception path enable it again.
        btnSave.isEnabled = false

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Each wallet number is sent under several keys with the same value, and branch is
                // always sent empty.
                val resp = RetrofitClient.apiService.saveBankDetails(mapOf(
                    "mobile"                  to mobile,
                    "action"                  to "update",
                    "account_holder"          to holder,
                    "account_number"          to account,
                    "ifsc"                    to ifsc,
                    "bank_name"               to bank,
                    "branch"                  to "",
                    "phonepe"                 to phonepeNumber,
                    "phone_pe"                to phonepeNumber,
                    "gpay"                    to gpayNumber,
                    "google_pay"              to gpayNumber,
                    "googlepay"               to gpayNumber,
                    "paytm"                   to paytmNumber,
                    "paytm_no"                to paytmNumber
                ))
                withContext(Dispatchers.Main) {
                    setLoading(false)
                    btnSave.isEnabled = true
                    // A save counts as done only when the HTTP status is successful and the body
                    // reports success. A failure shows the server's message when present.
                    if (resp.isSuccessful && resp.body()?.success == true) {
                        showToast("Bank details saved successfully")
                        // Reload the details from the server
                        fetchBankDetails()
                    } else {
                        showToast(resp.body()?.message ?: "Failed to save bank details")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    setLoading(false)
                    btnSave.isEnabled = true
                    // Exceptions from the request are reported with their message; the form keeps
                    // the user's input.
                    showToast("Network error: ${e.message}")
                }
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        // GONE rather than INVISIBLE, so the hidden overlay takes up no layout space.
        loadingOverlay?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Scales by screen density and truncates. For example, 5 dp at density 2.625 is 13.125, which
     * gives 13 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
