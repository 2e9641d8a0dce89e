package com.ixvatia.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixvatia.R
import com.ixvatia.network.BidItem
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * "My Bids": the user's placed bids of one market type, "Market" unless the Starline or Gali
 * Disawar page sends "extra_market_type". The list can be narrowed by game, game type and session
 * and ordered by the sort choice. Replies go through handleBidHistorySuccess and
 * handleBidHistoryNetworkError, which keep the previous list when a call fails.
 */
class WinningActivity : BasePageActivity() {

    companion object {
        private const val ALL = "All"

        /** place_bid.php records game_type as these numbers; rows and filters show the names. */
        private val GAME_TYPE_NAMES = mapOf(
            "1" to "Single Digit",
            "2" to "Jodi",
            "3" to "Single Panna",
            "4" to "Double Panna",
            "5" to "Triple Panna",
            "6" to "Half Sangam",
            "7" to "Full Sangam"
        )

        /** Positions match the when in sortBids. */
        private val SORT_OPTIONS = listOf("Newest First", "Game", "Game Type", "Session")
    }

    /** One bid as a row shows it. */
    internal class BidView(
        val game: String,
        val gameType: String,
        val session: String,
        val timestamp: Long,
        val number: String,
        val amount: String,
        val dateTime: String
    )

    internal var gameNamesFromApi: List<String> = emptyList()
    internal var allTransactions: List<BidView> = emptyList()
    internal var isRefreshing = false

    /** Bids that pass the filters, newest first; kept so a new sort choice need not filter again. */
    private var filteredTransactions: List<BidView> = emptyList()

    private lateinit var marketType: String
    private lateinit var spGame: Spinner
    private lateinit var spGameType: Spinner
    private lateinit var spSession: Spinner
    private lateinit var spSort: Spinner

    /** The reply gives date and time apart; they are read in the device's time zone. */
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    override fun pageTitleRes(): Int = R.string.nav_my_bids
    override fun getDrawerMenuId(): Int = R.id.nav_winning
    override fun getBottomMenuId(): Int = R.id.bottom_winning

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDarkPageBackground()
        marketType = intent.getStringExtra("extra_market_type") ?: "Market"

        val body = layoutInflater.inflate(R.layout.content_winning, contentContainer, false)
        contentContainer?.addView(body)
        spGame = body.findViewById(R.id.spGame)
        spGameType = body.findViewById(R.id.spGameType)
        spSession = body.findViewById(R.id.spSession)
        spSort = body.findViewById(R.id.spSort)

        spSort.adapter = spinnerAdapter(SORT_OPTIONS)
        // A filter change filters again; a sort change only reorders what already passed.
        spGame.onItemSelectedListener = onSelected { applyFilter() }
        spGameType.onItemSelectedListener = onSelected { applyFilter() }
        spSession.onItemSelectedListener = onSelected { applyFilter() }
        spSort.onItemSelectedListener = onSelected { sortBids() }
        populateSpinnersFromData()

