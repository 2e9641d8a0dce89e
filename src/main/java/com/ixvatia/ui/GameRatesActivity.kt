/*
 * Shows the betting rate table: it inflates its page into the base activity's content container,
 * loads rates from the API on an IO coroutine and renders them on the main thread. When the
 * request fails or throws, it falls back to a built-in list. Each render rebuilds the rows hidden
 * and then reveals them with a staggered fade and slide. Pull-to-refresh repeats the load, and the
 * shared toolbar is restyled for this page.
 */
package com.ixvatia.ui

import android.animation.ObjectAnimator
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixvatia.R
import com.ixvatia.network.GameRateItem
import com.ixvatia.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GameRatesActivity : BasePageActivity() {

    /**
     * This is assigned only in setupUI, as is progressBar. If the content container is null,
     * setupUI returns first, and a later read of either property throws.
     */
    private lateinit var ratesContainer: LinearLayout
    /**
     * Holds the rows of the latest render in display order; displayRates clears and refills it,
     * and animateRateRows reads it to set the delays.
     */
    private val rateRows = mutableListOf<View>()
    lateinit var progressBar: ProgressBar

    override fun getDrawerMenuId(): Int = R.id.nav_game_rate
    override fun getBottomMenuId(): Int = R.id.bottom_home
    override fun pageTitleRes(): Int = R.string.toolbar_game_rates

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setBackgroundColor(
            androidx.core.content.ContextCompat.getColor(this, R.color.home_screen_bg)
        )
        // setupUI must run before fetchGameRates, which shows progressBar at once.
        setupUI()
        fetchGameRates()
    }

    override fun onPullToRefresh() {
        super.onPullToRefresh()
        // Each refresh reloads the rates and fully replaces the rows.
        fetchGameRates()
    }

    private fun setupUI() {
        val contentContainer = contentContainer ?: return
        contentContainer.removeAllViews()

        // The page is inflated with attachToRoot false and then added, after any earlier page view
        // has been removed.
        val pageView = LayoutInflater.from(this).inflate(R.layout.activity_game_rates, contentContainer, false)
        contentContainer.addView(pageView)

        ratesContainer = pageView.findViewById(R.id.ratesContainer)
        progressBar = pageView.findViewById(R.id.progressBar)
    }

    override fun configureToolbarForPage() {
        val toolbarContentColor = androidx.core.content.ContextCompat.getColor(this, R.color.primary)
        val toolbarBalanceTextColor = androidx.core.content.ContextCompat.getColor(this, R.color.primary_dark)

        (toolbar.parent as? android.view.View)?.setBackgroundResource(R.drawable.home_header_gradient)

        toolbar.setTitleTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.gold))
        // The drawer icon is tinted gold here and again with the primary color at the end of this
        // method.
        applyDrawerIconColor(androidx.core.content.ContextCompat.getColor(this, R.color.gold))

        val notificationContainer = findViewById<View>(R.id.notificationContainer)
        notificationContainer?.visibility = View.GONE

        // Rebuild the wallet pill as balance text followed by a round icon.
        val walletPill = findViewById<LinearLayout>(R.id.walletBar)
        val walletText = findViewById<android.widget.TextView>(R.id.tvWalletBalance)
        // The icon is taken as the pill's first child before removeAllViews detaches it; if the
        // pill, the text or the icon is missing, the pill is left as inflated.
        val walletIcon = walletPill?.getChildAt(0) as? ImageView
        if (walletPill != null && walletText != null && walletIcon != null) {
            walletPill.removeAllViews()
            walletPill.orientation = LinearLayout.HORIZONTAL
            walletPill.gravity = Gravity.CENTER_VERTICAL
            walletPill.setBackgroundResource(R.drawable.bg_toolbar_wallet_pill_filled)
            walletPill.setPadding(dp(10), dp(5), dp(10), dp(5))

            walletText.setTextColor(toolbarBalanceTextColor)
            val textLp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(10) }
            walletPill.addView(walletText, textLp)

            walletIcon.setBackgroundResource(R.drawable.circle_white_filled)
            walletIcon.setImageResource(R.drawable.ic_wallet)
            walletIcon.setColorFilter(toolbarContentColor, PorterDuff.Mode.SRC_IN)
            walletIcon.setPadding(dp(7), dp(7), dp(7), dp(7))
            walletIcon.scaleType = ImageView.ScaleType.FIT_CENTER
            val iconLp = LinearLayout.LayoutParams(dp(32), dp(32))
            walletPill.addView(walletIcon, iconLp)
        }
        applyDrawerIconColor(toolbarContentColor)
    }

    /**
     * The value is trimmed before the prefix is added, so " 250 " becomes "₹250".
     */
    override fun formatToolbarBalance(value: String): String = "₹${value.trim()}"

    private fun fetchGameRates() {
        progressBar.visibility = View.VISIBLE
        // The request runs on the IO dispatcher, and every view change is switched back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.apiService.getGameRates(emptyMap())
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    val body = response.body()

                    // Success needs an HTTP success code, a body and that body's success flag;
                    // otherwise a toast shows and the defaults are drawn.
                    if (response.isSuccessful && body != null && body.success) {
                        // Missing data or rates yield an empty list, which clears the rows without
                        // falling back to the defaults.
                        val rates = body.data?.rates.orEmpty()
                        displayRates(rates)
                    } else {
                        showToast(getString(R.string.toast_failed_load_rates))
                        displayDefaultRates()
                    }
                }
            } catch (e: Exception) {

                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    showToast("Network error")
                    displayDefaultRates()
                }
            }
        }
    }
    /**
     * A fixed fallback table that goes through displayRates like server data, so it gets the same
     * names and animation.
     */
    fun displayDefaultRates() {
        val defaultRates = listOf(
            GameRateItem("Single", "10", "95", ""),
            GameRateItem("Jodi", "10", "950", ""),
            GameRateItem("Single Pana", "10", "1500", ""),
            GameRateItem("Double Pana", "10", "3000", ""),
            GameRateItem("Triple Pana", "10", "9000", ""),
            GameRateItem("Half Sangam", "10", "12000", ""),
            GameRateItem("Full Sangam", "10", "100000", "")
        )
        displayRates(defaultRates)
    }

    fun displayRates(rates: List<GameRateItem>) {
        // Old rows are removed before new ones are added, so repeated loads never stack rows.
        ratesContainer.removeAllViews()
        rateRows.clear()
        rates.forEach { rate ->
            val inflater = android.view.LayoutInflater.from(this)
            val row = inflater.inflate(R.layout.item_game_rate_card, ratesContainer, false)

            row.findViewById<android.widget.TextView>(R.id.tvGameName).text = displayNameForRate(rate.name)
            // The range is shown as bet then win, for example "10 - 95".
            row.findViewById<android.widget.TextView>(R.id.tvRateRange).text = "${rate.bet} - ${rate.win}"
            // Rows start invisible and 16 pixels low so the animation can bring them in.
            row.alpha = 0f
            row.translationY = 16f

            ratesContainer.addView(row)
            rateRows.add(row)
        }
        animateRateRows()
    }

    /**
     * Row i starts after i times 50 ms, so with the seven default rows the last starts at 300 ms
     * and settles by 580 ms. The fade and the slide share the 280 ms duration, and the overshoot
     * interpolator carries each row slightly past its place before it settles.
     */
    private fun animateRateRows() {
        rateRows.forEachIndexed { index, row ->
            Handler(Looper.getMainLooper()).postDelayed({
                ObjectAnimator.ofFloat(row, View.ALPHA, 0f, 1f).apply {
                    duration = 280
                    start()
                }
                ObjectAnimator.ofFloat(row, View.TRANSLATION_Y, 16f, 0f).apply {
                    duration = 280
                    interpolator = OvershootInterpolator(1.05f)
                    start()
                }
            }, index * 50L)
        }
    }

    /**
     * Matching uses keywords in the lowercased, trimmed name, and order matters: "single digit" is
     * checked before the pana rules, and any name containing "jodi" becomes Jodi. "SINGLE PANNA "
     * gives Single Pana, while an unmatched name is kept untrimmed with only its first character
     * uppercased.
     */
    private fun displayNameForRate(raw: String): String {
        val cleaned = raw.lowercase().trim()
        return when {
            cleaned.contains("single") && cleaned.contains("digit") -> "Single"
            cleaned.contains("jodi") -> "Jodi"
            cleaned.contains("single") && (cleaned.contains("pana") || cleaned.contains("panna")) -> "Single Pana"
            cleaned.contains("double") && (cleaned.contains("pana") || cleaned.contains("panna")) -> "Double Pana"
            cleaned.contains("triple") && (cleaned.contains("pana") || cleaned.contains("panna")) -> "Triple Pana"
            cleaned.contains("half") && cleaned.contains("sangam") -> "Half Sangam"
            cleaned.contains("full") && cleaned.contains("sangam") -> "Full Sangam"
            else -> raw.replaceFirstChar { char -> char.uppercaseChar() }
        }
    }

    /**
     * The result is truncated toward zero: at density 2.75, dp(10) is 27.5 and returns 27.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

}
