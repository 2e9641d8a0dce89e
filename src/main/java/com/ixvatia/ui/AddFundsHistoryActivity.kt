/*
 * Loads and shows the user's deposit history. On creation it reads the stored mobile number and
 * asks the wallet-history endpoint for up to 100 entries on the IO dispatcher. Back on the main
 * thread, it keeps only successful deposits and passes them to renderTransactions with
 * deposit-specific empty-state text and icon. A failed or unsuccessful response shows a toast
 * instead.
 */
package com.ixvatia.ui

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.ixvatia.network.Transaction
import com.ixvatia.utils.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class AddFundsHistoryActivity : BasePageActivity() {

    private lateinit var prefManager: PreferenceManager

    override fun getDrawerMenuId(): Int = R.id.nav_wallet
    override fun getBottomMenuId(): Int = R.id.bottom_wallet
    override fun initialBottomSelection(): Int? = null

    override fun pageTitleRes(): Int = R.string.funds_menu_deposit_history

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PreferenceManager(this)
        fetchHistory()
    }

    private fun fetchHistory() {
        // With no stored mobile number the method returns before any request is made.
        val mobile = prefManager.userMobile ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWalletHistory(
                    mapOf(
                        "mobile" to mobile,
                        "limit" to 100
                    )
                )
                // Rendering and toasts touch the UI, so they run back on the main dispatcher
                // rather than on the IO one.
                withContext(Dispatchers.Main) {
                    val body = response.body()
                    if (response.isSuccessful && body != null && body.success) {
                        val deposits = filterDeposits(body.data?.items)
                        renderTransactions(
                            deposits,
                            getString(R.string.empty_state_deposit_title),
                            getString(R.string.empty_state_deposit_subtitle),
                            R.drawable.ic_nav_wallet
                        )
                    } else {
                        showToast(response.body()?.message ?: "Unable to load history")
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown by the call ends up here and shows the same generic toast.
                withContext(Dispatchers.Main) {
                    showToast("Network error while loading history")
                }
            }
        }
    }

    private fun filterDeposits(transactions: List<Transaction>?): List<Transaction> {
        if (transactions.isNullOrEmpty()) return emptyList()
        // Matching ignores case and treats a null mode or status as empty. For example, mode
        // "Deposit" with status "SUCCESS" is kept, while status "pending" or a null mode is
        // dropped.
        return transactions.filter { txn ->
            val mode = txn.mode?.lowercase(Locale.getDefault()).orEmpty()
            val status = txn.status?.lowercase(Locale.getDefault()).orEmpty()
            mode == "deposit" && status == "success"
        }
    }
}