        loadBidHistory()
    }

    /** The spinner keeps turning until the history call ends; the handlers stop it. */
    override fun onPullToRefresh() {
        isRefreshing = true
        loadBidHistory()
    }

    private fun loadBidHistory() {
        val mobile = PreferenceManager(this).getUserMobile() ?: return
        // Read on the main thread, where the handlers write it.
        val previousGameNames = gameNamesFromApi
        lifecycleScope.launch(Dispatchers.IO) {
            val gameNames = loadGameNames(previousGameNames)
            try {
                val response = RetrofitClient.apiService.getBidHistory(
                    mapOf("mobile" to mobile, "market_type" to marketType)
                )
                withContext(Dispatchers.Main) { handleBidHistorySuccess(gameNames, response) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { handleBidHistoryNetworkError(gameNames) }
            }
        }
    }

    /**
     * The game filter offers every game of this market type, not only those already bid on. A
     * failed call keeps the names loaded before.
     */
    private suspend fun loadGameNames(previous: List<String>): List<String> {
        try {
            val response = RetrofitClient.apiService.getGames(mapOf("market_type" to marketType))
            if (response.isSuccessful && response.body()?.success == true) {
                return response.body()?.data?.games.orEmpty()
                    .mapNotNull { it.gameName?.trim()?.takeIf { name -> name.isNotEmpty() } }
                    .sortedWith(LoadGameNamesLabelsComparator(String.CASE_INSENSITIVE_ORDER))
            }
        } catch (_: Exception) {}
        return previous
    }

    /**
     * The open side is listed before the close side, so a Half Sangam reads "5 - 123" or
     * "123 - 5" and a Full Sangam "123 - 456". An unknown game_type is shown as sent.
     */
    internal fun toView(bid: BidItem): BidView {
        val date = bid.date.orEmpty()
        val time = bid.time.orEmpty()
        return BidView(
            game = bid.gameName.orEmpty(),
            gameType = GAME_TYPE_NAMES[bid.gameType?.trim()] ?: bid.gameType.orEmpty(),
            session = bid.session.orEmpty().replaceFirstChar { it.uppercase() },
            timestamp = parseTimestamp(date, time),
            number = listOf(bid.openPanna, bid.openDigit, bid.closeDigit, bid.closePanna)
                .filterNot { it.isNullOrBlank() }
                .joinToString(" - "),
            amount = bid.amount ?: "0",
            dateTime = "$date • $time"
        )
    }

    /** An unreadable date or time sorts as the oldest. */
    private fun parseTimestamp(date: String, time: String): Long =
        try {
            timestampFormat.parse("$date $time")?.time ?: 0L
        } catch (e: Exception) {
            0L
        }

    /**
     * Game labels join the market's games with any game found only in the bids. A choice still
     * offered survives the rebuild, so a refresh keeps the filters.
     */
    internal fun populateSpinnersFromData() {
        setLabels(spGame, distinctSortedLabels(gameNamesFromApi + allTransactions.map { it.game }))
        setLabels(spGameType, distinctSortedLabels(allTransactions.map { it.gameType }))
        setLabels(spSession, distinctSortedLabels(allTransactions.map { it.session }))
    }

    private fun distinctSortedLabels(labels: List<String>): List<String> =
        labels.filter { it.isNotBlank() }
            .distinct()
            .sortedWith(DistinctSortedLabelsComparator(String.CASE_INSENSITIVE_ORDER))

    private fun setLabels(spinner: Spinner, labels: List<String>) {
        val current = spinner.selectedItem as? String
        val entries = listOf(ALL) + labels
        spinner.adapter = spinnerAdapter(entries)
        spinner.setSelection(entries.indexOf(current).coerceAtLeast(0))
    }

    internal fun applyFilter() {
        val game = spGame.selectedItem as? String ?: ALL
        val gameType = spGameType.selectedItem as? String ?: ALL
        val session = spSession.selectedItem as? String ?: ALL
        filteredTransactions = allTransactions.filter {
            (game == ALL || it.game == game) &&
                (gameType == ALL || it.gameType == gameType) &&
                (session == ALL || it.session == session)
        }.sortedWith(ApplyFilterTimestampComparator())
        sortBids()
    }

    /** Each key sort falls back to the other two keys, then to the newest bid first. */
    private fun sortBids() {
        val sorted = when (spSort.selectedItemPosition) {
            1 -> filteredTransactions.sortedWith(
                SortBidsTimestampTieBreakerByGame(compareBy(SortBidsGameKeyByGame, SortBidsGameTypeKeyByGame, SortBidsSessionKeyByGame))
            )
            2 -> filteredTransactions.sortedWith(
                SortBidsTimestampTieBreakerByGameType(compareBy(SortBidsGameTypeKeyByGameType, SortBidsGameKeyByGameType, SortBidsSessionKeyByGameType))
            )
            3 -> filteredTransactions.sortedWith(
                SortBidsTimestampTieBreakerBySession(compareBy(SortBidsSessionKeyBySession, SortBidsGameKeyBySession, SortBidsGameTypeKeyBySession))
            )
            else -> filteredTransactions.sortedWith(SortBidsTimestampComparator())
        }
        showBids(sorted)
    }

    private fun showBids(bids: List<BidView>) {
        if (bids.isEmpty()) {
            showEmptyState("No bids found", "Bids you place will appear here", R.drawable.ic_nav_my_bids)
            rvTransactions.visibility = View.GONE
        } else {
            hideEmptyState()
            rvTransactions.visibility = View.VISIBLE
            rvTransactions.adapter = BidsAdapter(bids)
        }
    }

    private fun spinnerAdapter(entries: List<String>): ArrayAdapter<String> =
        ArrayAdapter(this, android.R.layout.simple_spinner_item, entries).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    private fun onSelected(action: () -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = action()
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private inner class BidsAdapter(private val items: List<BidView>) : RecyclerView.Adapter<BidsAdapter.BidViewHolder>() {
        inner class BidViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            private val tvGame: TextView = v.findViewById(R.id.tvBidGame)
            private val tvAmount: TextView = v.findViewById(R.id.tvBidAmount)
            private val tvType: TextView = v.findViewById(R.id.tvBidType)
            private val tvNumber: TextView = v.findViewById(R.id.tvBidNumber)
            private val tvDateTime: TextView = v.findViewById(R.id.tvBidDateTime)

            fun bind(b: BidView) {
                tvGame.text = b.game
                tvAmount.text = "₹${b.amount}"
                tvType.text = "${b.gameType} • ${b.session}"
                tvNumber.text = b.number
                tvDateTime.text = b.dateTime
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BidViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_bid_history, parent, false)
            return BidViewHolder(v)
        }

        override fun onBindViewHolder(holder: BidViewHolder, position: Int) = holder.bind(items[position])
        override fun getItemCount() = items.size
    }
}
