package com.ixvatia.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixvatia.R
import com.ixvatia.network.ContactResponse
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import com.ixvatia.utils.SettingsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

class AddFundsActivity : BasePageActivity() {

    override fun getDrawerMenuId(): Int = R.id.nav_wallet
    override fun getBottomMenuId(): Int = R.id.bottom_wallet

    /**
     * Both views stay null until the toolbar and layout are built; renderBalance writes through
     * safe calls, so a balance that arrives earlier is silently skipped.
     */
    private var tvAvailableBalanceCard: TextView? = null
    private var tvDepositToolbarBalanceBadge: TextView? = null

    lateinit var settingsManager: SettingsManager
    private lateinit var prefManager: PreferenceManager
    /**
     * Matched case-insensitively against fixed keys in resolveInstalledUpiPackage; a key not
     * listed there makes the flow fall back to the system chooser.
     */
    var selectedUpi = "phonepe"
    private lateinit var upiPaymentLauncher: ActivityResultLauncher<Intent>
    /**
     * True only while finalizeDepositOnServer waits for completeDeposit; startUpiFlow also refuses
     * to start a payment during that window.
     */
    private var isSubmittingDeposit = false
    /**
     * Set just before each payment launch and sent as the "utr" field, so a reply is always
     * matched to the most recent launch.
     */
    private var lastTxnRef: String? = null
    /**
     * Kept as the exact trimmed text the user entered, because the URI and the server request both
     * take the amount as a string.
     */
    private var pendingAmount = ""

    /**
     * Filled from the contact response; launching is refused while this is blank.
     */
    var payeeVpa = ""

    private val payeeName = "SAMPLE PAYEE"

