/*
 * Shows a list of game slots with their today and yesterday jodi results and three rate labels,
 * loading everything from the network and letting the user open a game or the history screen.
 * onCreate wires the views and installs GaliSlotsAdapter in placeholder mode, then loadAll fetches
 * rate labels, games and results one after another on the IO dispatcher and hands the sorted games
 * to the adapter on the main thread. The two result maps are shared with the adapter, which looks
 * rows up by the same normalizeGameName key that filled them. Pull-to-refresh reruns loadAll
 * against the adapter already attached.
 */
package com.ixvatia.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixvatia.R
import com.ixvatia.network.Game
import com.ixvatia.network.GameRateItem
import com.ixvatia.network.ResultItem
import com.ixvatia.network.RetrofitClient
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainGaliDisawarActivity : BaseLocaleActivity() {

    private lateinit var scrollRoot: NestedScrollView
    /**
     * These views are assigned in onCreate, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tvRateSingleDigit: TextView
    lateinit var tvRateJodi: TextView
    lateinit var tvRateJodiBulk: TextView
    lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * These two maps are handed to the adapter by reference, so they must be cleared and refilled
     * in place, never reassigned, or the adapter would keep reading the old maps.
     */
    // Filled on IO while rows read them on the main thread, hence concurrent maps.
    private val resultsTodayByName = ConcurrentHashMap<String, ResultItem>()
    private val resultsYesterdayByName = ConcurrentHashMap<String, ResultItem>()

    /**
     * Result dates follow the calendar in this zone, not the device's: at 20:00 UTC on day X it is
     * already 01:30 on day X+1 here, so day X+1 is requested as today.
     */
    private val indiaZone: ZoneId = ZoneId.of("Asia/Kolkata")
    private val isoDate: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    lateinit var rv: RecyclerView
    /**
     * Set only in showGaliSkeleton; loadAll reaches the adapter through rv.adapter instead of this
     * field.
     */
    private var adapter: GaliSlotsAdapter? = null
    lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_gali_disawar)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        tvRateSingleDigit = findViewById(R.id.tvRateSingleDigit)
        tvRateJodi = findViewById(R.id.tvRateJodi)
        tvRateJodiBulk = findViewById(R.id.tvRateJodiBulk)
        swipeRefresh = findViewById(R.id.swipeRefreshGali)
        scrollRoot = findViewById(R.id.galiScroll)

        findViewById<View>(R.id.btnGaliResultHistory).setOnClickListener {
            startActivity(Intent(this, WinningActivity::class.java).apply {
                putExtra("extra_market_type", "galidesawar")
            })
        }
        findViewById<View>(R.id.btnGaliBidHistory).setOnClickListener {
            startActivity(Intent(this, WinningActivity::class.java).apply {
                putExtra("extra_market_type", "galidesawar")
            })
        }

        rv = findViewById(R.id.rvGaliGames)
        tvEmpty = findViewById(R.id.tvGaliEmpty)

        rv.layoutManager = LinearLayoutManager(this)

        swipeRefresh.setOnRefreshListener { loadAll() }
        // The refresh gesture starts only when the scroll view is at its top; while it can still
        // scroll up, the pull scrolls the content instead.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            scrollRoot.canScrollVertically(-1)
        }

        // The placeholder adapter must be attached before loadAll runs, because loadAll only
        // updates a GaliSlotsAdapter that is already attached and skips the list otherwise.
        showGaliSkeleton()
        loadAll()
    }

    private fun showGaliSkeleton() {
        tvEmpty.visibility = View.GONE
        rv.visibility = View.VISIBLE
        // Passes the live result maps, not copies, so rows bound later see whatever
        // fetchGaliDisawarResults has put into them.
        adapter = GaliSlotsAdapter(
            emptyList(),
            resultsTodayByName,
            resultsYesterdayByName,
            { game, closeSessionOnly -> openGamePlay(game, closeSessionOnly) },
            showShimmer = true
        )
        rv.adapter = adapter
    }

    /**
     * Times parse as "hh:mm a" on the same base day, so "10:00 AM" sorts before "09:30 PM" and
     * "12:15 AM" sorts first as 00:15. Unparseable times get Long.MAX_VALUE and go last, and
     * because sortedBy is stable they keep their incoming order.
     */
    private fun sortGamesByOpenTime(games: List<Game>): List<Game> {
        val sdf = SimpleDateFormat("hh:mm a", Locale.US)
        return games.sortedBy { game ->
            try {
                sdf.parse(game.openTime.trim())?.time ?: Long.MAX_VALUE
            } catch (_: Exception) {
                Long.MAX_VALUE
            }
        }
    }

    /**
     * Joins bet and win with a dash after removing commas from win, so bet "10" and win "1,000"
     * give "10-1000"; null gives "", which callers replace through ifEmpty.
     */
    private fun formatRate(item: GameRateItem?): String {
        if (item == null) return ""
        val win = item.win.replace(",", "")
        return "${item.bet}-$win"
    }

    /**
     * Names are tried in the order given, and for each one the first item whose lowercased name
     * contains it wins, so an earlier name takes precedence over list position. The names passed
     * in must already be lowercase to match.
     */
    private fun findRate(list: List<GameRateItem>, vararg names: String): GameRateItem? {
        for (n in names) {
            list.firstOrNull { it.name.lowercase(Locale.getDefault()).contains(n) }?.let { return it }
        }
        return null
    }

    /**
     * Makes up to three attempts with the market_type query and then up to three with segment 3,
     * waiting 800 ms only between attempts of the same group. An HTTP error, success not true,
     * null games or an exception all count as a failed attempt, and the return inside the inlined
     * repeat leaves the whole function. A non-null but empty games list counts as success and
     * stops further attempts.
     */
    private suspend fun fetchGaliDisawarGames(): List<Game> {
        val retries = 3
        // galidesawar market type first
        repeat(retries) { attempt ->
            try {
                val params = mapOf("market_type" to "galidesawar")
                val res = RetrofitClient.apiService.getGames(params)
                if (res.isSuccessful) {
                    val body = res.body()
                    if (body?.success == true && body.data?.games != null) {
                        return body.data.games
                    }
                }
            } catch (_: Exception) {
            }
            if (attempt < retries - 1) delay(800)
        }
        // Fallback: segment 3
        repeat(retries) { attempt ->
            try {
                val res = RetrofitClient.apiService.getGameNameBySegment(3)
                if (res.isSuccessful) {
                    val body = res.body()
                    if (body?.success == true && body.data?.games != null) {
                        return body.data.games
                    }
                }
            } catch (_: Exception) {
            }
            if (attempt < retries - 1) delay(800)
        }
        return emptyList()
    }

    /**
     * Both maps are cleared before any request, and a thrown exception retries the whole fetch
     * after 1200 ms up to three more times, clearing again so entries from a failed pass are not
     * mixed in. An HTTP error or success not true does not throw, so it leaves that day's map
     * empty with no retry. After the last retry fails the exception is dropped and the maps keep
     * whatever the final pass stored.
     */
    private suspend fun fetchGaliDisawarResults(retryCount: Int = 0) {
        try {
            val date = LocalDate.now(indiaZone)
            val todayS = date.format(isoDate)
            val yesterdayS = date.minusDays(1).format(isoDate)
            val todayParams = mapOf("limit" to "200", "date" to todayS)
            val yesterdayParams = mapOf("limit" to "200", "date" to yesterdayS)

            resultsTodayByName.clear()
            resultsYesterdayByName.clear()

            val todayRes = RetrofitClient.apiService.getResults(todayParams)
            if (todayRes.isSuccessful) {
                val body = todayRes.body()
                if (body?.success == true) {
                    val list = body.data?.results
                    mergeGaliResultsWithFirstWins(list, resultsTodayByName)
                }
            }
            // Runs only after the today request completes; an exception there skips this request
            // for that pass.
            val yesterdayRes = RetrofitClient.apiService.getResults(yesterdayParams)
            if (yesterdayRes.isSuccessful) {
                val body = yesterdayRes.body()
                if (body?.success == true) {
                    val list = body.data?.results
                    mergeGaliResultsWithFirstWins(list, resultsYesterdayByName)
                }
            }
        } catch (e: Exception) {
            if (retryCount < 3) {
                delay(1200)
                fetchGaliDisawarResults(retryCount + 1)
            }
        }
    }
    
    /**
     * The three fetches run in sequence on IO, so results are complete before the adapter rebinds
     * rows that read them.
     */
    private fun loadAll() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val rates = fetchGaliRateLabels()
                val rawGames = fetchGaliDisawarGames()
                val games = sortGamesByOpenTime(rawGames)
                fetchGaliDisawarResults()
                
                withContext(Dispatchers.Main) {
                    // fetchGaliRateLabels always returns all three keys, so none of these labels
                    // is set to null.
                    tvRateSingleDigit.text = rates["single_digit"]
                    tvRateJodi.text = rates["jodi"]
                    tvRateJodiBulk.text = rates["jodi_bulk"]
                    
                    (rv.adapter as? GaliSlotsAdapter)?.setRealData(games)
                    
                    if (games.isEmpty()) {
                        tvEmpty.visibility = View.VISIBLE
                        rv.visibility = View.GONE
                    } else {
                        tvEmpty.visibility = View.GONE
                        rv.visibility = View.VISIBLE
                    }
                }
            } finally {
                withContext(Dispatchers.Main) {
                    swipeRefresh.isRefreshing = false
                }
            }
        }
    }

    /**
     * Each label falls back on its own: single digit and jodi use the defaults, while bulk falls
     * back to the jodi value already chosen. Any HTTP error, success not true, null rates or
     * exception returns all three defaults.
     */
    private suspend fun fetchGaliRateLabels(): Map<String, String> {
        val defaults = mapOf(
            "single_digit" to "10-100",
            "jodi" to "10-900",
            "jodi_bulk" to "10-900"
        )
        return try {
            val res = RetrofitClient.apiService.getGameRates(emptyMap())
            if (!res.isSuccessful) return defaults
            val body = res.body()
            if (body?.success != true) return defaults
            val rates = body.data?.rates ?: return defaults

            val single = formatRate(findRate(rates, "single digit", "singledigit"))
                .ifEmpty { defaults["single_digit"]!! }

            // When no name contains "jodi digit" or "jodidigit", the first rate containing "jodi"
            // but not "bulk" is used, so a bulk rate is never used as the plain jodi rate.
            val jodiRate = findRate(rates, "jodi digit", "jodidigit")
                ?: rates.firstOrNull { r ->
                    val n = r.name.lowercase(Locale.getDefault())
                    n.contains("jodi") && !n.contains("bulk")
                }
            val jodi = formatRate(jodiRate).ifEmpty { defaults["jodi"]!! }

            // If the server lists jodi as "10-950" with no bulk entry, bulk also shows "10-950"
            // rather than the default.
            val bulk = formatRate(findRate(rates, "jodi bulk", "jodibulk")).ifEmpty { jodi }

            mapOf("single_digit" to single, "jodi" to jodi, "jodi_bulk" to bulk)
        } catch (_: Exception) {
            defaults
        }
    }

    /**
     * Keeps the first row for each normalized name, so when the response lists a game more than
     * once, later rows are ignored; rows whose key comes out empty are skipped.
     */
    private fun mergeGaliResultsWithFirstWins(
        list: List<ResultItem>?,
        map: MutableMap<String, ResultItem>
    ) {
        (list ?: emptyList()).forEach { row ->
            val key = normalizeGameName(row.gameName)
            if (key.isEmpty()) return@forEach
            if (!map.containsKey(key)) {
                map[key] = row
            }
        }
    }
    
    /**
     * The adapter in this file always passes false for closeSessionOnly.
     */
    private fun openGamePlay(game: Game, closeSessionOnly: Boolean) {
        val intent = Intent(this, GamePlayActivity::class.java).apply {
            putExtra("game_id", game.id)
            putExtra("game_name", game.gameName)
            putExtra("open_time", game.openTime)
            putExtra("close_time", game.closeTime)
            putExtra("close_session_only", closeSessionOnly)
            putExtra("is_gali_disawar", true)
        }
        startActivity(intent)
    }

    /**
     * Starts in placeholder mode with a fixed number of pulsing rows and switches once, through
     * setRealData, to one row per game. Every row has the same view type, chosen by the current
     * mode.
     */
    class GaliSlotsAdapter(
        private var games: List<Game>,
        private val resultsToday: Map<String, ResultItem>,
        private val resultsYesterday: Map<String, ResultItem>,
        private val onPlay: (Game, Boolean) -> Unit,
        private var showShimmer: Boolean
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val typeShimmer = 0
        private val typeGame = 1
        private val shimmerCount = 6
        /**
         * Collects every animator started by a placeholder row, so setRealData can cancel those
         * still running on rows that were never recycled.
         */
        private val shimmerAnimators = mutableListOf<ObjectAnimator>()

        private fun stopShimmerAnimations() {
            shimmerAnimators.forEach { it.cancel() }
            shimmerAnimators.clear()
        }

        override fun getItemViewType(position: Int): Int =
            if (showShimmer) typeShimmer else typeGame

        override fun getItemCount(): Int =
            if (showShimmer) shimmerCount else games.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == typeShimmer) {
                ShimmerVH(inflater.inflate(R.layout.item_hub_slot_shimmer, parent, false))
            } else {
                GameVH(inflater.inflate(R.layout.item_gali_disawar_slot, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ShimmerVH) {
                holder.startShimmer(position)
            } else if (holder is GameVH) {
                holder.bind(games[position])
            }
        }

        /**
         * Stops the animator here so a recycled placeholder view is not left pulsing or faded.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder is ShimmerVH) {
                holder.cancelShimmer()
            }
            super.onViewRecycled(holder)
        }

        /**
         * notifyDataSetChanged is needed because the view type of every row changes along with the
         * count.
         */
        fun setRealData(newGames: List<Game>) {
            stopShimmerAnimations()
            showShimmer = false
            games = newGames
            notifyDataSetChanged()
        }

        private inner class ShimmerVH(val view: View) : RecyclerView.ViewHolder(view) {
            private val root = view.findViewById<View>(R.id.hubSlotShimmerRoot)
            private var running: ObjectAnimator? = null

            /**
             * Resets alpha to 1 so a view whose animation was cut off mid-pulse is not left half
             * transparent.
             */
            fun cancelShimmer() {
                running?.cancel()
                running = null
                root.alpha = 1f
            }

            /**
             * Cancels first so rebinding the same holder does not stack animators. Alpha pulses 1
             * to 0.38 and back over 1200 ms, and each row starts 100 ms after the one above it, so
             * the row at position 3 begins 300 ms late and the rows pulse in a wave.
             */
            fun startShimmer(position: Int) {
                cancelShimmer()
                ObjectAnimator.ofFloat(root, View.ALPHA, 1f, 0.38f, 1f).apply {
                    duration = 1200
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = AccelerateDecelerateInterpolator()
                    startDelay = position * 100L
                    start()
                    running = this
                    shimmerAnimators.add(this)
                }
            }
        }

        private inner class GameVH(view: View) : RecyclerView.ViewHolder(view) {
            val ctx: Context = view.context
            val tvGameName: TextView = view.findViewById(R.id.tvGameName)
            val tvGaliOpenTime: TextView = view.findViewById(R.id.tvGaliOpenTime)
            val tvStatus: TextView = view.findViewById(R.id.tvSlotStatus)
            val tvResultToday: TextView = view.findViewById(R.id.tvSlotResultToday)
            val tvResultYesterday: TextView = view.findViewById(R.id.tvSlotResultYesterday)
            val btnPlay: View = view.findViewById(R.id.btnPlayGame)

            val pending: String
                get() = ctx.getString(R.string.gali_result_pending)

            /**
             * Both digits present gives their concatenation, so open "4" and close "7" give "47".
             * With only one present it is used alone only if it already has two characters, such
             * as close "47"; otherwise null, which bind shows as pending.
             */
            private fun galiJodiString(open: String?, close: String?): String? {
                if (!open.isNullOrBlank() && !close.isNullOrBlank()) {
                    return "$open$close"
                }
                if (!close.isNullOrBlank() && close.length == 2) return close
                if (!open.isNullOrBlank() && open.length == 2) return open
                return null
            }

            fun bind(game: Game) {
                val nameKey = normalizeGameName(game.gameName)
                tvGameName.text = game.gameName
                tvGaliOpenTime.text = ctx.getString(R.string.gali_opens_at, game.openTime.trim())
                
                // Today's open and close digits are chosen separately: each comes from the game's
                // own result if usable and otherwise from the today map, so one can come from each
                // source. Yesterday's digits come only from the yesterday map.
                val embeddedResult = game.result
                val rToday = resultsToday[nameKey]
                val rYesterday = resultsYesterday[nameKey]

                // A digit counts only when it is neither blank nor "-"
                val todayOpen = embeddedResult?.openDigit?.takeIf { !it.isBlank() && it != "-" }
                    ?: rToday?.openDigit?.takeIf { !it.isBlank() && it != "-" }
                val todayClose = embeddedResult?.closeDigit?.takeIf { !it.isBlank() && it != "-" }
                    ?: rToday?.closeDigit?.takeIf { !it.isBlank() && it != "-" }
                val yOpen = rYesterday?.openDigit?.takeIf { !it.isBlank() && it != "-" }
                val yClose = rYesterday?.closeDigit?.takeIf { !it.isBlank() && it != "-" }

                val todayJodi = galiJodiString(todayOpen, todayClose)
                val yesterdayJodi = galiJodiString(yOpen, yClose)
                val todayHasJodiResult = !todayJodi.isNullOrBlank()

                // Whether today's jodi exists is passed in as hasCloseSession, so the market state
                // depends on the result as well as the game's times.
                val state = game.determineMarketState(
                    hasCloseSession = todayHasJodiResult,
                    usesCloseTimeForOpen = true
                )
                // Only Closed shows as closed in red; every other state shows as open in green.
                val (statusText, statusColor) = when (state) {
                    MarketState.Closed -> Pair(ctx.getString(R.string.gali_status_closed), Color.parseColor("#B91C1C"))
                    else -> Pair(ctx.getString(R.string.gali_status_open), Color.parseColor("#16A34A"))
                }

                tvStatus.text = statusText
                tvStatus.setTextColor(statusColor)
                tvResultToday.text = todayJodi ?: pending
                tvResultYesterday.text = yesterdayJodi ?: pending

                val galiClosed = state == MarketState.Closed
                btnPlay.alpha = if (galiClosed) 0.45f else 1f
                btnPlay.isEnabled = !galiClosed
                // The click check repeats the isEnabled guard, so a closed slot never calls onPlay
                // even if the listener fires.
                btnPlay.setOnClickListener {
                    if (!galiClosed) {
                        onPlay(game, false)
                    }
                }
            }
        }
    }
}
