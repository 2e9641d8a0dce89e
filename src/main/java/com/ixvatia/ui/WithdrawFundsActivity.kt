package com.ixvatia.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import com.ixvatia.utils.SettingsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * WithdrawFundsActivity
 *
 * Lets a logged-in user request a withdrawal from the wallet. Reached from the wallet's
 * Withdraw Funds card; back returns to the wallet through BasePageActivity.onBackPressed.
 *
 * Checks made before anything is sent, in this order:
 *   - an amount is entered and is a positive whole number
 *   - SettingsManager.validateWithdraw: the withdraw window first, then min and max
 *   - the amount is not more than the balance last shown on this page.
 *
 * The request body is { mobile, amount }. The server's message is shown either way; after an
 * accepted request the balance and the latest request's status are fetched again.
 */
class WithdrawFundsActivity : BasePageActivity() {

    override fun getDrawerMenuId(): Int = R.id.nav_wallet
    override fun getBottomMenuId(): Int = R.id.bottom_wallet

    override fun initialBottomSelection(): Int? = null
    override fun pageTitleRes(): Int = R.string.toolbar_withdraw_funds

    private lateinit var prefManager: PreferenceManager
    private lateinit var settingsManager: SettingsManager

    private var tvAvailableBalance: TextView? = null
    private var tvWithdrawTime: TextView? = null
    private var tvWithdrawStatus: TextView? = null
    private lateinit var etWithdrawAmount: EditText
    private lateinit var btnSubmitWithdraw: Button

    /**
     * The balance last rendered, checked against the amount before sending. It stays 0.0 until a
     * balance has loaded, so an early tap is refused as insufficient rather than sent unchecked.
     */
    private var currentBalance = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefManager = PreferenceManager(this)
        settingsManager = SettingsManager(this)

        setupUI()
        fetchSettings()
        fetchWithdrawStatus()
    }

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        fetchSettings()
        fetchWithdrawStatus()
    }

    private fun setupUI() {
        // With no content container, the form is never built and the click listener never exists,
        // so the lateinit views are never read uninitialised.
        val container = contentContainer ?: return
        container.removeAllViews()

        val view = LayoutInflater.from(this)
            .inflate(R.layout.content_withdraw_funds, container, false)
        container.addView(view)

        tvAvailableBalance = view.findViewById(R.id.tvWithdrawAvailableBalance)
        tvWithdrawTime = view.findViewById(R.id.tvWithdrawTime)
        tvWithdrawStatus = view.findViewById(R.id.tvWithdrawStatus)
        etWithdrawAmount = view.findViewById(R.id.etWithdrawAmount)
        btnSubmitWithdraw = view.findViewById(R.id.btnSubmitWithdraw)

        // Stored (or default) times are shown at once; fetchSettings replaces them when it lands.
        tvWithdrawTime?.text = settingsManager.getWithdrawTimeBannerLine()

        btnSubmitWithdraw.setOnClickListener { validateAndSubmit() }
    }

    /** Called by the shell's balance refresh, on every resume and after a request. */
    override fun renderBalance(rawBalance: String?) {
        super.renderBalance(rawBalance)
        val value = (rawBalance ?: "0").trim()
        // Thousands separators are stripped first, so "1,250.50" is checked as 1250.5.
        currentBalance = value.replace(",", "").toDoubleOrNull() ?: 0.0
        tvAvailableBalance?.text = "Available Balance ${formatToolbarBalance(value)}"
    }

    private fun fetchSettings() {
        lifecycleScope.launch {
            // On failure the stored values stay, so the banner and validation keep using them.
            settingsManager.fetchSettings(true)
            tvWithdrawTime?.text = settingsManager.getWithdrawTimeBannerLine()
        }
    }

    private fun validateAndSubmit() {
        val amountStr = etWithdrawAmount.text?.toString()?.trim().orEmpty()
        if (amountStr.isEmpty()) {
            showToast("Enter amount")
            return
        }

        val amount = amountStr.toIntOrNull()
        if (amount == null || amount <= 0) {
            showToast("Enter valid amount")
            return
        }

        // Outside the withdraw window this returns the window message whatever the amount.
        val validation = settingsManager.validateWithdraw(amount)
        if (!validation.isValid) {
            showToast(validation.message)
            return
        }

        if (amount > currentBalance) {
            showToast("Insufficient balance. Available: ₹${String.format("%.2f", currentBalance)}")
            return
        }

        submitWithdraw(amount)
    }

    private fun submitWithdraw(amount: Int) {
        val mobile = prefManager.getUserMobile()
        if (mobile.isNullOrBlank()) {
            showToast("User not logged in")
            return
        }

        // Disabled while the request runs so a second tap cannot send a second withdrawal; both
        // the response and exception paths re-enable it.
        btnSubmitWithdraw.isEnabled = false

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.submitWithdraw(
                    mapOf(
                        "mobile" to mobile,
                        "amount" to amount.toString()
                    )
                )
                withContext(Dispatchers.Main) {
                    btnSubmitWithdraw.isEnabled = true
                    val ok = response.isSuccessful && response.body()?.success == true
                    // The server's own message is preferred in both outcomes.
                    showToast(
                        response.body()?.message
                            ?: if (ok) "Withdrawal request submitted" else "Withdrawal request failed"
                    )
                    if (ok) {
                        // The server has already taken the amount off the balance.
                        refreshBalance()
                        fetchWithdrawStatus()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    btnSubmitWithdraw.isEnabled = true
                    showToast("Network error while submitting withdrawal")
                }
            }
        }
    }

    private fun fetchWithdrawStatus() {
        val mobile = prefManager.getUserMobile() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWithdrawStatus(mapOf("mobile" to mobile))
                withContext(Dispatchers.Main) {
                    val data = response.body()?.data
                    // An account with no requests gets success false; the line then stays hidden
                    // rather than showing an error.
                    if (response.isSuccessful && response.body()?.success == true && data != null) {
                        tvWithdrawStatus?.text =
                            "Last request: ₹${data.amount ?: "0"} • ${data.status ?: ""} • ${data.date ?: ""} ${data.time ?: ""}".trim()
                        tvWithdrawStatus?.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showToast("Network error while loading withdrawal status")
                }
            }
        }
    }
}
