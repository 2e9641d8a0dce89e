/*
 * Loads the stored user's withdrawal history and hands it to the shared transaction renderer,
 * reporting the wallet entries as its menu ids. On creation it reads the saved mobile number,
 * requests up to 100 records off the main thread, then returns to the main thread to render rows
 * or show a toast.
 */
package com.ixvatia.ui

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WithdrawHistoryActivity : BasePageActivity() {

    private lateinit var prefManager: PreferenceManager
    override fun getBottomMenuId(): Int = R.id.bottom_wallet
    override fun getDrawerMenuId(): Int = R.id.nav_wallet

    override fun initialBottomSelection(): Int? = null
    override fun pageTitleRes(): Int = R.string.funds_menu_withdraw_history

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before fetchHistory, which reads it immediately.
        prefManager = PreferenceManager(this)
        fetchHistory()
    }

    private fun fetchHistory() {
        // With no stored mobile, no request is made and no message is shown.
        val mobile = prefManager.getUserMobile() ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getWithdrawalHistory(
                    mapOf(
                        "mobile" to mobile,
                        "limit" to 100
                    )
                )
                withContext(Dispatchers.Main) {
                    // A null body fails this check, so it ends in the toast branch.
                    if (response.isSuccessful && response.body()?.success == true) {
                        // Missing data or items become an empty list, which gets the withdraw
                        // empty-state texts.
                        val rows = response.body()?.data?.items.orEmpty()
                        renderTransactions(
                            transactions = rows,
                            emptyTitle = getString(R.string.empty_state_withdraw_title),
                            emptySubtitle = getString(R.string.empty_state_withdraw_subtitle),
                            emptyIconRes = R.drawable.ic_nav_wallet
                        )
                    } else {
                        // Falls back to fixed text when the body or its message is null.
                        showToast(response.body()?.message ?: "Unable to load history")
                    }
                }
            } catch (e: Exception) {
                // Any exception from the request is reported on the main thread as a generic
                // network error.
                withContext(Dispatchers.Main) {
                    showToast("Network error while loading history")
                }
            }
        }
    }
}
