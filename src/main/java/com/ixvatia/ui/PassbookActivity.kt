package com.ixvatia.ui

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.ixvatia.network.Transaction
import com.ixvatia.utils.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Passbook screen that shows the wallet balance and one chosen day's transactions, each row with
 * its balance before and after. A date bar above the list picks the day, and the calendar field
 * below holds that day for the label, the picker and every history request.
 */
class PassbookActivity : BasePageActivity() {

    private lateinit var prefManager: PreferenceManager
    private val drawerMenuId = R.id.nav_passbook
    private val bottomMenuId = R.id.bottom_passbook

    private var tvDateLabel: TextView? = null
    /**
     * Guards addDateBar so the bar is inserted at most once, even if it is called again.
     */
    private var dateBarAdded = false

    /**
     * Holds the selected day and starts at the current moment; the prev and next buttons and the
     * picker change it in place.
     */
    private val calendar = Calendar.getInstance()
    // The server's date takes ASCII digits, whatever the UI language.
    private val apiDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    private val displayDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

    override fun getDrawerMenuId() = drawerMenuId
    override fun getBottomMenuId() = bottomMenuId
    override fun pageTitleRes() = R.string.nav_passbook

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PreferenceManager(this)
        addDateBar()
        fetchBalance()
    }

    override fun onPullToRefresh() {
        fetchBalance()
    }

    private fun addDateBar() {
        if (dateBarAdded) return
        val rv = rvTransactions
        val parent = rv.parent as? ViewGroup ?: return
        // The bar is inserted at the list's own index, so it lands directly before the list in the
        // same parent. If the list has no ViewGroup parent, no bar is added, tvDateLabel stays
        // null and updateDateLabel does nothing.
        val rvIndex = parent.indexOfChild(rv)
        val bar = LayoutInflater.from(this).inflate(R.layout.passbook_date_bar, parent, false)
        parent.addView(bar, rvIndex)
        bindDateBar(bar)
        dateBarAdded = true
    }

    private fun bindDateBar(bar: View) {
        val accent = ContextCompat.getColor(this, R.color.primary_dark)
        tvDateLabel = bar.findViewById(R.id.tvPassbookDate)
        tvDateLabel?.setTextColor(accent)
        bar.findViewById<TextView>(R.id.btnDatePrev).setTextColor(accent)
        bar.findViewById<TextView>(R.id.btnDateNext).setTextColor(accent)

        updateDateLabel()

        bar.findViewById<View>(R.id.btnDatePrev).setOnClickListener {
            // Calendar.add rolls across month and year ends, so stepping back from the first of a
            // month lands on the last day of the month before.
            calendar.add(Calendar.DATE, -1)
            updateDateAndFetch()
        }

        bar.findViewById<View>(R.id.btnDateNext).setOnClickListener {
            calendar.add(Calendar.DATE, 1)
            updateDateAndFetch()
        }

        bar.findViewById<View>(R.id.datePickerTouch).setOnClickListener { showDatePicker() }
    }

    private fun fetchBalance() {
        // With no stored mobile nothing is fetched, and a running pull-to-refresh spinner is not
        // stopped here.
        val mobile = prefManager.getUserMobile() ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val res = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                withContext(Dispatchers.Main) {
                    if (res.isSuccessful && res.body()?.success == true) {
                        val data = res.body()?.data
                        renderBalance(data?.balance)
                        // Commas are stripped before parsing, so "1,250.50" becomes 1250.5; a
                        // missing or unparsable value counts as 0.0.
                        val passbookBal = data?.passbookBalance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                        fetchFundHistory(mobile, passbookBal)
                    }
                    // The spinner stops once the balance reply is handled, while the history
                    // request may still be running. On a failed balance reply no history is
                    // fetched, so the old rows stay.
                    swipeRefresh.isRefreshing = false
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    swipeRefresh.isRefreshing = false
                }
            }
        }
    }

    private fun fetchFundHistory(mobile: String, startingBal: Double) {
        // The day is captured before launching so the stale check below compares against the day
        // actually requested.
        val selectedDate = apiDateFormat.format(calendar.time)
        // The string comparison orders days correctly because the pattern is fixed-width,
        // zero-padded and largest unit first. A row with no date compares as "" and so is never
        // counted as later.
        val isPastDay = selectedDate < apiDateFormat.format(Calendar.getInstance().time)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val res = RetrofitClient.apiService.getWalletHistory(
                    mapOf("mobile" to mobile, "date" to selectedDate)
                )
                // startingBal is the balance now, so a past day closes at it less what every
                // later day's rows moved.
                val later = if (!isPastDay) emptyList() else RetrofitClient.apiService
                    .getWalletHistory(mapOf("mobile" to mobile)).body()?.data?.items.orEmpty()
                    .filter { (it.date ?: "") > selectedDate }
                withContext(Dispatchers.Main) {
                    // A reply for a day no longer chosen is dropped, so the rows match the label.
                    if (selectedDate != apiDateFormat.format(calendar.time)) return@withContext
                    if (res.isSuccessful) {
                        val list = res.body()?.data?.items ?: emptyList()
                        // Example: the balance now is 500, and later days have a successful credit
                        // of 200 and a successful debit of 50. These moved the balance by +150, so
                        // the chosen day closes at 350.
                        renderPassbook(list, startingBal - later.sumOf { movedBy(it) })
                    } else {
                        historyFailed()
                    }
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) { historyFailed() }
            }
        }
    }

    /** A failed history load hides the rows of the day shown before and says so. */
    private fun historyFailed() {
        rvTransactions.visibility = View.GONE
        showToast(getString(R.string.toast_network_error))
    }

    /**
     * Walks the rows starting from the day's closing balance and steps backwards one row at a
     * time. This treats the first row as the latest, so the order the server returns matters.
     */
    private fun renderPassbook(history: List<Transaction>, startingBal: Double) {
        if (history.isEmpty()) {
            showEmptyState(getString(R.string.empty_state_title_default), getString(R.string.empty_state_passbook_subtitle))
            rvTransactions.visibility = View.GONE
            return
        }

        val items = ArrayList<PassbookRow>(history.size)

        // Example: start at 350. A successful credit of 100 gives prev 250 and curr 350. A
        // following successful debit of 30 then gives prev 280 and curr 250.
        var runningBal = startingBal

        for (tx in history) {
            val statusRaw = tx.status ?: ""
            val statusLower = statusRaw.lowercase()
            val isSuccess = statusLower == "success"

            // The sign is dropped; direction comes only from isCredit.
            val amt = tx.amount?.replace(",", "")?.toDoubleOrNull()?.let { abs(it) } ?: 0.0

            val rawMode = (tx.mode ?: "").lowercase()
            val isCredit = isCredit(tx)

            // Only a successful row moves the balance, so a failed or pending row shows the same
            // previous and current balance.
            val deltaForRendering = if (isSuccess) (if (isCredit) amt else -amt) else 0.0
            val prevBal = runningBal - deltaForRendering

            val typeText = tx.mode?.takeIf { it.isNotBlank() }?.let { m ->
                val st = tx.status?.takeIf { it.isNotBlank() }
                if (st != null) "$m • $st" else m
            } ?: tx.status?.takeIf { it.isNotBlank() } ?: ""

            val remarkRaw = tx.remark ?: ""
            val remarkLower = remarkRaw.lowercase()
            // A bid is recognised by a remark containing "bid placed" in any case, or starting
            // with "Game ".
            val isBidTx = remarkLower.contains("bid placed") || remarkRaw.startsWith("Game ", ignoreCase = true)
            val gameName = when {
                isBidTx -> extractGameName(remarkRaw)
                else -> null
            }

            // The first matching branch wins. For example, a credited bid remark with mode
            // "winning" falls through to "Won - name".
            val titleText = when {
                isBidTx && !isCredit -> gameName?.let { "Bid Placed - $it" } ?: "Bid Placed"
                rawMode == "winning" -> gameName?.let { "Won - $it" } ?: "Game Winning"
                rawMode == "deposit" -> "Wallet Recharge"
                rawMode == "withdraw" -> "Withdrawal"
                rawMode == "bid" -> gameName?.let { "Bid Placed - $it" } ?: "Bid Placed"
                rawMode == "admin" && isCredit -> "Credit by Admin"
                rawMode == "admin" && !isCredit -> "Debit by Admin"
                isCredit -> "Credit"
                else -> "Debit"
            }

            items.add(
                PassbookRow(
                    title = titleText,
                    amount = amt,
                    isCredit = isCredit,
                    type = typeText,
                    date = tx.date ?: "",
                    time = tx.time ?: "",
                    prevBalance = prevBal,
                    currBalance = runningBal,
                    status = statusLower,
                )
            )

            runningBal = prevBal
        }

        hideEmptyState()
        rvTransactions.visibility = View.VISIBLE
        // A new layout manager and adapter are set on every render, replacing the previous day's
        // rows.
        rvTransactions.layoutManager = LinearLayoutManager(this)
        rvTransactions.adapter = PassbookAdapter(items)
    }

    private fun isCredit(tx: Transaction): Boolean {
        val rawType = (tx.type ?: "").lowercase()
        val rawMode = (tx.mode ?: "").lowercase()
        // An explicit type of "received" or "paid" overrides the mode. Without it, only deposit
        // and winning modes count as credits, and every other mode is a debit.
        return when {
            rawType == "received" -> true
            rawType == "paid" -> false
            rawMode == "deposit" || rawMode == "winning" -> true
            else -> false
        }
    }

    /**
     * What a row moved the balance by, by renderPassbook's rules: only a successful row moves
     * money, up for a credit and down for a debit.
     */
    private fun movedBy(tx: Transaction): Double {
        // Applies the same success check and amount parsing as renderPassbook, so a day's
        // subtracted total matches what its rows show.
        if (!tx.status.equals("success", ignoreCase = true)) return 0.0
        val amt = tx.amount?.replace(",", "")?.toDoubleOrNull()?.let { abs(it) } ?: 0.0
        return if (isCredit(tx)) amt else -amt
    }

    private data class PassbookRow(
        val title: String,
        val amount: Double,
        val isCredit: Boolean,
        val type: String,
        val date: String,
        val time: String,
        val prevBalance: Double,
        val currBalance: Double,
        val status: String,
    )

    private inner class PassbookAdapter(private val items: List<PassbookRow>) : RecyclerView.Adapter<PassbookAdapter.PassbookViewHolder>() {
        inner class PassbookViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            private val tvTitle: TextView = v.findViewById(R.id.tvTitle)
            private val tvTime: TextView = v.findViewById(R.id.tvTime)
            private val tvType: TextView = v.findViewById(R.id.tvType)
            private val tvPrev: TextView = v.findViewById(R.id.tvPrevBalance)
            private val tvTxn: TextView = v.findViewById(R.id.tvTxnAmount)
            private val tvCurr: TextView = v.findViewById(R.id.tvCurrentBalance)

            fun bind(i: PassbookRow) {
                val statusLower = i.status.lowercase()
                val isSuccess = statusLower == "success"

                // A successful row puts the amount in its title; any other row shows its raw
                // status in brackets instead.
                tvTitle.text = if (isSuccess) "${i.title} • ₹${format(i.amount)}" else "${i.title} (${i.status})"
                tvTime.text = "${i.date} • ${i.time}"
                tvType.text = i.type
                tvPrev.text = "₹${format(i.prevBalance)}"
                tvCurr.text = "₹${format(i.currBalance)}"

                val red = 0xFFDC2626.toInt()
                val green = 0xFF16A34A.toInt()

                tvTxn.text = if (isSuccess) {
                    val sign = if (i.isCredit) "+" else "-"
                    "$sign₹${format(i.amount)}"
                } else {
                    ""
                }

                if (isSuccess) {
                    tvTxn.setTextColor(if (i.isCredit) green else red)
                } else {
                    // The colour is set in both branches because recycled holders would otherwise
                    // keep the previous row's colour.
                    tvTxn.setTextColor(red)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PassbookViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_passbook_entry, parent, false)
            return PassbookViewHolder(v)
        }

        override fun onBindViewHolder(holder: PassbookViewHolder, position: Int) = holder.bind(items[position])
        override fun getItemCount() = items.size

        private fun format(amount: Double): String = String.format("%.2f", amount)
    }

    private fun extractGameName(remarkRaw: String): String? {
        if (remarkRaw.isBlank()) return null
        if (!remarkRaw.startsWith("Game ", ignoreCase = true)) return null
        val afterGame = remarkRaw.substring("Game ".length)
        // The name is cut at the first " (", otherwise at the first space. Example: "Game Alpha
        // (open)" and "Game Alpha bid" both give "Alpha". A cut index of 0 is rejected and the
        // whole trimmed rest is used.
        val idx = afterGame.indexOf(" (").takeIf { it > 0 } ?: afterGame.indexOf(" ").takeIf { it > 0 }
        if (idx != null) return afterGame.substring(0, idx).trim()
        return afterGame.trim().takeIf { it.isNotBlank() }
    }

    private fun showDatePicker() {
        DatePickerDialog(
            this,
            R.style.Theme_Bheedu555_DatePickerDialog,
            { _, y, m, d ->
                calendar.set(y, m, d)
                updateDateAndFetch()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun updateDateAndFetch() {
        updateDateLabel()
        // The whole balance fetch is repeated, not just the history, because the chosen day's
        // closing balance is derived from the current balance.
        fetchBalance()
    }

    private fun updateDateLabel() {
        val label = tvDateLabel ?: return
        val today = Calendar.getInstance()
        // Both days are compared through the yyyy-MM-dd format so only the calendar day matters,
        // not the time.
        val isToday = apiDateFormat.format(calendar.time) == apiDateFormat.format(today.time)
        label.text = if (isToday) "Today, ${displayDateFormat.format(calendar.time)}"
                     else displayDateFormat.format(calendar.time)
    }
}
