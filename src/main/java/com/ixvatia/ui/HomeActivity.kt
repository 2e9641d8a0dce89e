/*
 * Builds the home page inside the BasePageActivity shell. It inflates its body into
 * contentContainer, wires the notice, contact, Starline and Gali Disawar taps, and shows the
 * markets in a non-scrolling list. onCreate starts the games, results, settings and contact
 * fetches. Pull-to-refresh repeats them and also fetches the notification count and the wallet,
 * whose callback stops the spinner. Each fetch runs in lifecycleScope on Dispatchers.IO and gets
 * MAX_RETRIES so it can stop. The notification count is fetched here, waiting 1.5 s before each
 * retry helper calls fetchNotificationCount with the next count. The adapter keeps its own results
 * map, which it falls back to for each row.
 */
package com.ixvatia.ui

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixvatia.R
import com.ixvatia.network.Game
import com.ixvatia.network.ResultItem
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The main page: the Market games with their times, state and results, the notice marquee,
 * contact numbers, and the wallet balance and notification badge of the page shell. Each fetch
 * runs through its helper file (FetchGamesFromApiAttempt, FetchResultsAttempt, FetchWalletLoop,
 * FetchSettingsAttempt, FetchContactInfoWithRetry) and is retried up to MAX_RETRIES times.
 */
class HomeActivity : BasePageActivity() {

    companion object {
        /** Retries after the first attempt of each fetch; the helpers give up silently after. */
        private const val MAX_RETRIES = 3
    }

    /**
     * There is one adapter for the life of the activity, so later replies update the rows already
     * attached to rvGames.
     */
    internal val gamesAdapter = GamesAdapter()
    /**
     * This map is internal and mutable so code in other files can fill it. The adapter looks
     * results up by normalizeName of a game name, so keys need that same form to match.
     */
    internal val resultsByName = mutableMapOf<String, ResultItem>()

    /**
     * These start empty. updateMarquee drops blank numbers and hides a blank notice, so nothing
     * shows until these are set.
     */
    internal var whatsappNumber = ""
    internal var phoneNumber = ""
    internal var telegramLink = ""
    internal var noticeBoardText = ""

    /**
     * lateinit and set in onCreate; updateMarquee reads both, so it must not run before onCreate.
     */
    private lateinit var tvNoticeMarquee: TextView
    private lateinit var tvContact: TextView

    override fun pageTitleRes(): Int = R.string.app_name
    override fun getDrawerMenuId(): Int = R.id.nav_home
    override fun getBottomMenuId(): Int = R.id.bottom_home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDarkPageBackground()
        // The body is inflated with attachToRoot false and added by hand. If contentContainer is
        // null, the body stays detached, but the findViewById calls below still work on it.
        val body = layoutInflater.inflate(R.layout.content_home, contentContainer, false)
        contentContainer?.addView(body)

        tvNoticeMarquee = body.findViewById(R.id.tvNoticeMarquee)
        // A marquee only scrolls while its view is selected.
        tvNoticeMarquee.isSelected = true
        tvNoticeMarquee.setOnClickListener { openPage(NoticeBoardActivity::class.java) }
        tvContact = body.findViewById(R.id.tvContact)
        tvContact.setOnClickListener { GetSupportBottomSheet.show(this) }
        body.findViewById<View>(R.id.btnStarline).setOnClickListener { openPage(StarlineActivity::class.java) }
        body.findViewById<View>(R.id.btnGaliDisawar).setOnClickListener { openPage(MainGaliDisawarActivity::class.java) }
        body.findViewById<RecyclerView>(R.id.rvGames).apply {
            layoutManager = NonScrollingLinearLayoutManager(this@HomeActivity)
            adapter = gamesAdapter
        }