    var whatsappNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // registerForActivityResult must be called before the activity is started, so it is done
        // first in onCreate.
        upiPaymentLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                handleUpiResponse(result.data, result.resultCode)
            }
        super.onCreate(savedInstanceState)
        // This lookup relies on the base class having built its views during super.onCreate.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.home_screen_bg))

        prefManager = PreferenceManager(this)
        settingsManager = SettingsManager(this)

        // setupUI must run first, because updateDepositLimitsUI looks up the warning text inside
        // the inflated layout and silently returns if it is not there yet.
        setupUI()
        fetchSettings()
        fetchContactInfo()
        // Runs last so it replaces whatever bottom navigation listener the base class installed.
        overrideBottomNavForAddFunds()
    }

    override fun pageTitleRes(): Int = R.string.toolbar_deposit_funds
    /**
     * Null because overrideBottomNavForAddFunds selects the wallet tab itself once its own
     * listener is in place.
     */
    override fun initialBottomSelection(): Int? = null

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        // Only settings are reloaded on refresh, which updates the minimum deposit text; contact
        // data keeps its first values.
        fetchSettings()
    }


    /**
     * Replaces the shared wallet bar with a round balance badge followed by a wallet icon.
     */
    override fun configureToolbarForPage() {
        val primary = ContextCompat.getColor(this, R.color.primary)
        try {
            val gold = ContextCompat.getColor(this, R.color.gold)
            val primaryDark = ContextCompat.getColor(this, R.color.primary_dark)

            (toolbar.parent as? View)?.setBackgroundResource(R.drawable.home_header_gradient)
            toolbar.setTitleTextColor(gold)
            applyDrawerIconColor(gold)
            findViewById<View>(R.id.notificationContainer)?.visibility = View.GONE

            // Returning from here still runs the finally block.
            val walletBar = findViewById<LinearLayout>(R.id.walletBar) ?: return
            // The base balance text is hidden because the badge built below shows the balance
            // instead.
            tvWalletBalance.visibility = View.GONE
            walletBar.removeAllViews()
            walletBar.orientation = LinearLayout.HORIZONTAL
            walletBar.gravity = Gravity.CENTER_VERTICAL
            walletBar.setBackgroundResource(R.drawable.bg_toolbar_wallet_pill_outline)
            walletBar.setPadding(dp(10), dp(5), dp(10), dp(5))

            val badgeSize = dp(26)
            val badgeText = TextView(this).apply {
                setTextColor(primaryDark)
                textSize = 11f
                gravity = Gravity.CENTER
                includeFontPadding = false
            }
            // Stored so renderBalance can update the badge later.
            tvDepositToolbarBalanceBadge = badgeText

            val badge = FrameLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(badgeSize, badgeSize)
                setBackgroundResource(R.drawable.circle_primary_filled)
                addView(
                    badgeText,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                    )
                )
            }

            val walletIcon = ImageView(this).apply {
                setBackgroundResource(R.drawable.circle_white_filled)
                setImageResource(R.drawable.ic_wallet)
                setColorFilter(primary, PorterDuff.Mode.SRC_IN)
                val pad = dp(5)
                setPadding(pad, pad, pad, pad)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            val iconParams = LinearLayout.LayoutParams(dp(28), dp(28)).apply {
                marginStart = dp(8)
            }

            walletBar.addView(badge)
            walletBar.addView(walletIcon, iconParams)
        } catch (e: Exception) {
            Log.e("AddFundsActivity", "Toolbar setup failed", e)
        } finally {
            // The finally block runs on every path, so the drawer icon ends in the primary colour
            // whether setup succeeded, returned early or threw.
            applyDrawerIconColor(primary)
        }
    }

    /**
     * Truncates toward zero; at density 2.75, dp(10) is 27.5 and becomes 27.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * Keeps the integer part and shortens it to fit the badge: "12345.67" gives "12345", while
     * "123456.00" gives "1234…". Input such as ".5" has a blank integer part, so the whole string
     * is used instead.
     */
    private fun balanceBadgeDigits(balance: String): String {
        val digits = balance.substringBefore(".").ifBlank { balance }
        return if (digits.length > 5) "${digits.take(4)}…" else digits
    }
    /**
     * Without the container there is nowhere to show the form, so the screen closes instead of
     * staying empty.
     */
    private fun setupUI() {
        val container = contentContainer
        if (container == null) {
            Log.e("AddFundsActivity", "contentContainer is null")
            showToast("Could not load deposit screen")
            finish()
            return
        }

        try {
            container.removeAllViews()
            // Inflated with attachToRoot false and then added explicitly, after the old children
            // have been cleared.
            val view = LayoutInflater.from(this).inflate(R.layout.activity_add_funds, container, false)
            container.addView(view)
            bindDepositContent(view)
        } catch (e: Exception) {
            Log.e("AddFundsActivity", "Failed to inflate deposit layout", e)
            showToast("Could not open deposit screen")
            finish()
        }
    }

    private fun bindDepositContent(view: View) {
        val etAmount = view.findViewById<EditText>(R.id.etAmount)
        val btnSubmit = view.findViewById<Button>(R.id.btnSubmitAddFunds)

        view.findViewById<TextView>(R.id.tvDepositUserName).text =
            prefManager.getUserName() ?: "User"
        view.findViewById<TextView>(R.id.tvDepositUserMobile).text =
            prefManager.getUserMobile() ?: ""

        tvAvailableBalanceCard = view.findViewById(R.id.tvAvailableBalanceCard)
        view.findViewById<ImageView>(R.id.ivDepositLogo)?.setImageResource(R.drawable.addwallet)

        view.findViewById<LinearLayout>(R.id.rowDepositSupport).setOnClickListener {
            openWhatsAppSupport()
        }

        // Each quick button writes its value into the field and moves the cursor to the end, so
        // later typing adds to the number.
        val quickAmounts = listOf(
            R.id.btnQuickAmount50 to 50,
            R.id.btnQuickAmount100 to 100,
            R.id.btnQuickAmount200 to 200,
            R.id.btnQuickAmount500 to 500,
            R.id.btnQuickAmount1000 to 1000,
            R.id.btnQuickAmount2000 to 2000,
            R.id.btnQuickAmount5000 to 5000,
            R.id.btnQuickAmount10000 to 10000
        )
        quickAmounts.forEach { (buttonId, amount) ->
            view.findViewById<TextView>(buttonId).setOnClickListener {
                etAmount.setText(amount.toString())
                etAmount.setSelection(etAmount.text?.length ?: 0)
            }
        }

        btnSubmit.setOnClickListener {
            // The checks below reject empty text; they also reject text that does not parse as an
            // Int, which covers letters and values past Int.MAX_VALUE, and any value of zero or
            // less.
            val amountStr = etAmount.text?.toString()?.trim().orEmpty()
            if (amountStr.isEmpty()) {
                showToast("Enter amount")
                return@setOnClickListener
            }

            val amount = amountStr.toIntOrNull()
            if (amount == null || amount <= 0) {
                showToast("Enter valid amount")
                return@setOnClickListener
            }

            lifecycleScope.launch {
                // Settings are fetched again inside the coroutine, just before validateDeposit, so
                // the limits it applies come from that fetch.
                settingsManager.fetchSettings(true)

                val validation = settingsManager.validateDeposit(amount)

                if (!validation.isValid) {
                    showToast(validation.message)
                    return@launch
                }

                startUpiFlow(amountStr, selectedUpi)
            }
        }
    }

    /**
     * Pages are opened and this activity is finished. The wallet tab is already this screen and
     * only consumes the tap, while chat opens a sheet without leaving.
     */
    private fun overrideBottomNavForAddFunds() {
        bottomNavigation.setOnItemSelectedListener { item ->
            if (suppressBottomNavAddFunds) return@setOnItemSelectedListener true
            when (item.itemId) {
                R.id.bottom_home -> {
                    startActivity(Intent(this, HomeActivity::class.java))
                    finish()
                    true
                }
                R.id.bottom_winning -> {
                    startActivity(Intent(this, WinningActivity::class.java))
                    finish()
                    true
                }
                R.id.bottom_wallet -> true
                R.id.bottom_passbook -> {
                    startActivity(Intent(this, PassbookActivity::class.java))
                    finish()
                    true
                }
                R.id.bottom_chat -> {
                    GetSupportBottomSheet.show(this@AddFundsActivity)
                    // Chat is not a page tab — only open the bottom sheet.
                    suppressBottomNavAddFunds = true
                    // Restores the wallet highlight, since chat is not a page. The flag is cleared
                    // in a posted runnable, after the listener call caused by this selection
                    // change.
                    bottomNavigation.selectedItemId = R.id.bottom_wallet
                    bottomNavigation.post { suppressBottomNavAddFunds = false }
                    true
                }
                else -> false
            }
        }
        // Setting the selection here calls the new listener, which returns true for the wallet tab
        // and does nothing else.
        bottomNavigation.selectedItemId = R.id.bottom_wallet
    }

    private var suppressBottomNavAddFunds = false

    override fun renderBalance(balance: String?) {
        // A null balance is shown as "0". The badge, card text and header each format the same
        // trimmed value in their own way.
        val value = (balance ?: "0").trim()
        tvDepositToolbarBalanceBadge?.text = balanceBadgeDigits(value)
        tvAvailableBalanceCard?.text =
            "Available Balance ${formatToolbarBalance(value)}"
        headerBalance?.text = "₹ $value"
    }

    private fun fetchSettings() {
        lifecycleScope.launch {
            settingsManager.fetchSettings(true)
            updateDepositLimitsUI()
        }
    }

    private fun fetchContactInfo() {
        // The request runs on the IO dispatcher, and UI updates switch back to Main. A thrown
        // error only resets the support phone, while a failed response is handled in
        // applyContactResponse.
        lifecycleScope.launch(Dispatchers.IO) {
            var fetchFailed = false
            try {
                val response = RetrofitClient.apiService.getContact(emptyMap())
                withContext(Dispatchers.Main) { applyContactResponse(response) }
            } catch (e: Exception) {
                fetchFailed = true
            }
            if (fetchFailed) {
                withContext(Dispatchers.Main) {
                    val headerPhone = contentContainer?.findViewById<TextView>(R.id.tvDepositSupportPhone)
                    headerPhone?.text = getString(R.string.default_contact_phone)
                }
            }
        }
    }

    private fun applyContactResponse(response: Response<ContactResponse>) {
        val headerPhone = contentContainer?.findViewById<TextView>(R.id.tvDepositSupportPhone)
        // A failed call or an unsuccessful body shows the default phone and leaves payeeVpa and
        // whatsappNumber unchanged.
        if (!response.isSuccessful || response.body()?.success != true) {
            headerPhone?.text = getString(R.string.default_contact_phone)
            return
        }
        val data = response.body()?.data ?: return
        // upiId is preferred over manualUpi. If both are blank the earlier payeeVpa is kept.
        payeeVpa = data.upiId?.takeIf { it.isNotBlank() }
            ?: data.manualUpi?.takeIf { it.isNotBlank() }
            ?: payeeVpa
        whatsappNumber = data.whatsapp.orEmpty()
        // Keeps only the digits for display, so "+12 345-678" becomes "12345678".
        val displayPhone = whatsappNumber.replace(Regex("[^0-9]"), "")
        if (headerPhone != null) {
            headerPhone.text = if (displayPhone.isNotBlank()) displayPhone else {
                getString(R.string.default_contact_phone)
            }
        }
    }

    /**
     * Used when payeeVpa is still blank at payment time. Unlike applyContactResponse it sets blank
     * ids to "", and it ignores errors, so the caller checks payeeVpa again afterwards.
     */
    private suspend fun loadPayeeVpa() {
        withContext(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getContact(emptyMap())
                if (response.isSuccessful && response.body()?.success == true) {
                    val data = response.body()?.data
                    if (data != null) {
                        payeeVpa = data.upiId?.takeIf { it.isNotBlank() }
                            ?: data.manualUpi?.takeIf { it.isNotBlank() }
                            ?: ""
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun updateDepositLimitsUI() {
        val warningText = contentContainer?.findViewById<TextView>(R.id.tvMinDepositWarning) ?: return
        // Reads the cached minimum, so it should be called after a settings fetch completes, as
        // fetchSettings does.
        warningText.text = "*Minimum Deposit ${settingsManager.getMinDeposit()}"
    }

    fun startUpiFlow(amount: String, upiApp: String) {
        val mobile = prefManager.getUserMobile()
        if (mobile.isNullOrBlank()) {
            showToast("User not logged in")
            return
        }
        // Ignores taps while a deposit is being posted, so pendingAmount and lastTxnRef are not
        // replaced mid-request.
        if (isSubmittingDeposit) return

        lifecycleScope.launch {
            // Covers the case where the first contact fetch failed or has not finished yet.
            if (payeeVpa.isBlank()) loadPayeeVpa()
            if (payeeVpa.isBlank()) {
                showToast("UPI receiver not configured. Contact support.")
                return@launch
            }

            // The reference and amount are stored before the launch because the activity result is
            // the only later signal, and completeDeposit reads them from these fields.
            val txnRef = generateTxnRef()
            lastTxnRef = txnRef
            pendingAmount = amount

            val launched = launchUpiIntent(amount, txnRef, upiApp)
            if (!launched) showToast("Could not launch UPI app")
        }
    }

    private fun launchUpiIntent(amountStr: String, txnRef: String, upiApp: String): Boolean {
        val note = "Deposit $txnRef"
        // The payee name and note are URI-encoded, while pa, am and tr are inserted as they stand.
        val uri = Uri.parse(
            "upi://pay?pa=${payeeVpa}&pn=${Uri.encode(payeeName)}&tn=${Uri.encode(note)}" +
                "&am=$amountStr&cu=INR&tr=$txnRef"
        )
        val payIntent = Intent(Intent.ACTION_VIEW, uri)
        return try {
            // A matching installed app gets an intent aimed at its package. Otherwise the system
            // chooser is shown, provided some activity can handle the URI.
            val preferredPackage = resolveInstalledUpiPackage(upiApp, payIntent)
            if (preferredPackage.isNullOrBlank()) {
                val resolveList = packageManager.queryIntentActivities(payIntent, 0)
                if (resolveList.isEmpty()) {
                    showToast("No UPI app found")
                    return false
                }
                showToast("Opening UPI…")
                upiPaymentLauncher.launch(Intent.createChooser(payIntent, "Pay with UPI"))
                return true
            }
            val targetedIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage(preferredPackage)
            }
            upiPaymentLauncher.launch(targetedIntent)
            true
        } catch (e: ActivityNotFoundException) {
            showToast("No UPI app found")
            false
        }
    }

    /**
     * Looks through the activities that can handle the pay intent. It tries a fixed package list
     * for the selected key first, then any handler whose package name or label contains the key's
     * token. An unknown key or no match returns null.
     */
    private fun resolveInstalledUpiPackage(upiApp: String, payIntent: Intent): String? {
        val resolveList = packageManager.queryIntentActivities(payIntent, 0)
        if (resolveList.isEmpty()) return null

        val installedPackages = resolveList.map { it.activityInfo.packageName }
        val normalizedInstalled = installedPackages.map { it.lowercase() }
        val selected = upiApp.lowercase()

        val preferred = when (selected) {
            "phonepe" -> listOf(
                "com.phonepe.app",
                "com.phonepe.app.business",
                "com.phonepe.app.consumer"
            )
            "gpay", "googlepay", "google pay" -> listOf(
                "com.google.android.apps.nbu.paisa.user"
            )
            "paytm" -> listOf(
                "net.one97.paytm",
                "com.paytm.app"
            )
            else -> emptyList()
        }

        // Returns the name from the preferred list, compared case-insensitively against the
        // installed names.
        preferred.firstOrNull { it.lowercase() in normalizedInstalled }?.let { return it }

        val fallbackTokens = when (selected) {
            "phonepe" -> listOf("phonepe")
            "gpay", "googlepay", "google pay" -> listOf("gpay")
            "paytm" -> listOf("paytm")
            else -> emptyList()
        }
        if (fallbackTokens.isEmpty()) return null

        return resolveList.firstOrNull { info ->
            val packageName = info.activityInfo.packageName
            val label = info.loadLabel(packageManager)?.toString().orEmpty()
            fallbackTokens.any { token ->
                packageName.contains(token, ignoreCase = true) ||
                    label.contains(token, ignoreCase = true)
            }
        }?.activityInfo?.packageName
    }

    private fun generateTxnRef(): String {
        val random = (100000..999999).random()
        // With a 13-digit millisecond value this gives "BM", then 13 digits, then 6 random digits,
        // 21 characters in all, so take(30) leaves it unchanged.
        return "BM${System.currentTimeMillis()}$random".take(30)
    }

    private fun handleUpiResponse(data: Intent?, resultCode: Int) {
        // The "response" extra is preferred over the data URI string, and a missing reply becomes
        // "".
        val responseString = data?.getStringExtra("response") ?: data?.dataString ?: ""
        val responseMap = parseUpiResponse(responseString)

        // Keys are already lowercased by parseUpiResponse. The status value is lowercased here,
        // and the response code is compared ignoring case.
        val status = responseMap["status"]?.lowercase() ?: ""
        val txnId = responseMap["txnid"] ?: responseMap["txn_id"] ?: responseMap["tr"] ?: ""
        val responseCode =
            responseMap["responsecode"] ?: responseMap["response_code"] ?: ""

        val isWrongUpiPin = responseCode.equals("U69", ignoreCase = true)
        val isSuccess = status.contains("success")
        // A failure counts as a cancel unless it carries the wrong-PIN code. A reply of
        // "status=FAILURE&responseCode=U69" therefore shows the PIN message rather than "Payment
        // cancelled".
        val isCancelled =
            status.contains("cancel") || (status.contains("failure") && !isWrongUpiPin)

        when {
            isSuccess -> finalizeDepositOnServer("success", txnId)

            isWrongUpiPin -> showToast("Wrong UPI PIN. Please try again.")

            isCancelled -> showToast("Payment cancelled")

            // && binds tighter than ||, and a blank reply always leaves status blank. So any reply
            // with no status, whatever the result code, asks the user to confirm by hand.
            resultCode == RESULT_OK && responseString.isBlank() ||
                status.isBlank() ->
                showPaymentConfirmDialog(txnId)

            else -> finalizeDepositOnServer("pending", txnId)
        }
    }

    /**
     * Splits on "&", then rejoins everything after the first "=" so values that contain "="
     * survive. "Status=SUCCESS&txnId=ab%3D1" gives status to "SUCCESS" and txnid to "ab=1". Pairs
     * without "=" are dropped, and for duplicate keys the last one wins.
     */
    private fun parseUpiResponse(response: String): Map<String, String> {
        if (response.isBlank()) return emptyMap()
        return response.split("&").mapNotNull { pair ->
            val parts = pair.split("=")
            if (parts.size < 2) {
                null
            } else {
                parts[0].lowercase() to Uri.decode(parts.subList(1, parts.size).joinToString("="))
            }
        }.toMap()
    }

    /**
     * Confirming posts the deposit as success, using whatever txnId the reply carried, which may
     * be "". Cancelling only closes the dialog.
     */
    private fun showPaymentConfirmDialog(txnId: String) {
        AlertDialog.Builder(this)
            .setTitle("Confirm payment")
            .setMessage(
                "If you completed the UPI payment, tap Confirm so we can credit your wallet."
            )
            .setPositiveButton("Payment done") { _, _ ->
                finalizeDepositOnServer("success", txnId)
            }
            .setNegativeButton("Cancelled", null)
            .show()
    }

    private fun finalizeDepositOnServer(status: String, txnId: String) {
        // The check and the flag are both handled on the main-thread coroutine, so a second result
        // that arrives during the request is ignored rather than posted twice.
        lifecycleScope.launch {
            if (isSubmittingDeposit) return@launch
            isSubmittingDeposit = true

            val saved = completeDeposit(status, txnId)
            isSubmittingDeposit = false

            val message = when {
                saved && status == "success" -> "Deposit successful! Balance updated."
                saved -> "Deposit recorded. Balance will update shortly."
                else -> "Could not confirm deposit. Contact support with reference: ${lastTxnRef ?: ""}"
            }
            showToast(message)
        }
    }

    private suspend fun completeDeposit(status: String, txnId: String): Boolean {
        // No request is sent, and false is returned, for an unknown status, a missing mobile
        // number, no stored reference or a blank amount.
        if (status != "success" && status != "pending") return false

        val mobile = prefManager.getUserMobile() ?: return false
        val utr = lastTxnRef ?: return false
        val amount = pendingAmount
        if (amount.isBlank()) return false

        return withContext(Dispatchers.IO) {
            try {
                val fields = mutableMapOf<String, Any>(
                    "mobile" to mobile,
                    "amount" to amount,
                    "utr" to utr,
                    "status" to status
                )
                // txn_id is sent only when the reply had one; the stored reference always goes as
                // utr.
                if (txnId.isNotBlank()) fields["txn_id"] = txnId
                val response = RetrofitClient.apiService.createDeposit(fields)
                response.isSuccessful && response.body()?.success == true
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * Opens a chat link to the support number with the user's name and mobile pre-filled. The
     * number is reduced to digits and the message is URI-encoded; any failure to start the
     * activity shows a message instead.
     */
    private fun openWhatsAppSupport() {
        if (whatsappNumber.isBlank()) {
            showToast(getString(R.string.support_whatsapp_unavailable))
            return
        }

        try {
            val userName = prefManager.getUserName() ?: "User"
            val userNumber = prefManager.getUserMobile()
            val message = """
Hi, I need help with deposit.

Name: $userName
Mobile: ${userNumber ?: ""}

I am having problem with deposit.
            """.trimIndent()

            val phone = whatsappNumber.replace(Regex("[^0-9]"), "")
            val url = "https://wa.me/$phone?text=${Uri.encode(message)}"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            showToast("Could not open WhatsApp")
        }
    }
}
