/*
 * Shows the starline screen: a list of time slots, each with its latest result, a status and a
 * play button, plus four rate labels. onCreate wires the views, installs a shimmer placeholder
 * adapter and starts loadAll. loadAll fetches rates, then games, then results on the IO
 * dispatcher, and hands them to the views on the main thread. Results go into a concurrent map
 * that the adapter shares by reference, so a row can fall back to it when its game has no result.
 * Pull-to-refresh reruns the same load against the adapter already in place.
 */
package com.ixvatia.ui

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import android.widget.Toast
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class StarlineActivity : BaseLocaleActivity() {

    internal lateinit var rv: RecyclerView
    internal lateinit var tvEmpty: TextView
    internal lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var scrollRoot: NestedScrollView
    /**
     * Holds the instance created by showStarlineSkeleton; loadAll reaches the adapter through
     * rv.adapter instead.
     */
    private var adapter: StarlineSlotsAdapter? = null

    // Filled on IO while rows read it on the main thread, hence a concurrent map.
    private val resultsByName = ConcurrentHashMap<String, ResultItem>()

    internal lateinit var tvRateSingleDigit: TextView
    internal lateinit var tvRateDoublePanna: TextView
    internal lateinit var tvRateSinglePanna: TextView
    internal lateinit var tvRateTriplePanna: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_starline)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        tvRateSingleDigit = findViewById(R.id.tvRateSingleDigit)
        tvRateDoublePanna = findViewById(R.id.tvRateDoublePanna)
        tvRateSinglePanna = findViewById(R.id.tvRateSinglePanna)
        tvRateTriplePanna = findViewById(R.id.tvRateTriplePanna)

        swipeRefresh = findViewById(R.id.swipeRefreshStarline)
        scrollRoot = findViewById(R.id.starlineScroll)

        findViewById<View>(R.id.btnStarlineResultHistory).setOnClickListener {
            startActivity(Intent(this, WinningActivity::class.java).apply {
                putExtra("extra_market_type", "starline")
            })
        }
        findViewById<View>(R.id.btnStarlineBidHistory).setOnClickListener {
            startActivity(Intent(this, WinningActivity::class.java).apply {
                putExtra("extra_market_type", "starline")
            })
        }

        rv = findViewById(R.id.rvStarlineGames)
        tvEmpty = findViewById(R.id.tvStarlineEmpty)
        rv.layoutManager = LinearLayoutManager(this)

        swipeRefresh.setOnRefreshListener { loadAll() }
        // The list sits inside a NestedScrollView, so this tells SwipeRefreshLayout the content
        // can still scroll up. A pull then starts a refresh only when the scroll view is at its
        // top.
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> scrollRoot.canScrollVertically(-1) }

        // The skeleton must come first: loadAll finds the adapter through rv.adapter with a safe
        // cast, and would skip setRealData if no adapter were set yet.
        showStarlineSkeleton()
        loadAll()
    }

    /**
     * Recurses with attempt 0 to 3, so it makes at most four requests with a 1.2 second pause
     * before each retry. After the last failure it returns quietly.
     */
    private suspend fun fetchResultsIntoMap(attempt: Int = 0) {
        try {
            val response = RetrofitClient.apiService.getResults(mapOf("limit" to "200"))
            if (response.isSuccessful && response.body()?.success == true) {
                // Cleared only once a successful response arrives, so a failed refresh leaves the
                // previous results in place rather than emptying the rows.
                resultsByName.clear()
                response.body()?.data?.results?.forEach { row ->
                    val key = normalizeGameName(row.gameName)
                    // Rows whose normalized name is empty are dropped. When two rows share a key,
                    // the later one overwrites the earlier.
                    if (key.isNotEmpty()) resultsByName[key] = row
                }
                return
            }
        } catch (_: Exception) {}
        if (attempt < 3) {
            delay(1_200)
            fetchResultsIntoMap(attempt + 1)
        }
    }

    /**
     * Tries the starline listing up to three times, then the segment endpoint up to three times.
     * It returns the first games list carried by a successful body, even an empty one, and returns
     * an empty list only when every attempt fails.
     */
    private suspend fun fetchStarlineGames(): List<Game> {
        repeat(3) { attempt ->
            try {
                val response = RetrofitClient.apiService.getGames(mapOf("market_type" to "starline"))
                if (response.isSuccessful && response.body()?.success == true) {
                    response.body()?.data?.games?.let { return it }
                }
            } catch (_: Exception) {}
            // The pause is skipped after the third attempt, so the loop moves on without a
            // trailing wait.
            if (attempt < 2) delay(800)
        }
        // Fall back to the segment endpoint when the starline listing yields nothing
        repeat(3) { attempt ->
            try {
                val response = RetrofitClient.apiService.getGameNameBySegment(2)
                if (response.isSuccessful && response.body()?.success == true) {
                    response.body()?.data?.games?.let { return it }
                }
            } catch (_: Exception) {}
            if (attempt < 2) delay(800)
        }
        return emptyList()
    }

    /**
     * Keys are tried in order, and each key picks the first rate whose lower-cased name contains
     * it. A rate named "Single Digit" matches "single digit"; "SingleDigit" is caught only by the
     * second key.
     */
    private fun findRateItem(list: List<GameRateItem>, vararg keys: String): GameRateItem? =
        keys.firstNotNullOfOrNull { key -> list.firstOrNull { it.name.lowercase(Locale.getDefault()).contains(key) } }

    private fun formatRate(item: GameRateItem?): String {
        if (item == null) return ""
        // Commas are stripped from the win amount only, so bet 10 with win "1,600" gives
        // "10-1600".
        return "${item.bet}-${item.win.replace(",", "")}"
    }

    /**
     * Never throws to the caller. A failed request, an unsuccessful body or missing rates yields
     * the defaults, and any single rate that isn't found falls back to its own default.
     */
    private suspend fun fetchStarlineRateLabels(): Map<String, String> {
        val defaults = mapOf(
            "single_digit" to "10-100",
            "double_panna" to "10-3200",
            "single_panna" to "10-1600",
            "triple_panna" to "10-9000",
        )
        try {
            val response = RetrofitClient.apiService.getGameRates(emptyMap())
            if (response.isSuccessful && response.body()?.success == true) {
                val rates = response.body()?.data?.rates ?: return defaults
                return mapOf(
                    "single_digit" to (formatRate(findRateItem(rates, "single digit", "singledigit")).ifEmpty { defaults["single_digit"]!! }),
                    "double_panna" to (formatRate(findRateItem(rates, "double panna", "doublepanna")).ifEmpty { defaults["double_panna"]!! }),
                    "single_panna" to (formatRate(findRateItem(rates, "single panna", "singlepanna")).ifEmpty { defaults["single_panna"]!! }),
                    "triple_panna" to (formatRate(findRateItem(rates, "triple panna", "triplepanna")).ifEmpty { defaults["triple_panna"]!! }),
                )
            }
        } catch (_: Exception) {}
        return defaults
    }

    /**
     * The three fetches run one after another. The result map is filled before setRealData, so
     * rows bound from the new games can already read their fallback results.
     */
    private fun loadAll() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val rateLabels = fetchStarlineRateLabels()
                val games = fetchStarlineGames()
                fetchResultsIntoMap()
                withContext(Dispatchers.Main) {
                    tvRateSingleDigit.text = rateLabels["single_digit"]
                    tvRateDoublePanna.text = rateLabels["double_panna"]
                    tvRateSinglePanna.text = rateLabels["single_panna"]
                    tvRateTriplePanna.text = rateLabels["triple_panna"]
                    (rv.adapter as? StarlineSlotsAdapter)?.setRealData(games)
                    // An empty games list hides the list and shows the empty text; otherwise the
                    // reverse.
                    if (games.isEmpty()) {
                        tvEmpty.visibility = View.VISIBLE
                        rv.visibility = View.GONE
                    } else {
                        tvEmpty.visibility = View.GONE
                        rv.visibility = View.VISIBLE
                    }
                }
            } finally {
                // Runs whether loading finishes or throws, so the refresh spinner is always
                // cleared.
                withContext(Dispatchers.Main) { swipeRefresh.isRefreshing = false }
            }
        }
    }

    private fun openGamePlay(game: Game) {
        val i = Intent(this, GamePlayActivity::class.java).apply {
            putExtra("game_id", game.id)
            putExtra("game_name", game.gameName)
            putExtra("open_time", game.openTime)
            putExtra("close_time", game.closeTime)
            putExtra("close_session_only", false)
            putExtra("is_starline", true)
        }
        startActivity(i)
    }

    private fun showStarlineSkeleton() {
        tvEmpty.visibility = View.GONE
        rv.visibility = View.VISIBLE
        // Starts with no games and showShimmer set to true, so the list shows placeholder rows
        // until setRealData. The map is passed by reference, not copied, so later fills are
        // visible to rows.
        adapter = StarlineSlotsAdapter(emptyList(), resultsByName, ::openGamePlay, showShimmer = true)
        rv.adapter = adapter
    }

    /**
     * Works in one of two modes: while showShimmer is true it shows a fixed number of pulsing
     * placeholders, otherwise one row per game. Every position shares the current mode's view
     * type.
     */
    class StarlineSlotsAdapter(
        private var games: List<Game>,
        private val resultsByName: Map<String, ResultItem>,
        private val onPlay: (Game) -> Unit,
        private var showShimmer: Boolean,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val shimmerCount = 6
        private val typeShimmer = 0
        private val typeGame = 1
        /**
         * Shared by all placeholder holders so setRealData can stop every running pulse at once.
         * Entries are removed only by stopShimmerAnimations.
         */
        private val shimmerAnimators = ArrayList<ObjectAnimator>()

        private fun stopShimmerAnimations() {
            shimmerAnimators.forEach { it.cancel() }
            shimmerAnimators.clear()
        }

        override fun getItemCount(): Int = if (showShimmer) shimmerCount else games.size

        override fun getItemViewType(position: Int): Int = if (showShimmer) typeShimmer else typeGame

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            return if (viewType == typeShimmer) {
                ShimmerVH(inf.inflate(R.layout.item_hub_slot_shimmer, parent, false))
            } else {
                GameVH(inf.inflate(R.layout.item_starline_slot, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when {
                holder is ShimmerVH -> holder.startShimmer(position)
                holder is GameVH -> holder.bind(games[position])
            }
        }

        /**
         * Cancels the pulse and restores full alpha so a reused view doesn't stay dimmed.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder is ShimmerVH) holder.cancelShimmer()
            super.onViewRecycled(holder)
        }

        /**
         * Both the item count and the view type change here, so the whole list is rebound. Calling
         * it again on refresh just replaces the games.
         */
        fun setRealData(newGames: List<Game>) {
            stopShimmerAnimations()
            showShimmer = false
            games = newGames
            notifyDataSetChanged()
        }

        private inner class ShimmerVH(view: View) : RecyclerView.ViewHolder(view) {
            private val root = view.findViewById<View>(R.id.hubSlotShimmerRoot)
            private var running: ObjectAnimator? = null

            fun startShimmer(position: Int) {
                // A holder can be rebound while its previous animator is still running, so that
                // animator is cancelled before a new one starts.
                cancelShimmer()
                val a = ObjectAnimator.ofFloat(root, View.ALPHA, 1f, 0.38f, 1f).apply {
                    duration = 1_200L
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = AccelerateDecelerateInterpolator()
                    // Staggers the rows: position 3 starts 300 ms after position 0, giving a wave
                    // across the placeholders.
                    startDelay = (position * 100L)
                }
                a.start()
                running = a
                shimmerAnimators.add(a)
            }

            fun cancelShimmer() {
                running?.cancel()
                running = null
                // Cancelling may leave alpha mid-fade, so it is reset to fully opaque.
                root.alpha = 1f
            }
        }

        private inner class GameVH(view: View) : RecyclerView.ViewHolder(view) {
            private val tvTime = view.findViewById<TextView>(R.id.tvSlotTime)
            private val tvStatus = view.findViewById<TextView>(R.id.tvSlotStatus)
            private val tvResult = view.findViewById<TextView>(R.id.tvSlotResult)
            private val btnPlay = view.findViewById<View>(R.id.btnPlayGame)

            fun bind(game: Game) {
                tvTime.text = game.openTime
                val selected = game.result
                val fallback = resultsByName[normalizeGameName(game.gameName)]
                // Each field falls back on its own: a game result without an open panna still
                // takes the panna from the map entry matched by normalized name.
                val openPanna = selected?.openPanna ?: fallback?.openPanna
                val openDigit = selected?.openDigit ?: fallback?.openDigit
                val closeDigit = selected?.closeDigit ?: fallback?.closeDigit
                val hideOpenDigit = openDigit.isNullOrBlank() || openDigit == "-"
                val hideCloseDigit = closeDigit.isNullOrBlank() || closeDigit == "-"
                // A slot's time is its betting cutoff, and a visible open digit means its result
                // is already out.
                val st = game.determineMarketState(
                    hasCloseSession = !hideOpenDigit,
                    usesCloseTimeForOpen = true,
                )
                // Only Closed shows the red closed text; every other state counts as running and
                // shows green.
                val (statusText, color) = when (st) {
                    MarketState.Closed -> itemView.context.getString(R.string.market_status_closed) to "#B91C1C"
                    else -> itemView.context.getString(R.string.market_is_running) to "#16A34A"
                }
                tvStatus.text = statusText
                tvStatus.setTextColor(Color.parseColor(color))
                // Missing or placeholder values become stars, so no result shows "***-*", while
                // panna "128" with digit "1" shows "128-1".
                val open = openPanna?.takeIf { it.isNotBlank() && it != "---" } ?: "***"
                val openDigitText = openDigit?.takeIf { it.isNotBlank() && it != "-" } ?: "*"
                tvResult.text = "$open-$openDigitText"

                val marketClosed = st == MarketState.Closed
                // A closed slot dims and disables its button.
                btnPlay.alpha = if (marketClosed) 0.45f else 1f
                btnPlay.isEnabled = !marketClosed
                // The listener is set again on every bind so a recycled view always acts on the
                // game it now shows.
                btnPlay.setOnClickListener {
                    if (marketClosed) {
                        Toast.makeText(
                            itemView.context,
                            itemView.context.getString(R.string.market_closed_toast),
                            Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        onPlay(game)
                    }
                }
            }
        }
    }
}