        // The balance and the badge come from the page shell on every resume.
        fetchGamesFromApi(0)
        // These run as separate coroutines, so their replies can arrive in any order; results may
        // land before the games they belong to.
        fetchResults(0)
        fetchSettings(0)
        fetchContactInfo(0)
    }

    /** Reloads everything; the spinner stops once the wallet answers. */
    override fun onPullToRefresh() {
        fetchGamesFromApi(0)
        fetchResults(0)
        fetchSettings(0)
        fetchContactInfo(0)
        fetchNotificationCount(0)
        // SetupRefreshStopper(this) is the callback that fetchWallet passes on. The spinner stops
        // when the wallet answers, or at once when no mobile is stored.
        fetchWallet(SetupRefreshStopper(this), 0)
    }

    /** Pages opened from Home go back to Home ("from_home"). */
    private fun openPage(target: Class<*>) {
        startActivity(Intent(this, target).putExtra("from_home", true))
    }

    internal fun fetchGamesFromApi(retryCount: Int) {
        // The helper gets MAX_RETRIES so it can compare retryCount with it. Because the coroutine
        // lives in lifecycleScope, destroying the activity cancels it.
        lifecycleScope.launch(Dispatchers.IO) { fetchGamesFromApiAttempt(retryCount, MAX_RETRIES) }
    }

    internal fun fetchResults(retryCount: Int) {
        lifecycleScope.launch(Dispatchers.IO) { fetchResultsAttempt(retryCount, MAX_RETRIES) }
    }

    internal fun fetchSettings(retryCount: Int) {
        lifecycleScope.launch(Dispatchers.IO) { fetchSettingsAttempt(retryCount, MAX_RETRIES) }
    }

    internal fun fetchContactInfo(retryCount: Int) {
        lifecycleScope.launch(Dispatchers.IO) { fetchContactInfoWithRetry(retryCount, MAX_RETRIES) }
    }

    internal fun fetchWallet(onDone: (() -> Unit)?, retryCount: Int) {
        val mobile = PreferenceManager(this).getUserMobile()
        // With no stored mobile the callback runs at once, so a refresh spinner never waits on a
        // call that cannot be made.
        if (mobile == null) {
            onDone?.invoke()
            return
        }
        lifecycleScope.launch(Dispatchers.IO) { fetchWalletLoop(mobile, retryCount, MAX_RETRIES, onDone) }
    }

    internal fun fetchNotificationCount(retryCount: Int) {
        val pm = PreferenceManager(this)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getNotifications(
                    mapOf(
                        "user_id" to pm.getUserId().toString(),
                        "last_seen_id" to pm.getLastSeenNotificationId().toString()
                    )
                )
                // Only a 2xx reply whose body says success counts. Retrofit's body() is null on an
                // error status, so such a reply falls to the retry branch.
                if (response.isSuccessful && response.body()?.success == true) {
                    withContext(Dispatchers.Main) {
                        // A missing unreadCount shows as 0. The work switches to Main before it
                        // touches the badge.
                        applyNotificationBadge(response.body()?.data?.unreadCount ?: 0)
                    }
                } else if (retryCount < MAX_RETRIES) {
                    // This waits 1.5 s on IO, then the helper launches a new coroutine with
                    // retryCount + 1. Trace: attempts run with 0, 1, 2 and 3; when the attempt
                    // with 3 fails, 3 < 3 is false, so there are four calls at most.
                    delay(1500)
                    withContext(Dispatchers.Main) { retryNotificationCountAfterFailedReply(retryCount) }
                }
            } catch (e: Exception) {
                // A thrown call, such as one with no network, gets the same delay and limit
                // through the exception helper.
                if (retryCount < MAX_RETRIES) {
                    delay(1500)
                    withContext(Dispatchers.Main) { retryNotificationCountAfterException(retryCount) }
                }
            }
        }
    }

    /**
     * internal, so extension files in this module can reach the shell helpers through a
     * HomeActivity.
     */
    internal fun normalizeName(name: String?): String = normalizeGameName(name)

    internal fun formatRupee(balance: String): CharSequence = formatToolbarBalance(balance.trim())

    internal fun updateDrawerBalance(balance: String) {
        // Prefixes ₹ and a space; if headerBalance is null, nothing is set.
        headerBalance?.text = "₹ ${balance.trim()}"
    }

    /** Shows the notice as one scrolling line and the contact numbers; a blank notice hides. */
    internal fun updateMarquee() {
        // Html.fromHtml strips tags and decodes entities. Every run of whitespace then becomes one
        // space, so "<p>Hi</p>\n<b>All</b>" reads "Hi All" on the single scrolling line.
        val notice = Html.fromHtml(noticeBoardText, Html.FROM_HTML_MODE_LEGACY).toString()
            .replace("\\s+".toRegex(), " ").trim()
        tvNoticeMarquee.text = notice
        tvNoticeMarquee.visibility = if (notice.isEmpty()) View.GONE else View.VISIBLE
        // Phone comes first, then WhatsApp. distinct compares exact strings, so two equal numbers
        // show once, but the same number with different spacing shows twice.
        val numbers = listOf(phoneNumber, whatsappNumber).filter { it.isNotBlank() }.distinct()
        tvContact.text = numbers.joinToString("  •  ")
        tvContact.visibility = if (numbers.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun openGame(game: Game, state: MarketState) {
        // state is the one computed when bind last drew this row, not read again at tap time.
        if (state == MarketState.Closed) {
            Toast.makeText(this, R.string.market_closed_toast, Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(this, GamePlayActivity::class.java).apply {
            putExtra("game_id", game.id)
            putExtra("game_name", game.gameName)
            putExtra("open_time", game.openTime)
            putExtra("close_time", game.closeTime)
            // This is true only for CloseSessionOnly, which bind chooses once an open digit is
            // declared.
            putExtra("close_session_only", state == MarketState.CloseSessionOnly)
        })
    }

    private fun openChart(game: Game) {
        // The shell's websiteUrl comes first. Only when it is blank is the website saved in
        // app_settings_prefs used, and then the chosen value is trimmed.
        val url = websiteUrl.ifBlank {
            getSharedPreferences("app_settings_prefs", MODE_PRIVATE).getString("website", "") ?: ""
        }.trim()
        // With neither source set, a hint toast appears and no chart opens.
        if (url.isBlank()) {
            showToast(getString(R.string.toast_open_charts_hint))
            return
        }
        startActivity(Intent(this, ChartActivity::class.java).apply {
            putExtra(ChartActivity.EXTRA_CHART_URL, url)
            putExtra(ChartActivity.EXTRA_GAME_NAME, game.gameName)
        })
    }

    /** Market rows; a game's own result wins over the results list, matched by normalized name. */
    inner class GamesAdapter : RecyclerView.Adapter<GamesAdapter.GameViewHolder>() {
        /**
         * These copies are replaced whole by updateGames and updateResults, and a null games list
         * becomes empty.
         */
        private var games: List<Game> = emptyList()
        private var results: Map<String, ResultItem> = emptyMap()

        fun updateGames(list: List<Game>?) {
            games = list.orEmpty()
            // notifyDataSetChanged rebinds every row, so a results update also recomputes each
            // row's state and listeners.
            notifyDataSetChanged()
        }

        fun updateResults(map: Map<String, ResultItem>) {
            results = map
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameViewHolder =
            GameViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_game, parent, false))

        override fun onBindViewHolder(holder: GameViewHolder, position: Int) = holder.bind(games[position])

        override fun getItemCount(): Int = games.size

        inner class GameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val tvName: TextView = view.findViewById(R.id.tvGameName)
            private val tvTime: TextView = view.findViewById(R.id.tvGameTime)
            private val tvResult: TextView = view.findViewById(R.id.tvGameResult)
            private val tvStatus: TextView = view.findViewById(R.id.tvGameStatus)
            private val btnPlay: View = view.findViewById(R.id.btnPlay)
            private val btnChart: View = view.findViewById(R.id.btnChart)

            fun bind(game: Game) {
                // The map is used only when game.result is null; a non-null result with blank
                // fields is still shown as undeclared and never merged.
                val result = game.result ?: results[normalizeName(game.gameName)]
                // "-" and blank both count as not declared, e.g. "128-1*-***".
                fun shown(value: String?, blank: String) = value?.takeIf { it.isNotBlank() && it != "-" } ?: blank
                // An undeclared open digit becomes "" here rather than a placeholder, because the
                // state check below tests whether it is empty.
                val openDigit = shown(result?.openDigit, "")
                tvName.text = game.gameName
                // A null closeTime leaves the end empty, as in "09:30 AM - ".
                tvTime.text = "${game.openTime} - ${game.closeTime.orEmpty()}"
                // With no result at all, every part takes its placeholder and the row reads
                // "***-**-***".
                tvResult.text = "${shown(result?.openPanna, "***")}-${openDigit.ifEmpty { "*" }}" +
                    "${shown(result?.closeDigit, "*")}-${shown(result?.closePanna, "***")}"

                // A declared open digit leaves only the close session to bid on.
                val state = game.determineMarketState(hasCloseSession = openDigit.isNotEmpty())
                // The values are ARGB literals with an opaque FF high byte, converted with toInt
                // because setTextColor takes an Int.
                val (status, color) = when (state) {
                    MarketState.Open -> getString(R.string.market_is_running) to 0xFF16A34A.toInt()
                    MarketState.CloseSessionOnly -> getString(R.string.market_running_close) to 0xFFB45309.toInt()
                    MarketState.Closed -> getString(R.string.market_status_closed) to 0xFFB91C1C.toInt()
                }
                tvStatus.text = status
                tvStatus.setTextColor(color)
                // A closed row is only dimmed to 0.45 and still takes taps; openGame then shows
                // the closed toast.
                btnPlay.alpha = if (state == MarketState.Closed) 0.45f else 1f
                // Holders are reused, so listeners are set on every bind; each one captures this
                // row's game and state.
                btnPlay.setOnClickListener { openGame(game, state) }
                btnChart.setOnClickListener { openChart(game) }
            }
        }
    }
}
