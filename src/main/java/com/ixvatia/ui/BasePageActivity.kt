/*
 * Base activity for app pages that share a navigation drawer, a toolbar showing the wallet
 * balance, a bottom navigation bar, pull-to-refresh, a notification badge and a transaction list.
 * onCreate inflates the page layout, starts the settings fetch, binds the views and wires the
 * toolbar, drawer and bottom bar in that order, then selects the initial bottom item while a flag
 * keeps that selection from navigating. onResume re-binds the drawer, re-tints the drawer icon and
 * refreshes the balance and badge. Network calls run on the IO dispatcher inside lifecycleScope,
 * switch to Main before touching views or fields, and drop any exception. Moving between pages
 * goes through navigateTo, which starts the target page and finishes the current one.
 */
package com.ixvatia.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.ixvatia.network.Transaction
import com.ixvatia.utils.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses must supply the page title and the drawer and bottom menu ids. They may also override
 * the layout, subtitle, initial bottom item, toolbar styling, pull-to-refresh and balance
 * formatting.
 */
abstract class BasePageActivity : BaseLocaleActivity() {

    protected lateinit var drawerLayout: DrawerLayout
    /**
     * Tint for the drawer arrow. It stays white until applyDrawerIconColor is called, and
     * refreshDrawerIcon re-applies it whenever the toggle may have reset the drawable.
     */
    private var drawerIconColor: Int = Color.WHITE
    protected lateinit var navigationView: NestedScrollView
    protected lateinit var bottomNavigation: BottomNavigationView
    protected lateinit var toolbar: Toolbar
    protected lateinit var tvTitle: TextView
    protected lateinit var tvSubtitle: TextView
    internal lateinit var tvWalletBalance: TextView
    protected lateinit var drawerToggle: ActionBarDrawerToggle
    internal lateinit var swipeRefresh: SwipeRefreshLayout
    protected lateinit var rvTransactions: RecyclerView
    protected lateinit var emptyTransactionsContainer: View
    /**
     * Nullable because the layout may lack a view with this id. findViewById then returns null
     * instead of failing.
     */
    protected var contentContainer: ViewGroup? = null

    private var headerName: TextView? = null
    private var headerMobile: TextView? = null
    private var headerInitials: TextView? = null
    /**
     * Header views are looked up inside the drawer and kept nullable. Every write to them uses a
     * safe call, so a drawer layout without these ids simply skips them.
     */
    protected var headerBalance: TextView? = null

    /**
     * While true, the bottom bar listener still marks the item but does not animate or navigate.
     * It is set around programmatic selections in onCreate and showGetSupportBottomSheet.
     */
    private var isSettingUpBottomNav = false

    /** Share link from the settings API; empty until fetched. */
    internal var shareLink = ""

    /** Charts / website from the settings API; empty until fetched. */
    internal var websiteUrl = ""

    /** Notification container and badge */
    private lateinit var notificationContainer: View
    private lateinit var tvNotificationBadge: TextView

    abstract fun pageTitleRes(): Int
    abstract fun getDrawerMenuId(): Int
    abstract fun getBottomMenuId(): Int

    protected open fun getPageLayoutId(): Int = R.layout.activity_page_template
    protected open fun pageSubtitleRes(): Int? = null

    /**
     * Defaults to the page's own bottom item. Returning null leaves the bottom bar without a
     * programmatic selection.
     */
    protected open fun initialBottomSelection(): Int? = getBottomMenuId()

    protected open fun configureToolbarForPage() {
        applyDarkGoldToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getPageLayoutId())
        // Only launches a coroutine and touches no views. Its Main-thread block cannot run until
        // onCreate returns, so it is safe to call before initViews.
        fetchSettings()
        // Must run before every setup call below, because they all read the lateinit views
        // assigned here.
        initViews()
        setupToolbar()
        setupNavigationDrawer()
        setupBottomNavigation()
        setupRefresh()

        NavDrawerSetup.applyHighlight(navigationView, getDrawerMenuId())

        // Setting selectedItemId fires the item listener synchronously. The flag makes that first
        // selection mark the item without calling handleNavigation, which would otherwise reopen
        // or restart the page.
        isSettingUpBottomNav = true
        initialBottomSelection()?.let { bottomNavigation.selectedItemId = it }
        isSettingUpBottomNav = false

        tvTitle.text = getString(pageTitleRes())
        tvSubtitle.text = pageSubtitleRes()?.let { getString(it) } ?: ""
        animateBottomNavigation()
    }

    override fun onResume() {
        super.onResume()
        // Re-bound on every resume so drawer content changed on another page shows up here. The
        // badge and balance are re-fetched for the same reason.
        NavDrawerSetup.bindStaticUi(navigationView)
        refreshDrawerIcon()
        refreshBalance()
        fetchNotificationCount()
    }

    private fun setupRefresh() {
        swipeRefresh.setOnRefreshListener { onPullToRefresh() }
    }

    /**
     * Default refresh reloads only the balance. It hides the spinner right away instead of waiting
     * for the request to finish.
     */
    protected open fun onPullToRefresh() {
        refreshBalance()
        swipeRefresh.isRefreshing = false
    }

    private fun setupToolbar() {
        toolbar.title = getString(pageTitleRes())
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The toggle links the toolbar's navigation button to the drawer. Both accessibility
        // descriptions reuse the app name.
        drawerToggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.app_name,
            R.string.app_name
        )
        drawerLayout.addDrawerListener(drawerToggle)
        // The toggle animates its arrow drawable while the drawer slides, so colour and alpha are
        // re-applied once it fully closes.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                refreshDrawerIcon()
            }
        })
        // Page styling runs after the toggle exists, so any applyDrawerIconColor call in it can
        // reach refreshDrawerIcon's body.
        configureToolbarForPage()
        drawerToggle.syncState()
        refreshDrawerIcon()
        // Applies the tint once more on a later main-thread turn, after the setup work queued now,
        // so the icon ends up with drawerIconColor.
        toolbar.post { refreshDrawerIcon() }
    }

    protected fun applyDarkGoldToolbar() {
        (toolbar.parent as? View)?.setBackgroundResource(R.drawable.home_header_gradient)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.gold))
        applyDrawerIconColor(ContextCompat.getColor(this, R.color.gold))
    }

    protected fun applyDrawerIconColor(color: Int) {
        drawerIconColor = color
        refreshDrawerIcon()
    }

    protected fun applyDarkPageBackground() {
        swipeRefresh.setBackgroundColor(ContextCompat.getColor(this, R.color.home_screen_bg))
    }

    /**
     * Reuses the toggle's own arrow drawable. It is installed both as the toolbar navigation icon
     * and as the action bar's home indicator so the two cannot show different icons.
     */
    private fun refreshDrawerIcon() {
        // Returns early when called before setupToolbar has created the toggle, e.g. from onResume
        // ordering or an early subclass call.
        if (!::drawerToggle.isInitialized) return
        val drawable = drawerToggle.drawerArrowDrawable.apply {
            setColor(drawerIconColor)
            setAlpha(255)
        }
        toolbar.navigationIcon = drawable
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(drawable)
    }

    private fun initViews() {
        drawerLayout = findViewById(R.id.drawerLayout)
        navigationView = findViewById(R.id.navigationView)
        bottomNavigation = findViewById(R.id.bottomNavigation)
        toolbar = findViewById(R.id.toolbar)
        tvTitle = findViewById(R.id.tvTitle)
        tvSubtitle = findViewById(R.id.tvSubtitle)
        tvWalletBalance = findViewById(R.id.tvWalletBalance)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        rvTransactions = findViewById(R.id.rvTransactions)
        emptyTransactionsContainer = findViewById(R.id.emptyTransactionsContainer)
        contentContainer = findViewById(R.id.contentContainer)
        // The list needs a layout manager before any adapter set by renderTransactions can lay out
        // rows.
        rvTransactions.layoutManager = LinearLayoutManager(this)

        // Notification bell and badge
        notificationContainer = findViewById(R.id.notificationContainer)
        tvNotificationBadge = findViewById(R.id.tvNotificationBadge)

        // The bell opens the notifications screen without finishing this page, unlike drawer
        // navigation.
        notificationContainer.setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        NavDrawerSetup.bindStaticUi(navigationView)

        headerName = navigationView.findViewById(R.id.headerName)
        headerMobile = navigationView.findViewById(R.id.headerMobile)
        headerInitials = navigationView.findViewById(R.id.headerInitials)
        headerBalance = navigationView.findViewById(R.id.headerBalance)

        // The header is filled from stored preferences. A missing name shows "User" with initial
        // "U"; a name starting with "asha" shows initial "A".
        val pm = PreferenceManager(this)
        val name = pm.getUserName() ?: "User"
        headerName?.text = name
        headerMobile?.text = pm.getUserMobile() ?: ""
        headerInitials?.text = name.firstOrNull()?.uppercase() ?: "U"
        // Placeholder until refreshBalance returns and renderBalance overwrites it.
        headerBalance?.text = "₹ 0.00"
    }

    private fun setupNavigationDrawer() {
        // Logout is handled here before the generic router. Every other drawer id goes through the
        // same mapping as the bottom bar.
        NavDrawerSetup.wireClicks(navigationView, drawerLayout) { id ->
            if (id == R.id.nav_logout) performLogout() else handleNavigation(id)
        }
    }

    /**
     * The returned Boolean tells the bottom bar whether to show the tapped item as selected.
     */
    private fun setupBottomNavigation() {
        bottomNavigation.setOnItemSelectedListener { item ->
            if (!isSettingUpBottomNav) {
                animateNavItem(item.itemId)
                handleNavigation(item.itemId)
            }
            // Returning true keeps the tapped item marked as selected even while the flag
            // suppresses navigation. The chat tab only opens a sheet, so it is never marked.
            item.itemId != R.id.bottom_chat
        }
    }

    private fun handleNavigation(itemId: Int) {
        // Drawer and bottom ids for the same destination map to one activity class. Action ids run
        // their action and return before navigateTo. An unknown id returns without doing anything.
        val target = when (itemId) {
            R.id.nav_home, R.id.bottom_home -> HomeActivity::class.java
            R.id.nav_wallet, R.id.bottom_wallet -> WalletActivity::class.java
            R.id.nav_passbook, R.id.bottom_passbook -> PassbookActivity::class.java
            R.id.nav_game_rate -> GameRatesActivity::class.java
            R.id.nav_winning, R.id.bottom_winning -> WinningActivity::class.java
            R.id.nav_bank -> BankDetailsActivity::class.java
            R.id.nav_notice -> NoticeBoardActivity::class.java
            R.id.nav_profile, R.id.nav_settings -> ProfileActivity::class.java
            R.id.nav_change_password -> ChangePasswordActivity::class.java
            R.id.nav_language -> LanguageSelectActivity::class.java
            R.id.nav_logout -> { performLogout(); return }
            R.id.nav_share -> { shareApp(); return }
            R.id.nav_youtube -> { openYoutubeTutorial(); return }
            R.id.nav_charts -> { openChartsFromDrawer(); return }
            R.id.bottom_chat -> { showGetSupportBottomSheet(); return }
            else -> return
        }
        navigateTo(target)
    }

    // ─────────────────────────────────────────────────────────
    // Notification Badge
    // ─────────────────────────────────────────────────────────

    private fun fetchNotificationCount() {
        // Runs on IO with the last seen notification id so the server can count only newer items.
        // Views are touched only inside the Main block.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val pm = PreferenceManager(this@BasePageActivity)
                val lastSeenId = pm.getLastSeenNotificationId()
                val api = RetrofitClient.apiService
                val response = api.getNotifications(
                    mapOf(
                        "user_id" to pm.getUserId().toString(),
                        "last_seen_id" to lastSeenId.toString()
                    )
                )
                withContext(Dispatchers.Main) {
                    // Only a successful HTTP response whose body reports success changes the
                    // badge. On failure or exception it keeps its previous state.
                    if (response.isSuccessful && response.body()?.success == true) {
                        // A missing count becomes 0, which hides the badge.
                        val unreadCount = response.body()?.data?.unreadCount ?: 0
                        updateNotificationBadge(unreadCount)
                    }
                }
            } catch (e: Exception) {
                // Silent fail — badge just won't show
            }
        }
    }

    /**
     * Counts above 99 are capped in the text: 5 shows "5", 150 shows "99+". Zero or a negative
     * value hides the badge.
     */
    internal fun updateNotificationBadge(count: Int) {
        if (count > 0) {
            tvNotificationBadge.visibility = View.VISIBLE
            tvNotificationBadge.text = if (count > 99) "99+" else count.toString()
        } else {
            tvNotificationBadge.visibility = View.GONE
        }
    }

    private fun openChartsFromDrawer() {
        // Prefers the URL from the settings fetch. If that has not arrived or was blank, it falls
        // back to the "website" value in the "app_settings_prefs" store, and the result is
        // trimmed.
        val charts = websiteUrl.ifBlank {
            getSharedPreferences("app_settings_prefs", MODE_PRIVATE)
                .getString("website", "") ?: ""
        }.trim()

        if (charts.isBlank()) {
            showToast(getString(R.string.toast_open_charts_hint))
            return
        }

        // Catches the case where no app can handle the VIEW intent, or the URL cannot be opened,
        // and shows a toast instead.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(charts)))
        } catch (e: Exception) {
            showToast(getString(R.string.toast_could_not_open_charts))
        }
    }

    /** Opens the tutorial URL from resources. */
    private fun openYoutubeTutorial() {
        val url = getString(R.string.drawer_youtube_default_url)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            showToast(getString(R.string.toast_could_not_open_youtube))
        }
    }

    /**
     * Does nothing when the target is the running class. Otherwise it finishes this page, so
     * moving between pages replaces the page instead of stacking it.
     */
    private fun navigateTo(target: Class<*>) {
        if (javaClass == target) return
        startActivity(Intent(this, target))
        finish()
    }

    /**
     * An open drawer is closed first. Otherwise back goes home, except that wallet and bank pages
     * return to the wallet page, and the wallet page itself goes home.
     */
    override fun onBackPressed() {
        when {
            drawerLayout.isDrawerOpen(Gravity.START) -> drawerLayout.closeDrawers()
            else -> {
                // A true "from_home" extra sends back to home even on wallet or bank pages.
                val fromHome = intent.getBooleanExtra("from_home", false)
                when {
                    fromHome -> navigateTo(HomeActivity::class.java)
                    getDrawerMenuId() == R.id.nav_wallet || getDrawerMenuId() == R.id.nav_bank
                        -> if (javaClass == WalletActivity::class.java) navigateTo(HomeActivity::class.java)
                           else navigateTo(WalletActivity::class.java)
                    else -> navigateTo(HomeActivity::class.java)
                }
            }
        }
    }

    /**
     * Clears stored user data before leaving. The flags start login in a fresh task with the old
     * task cleared, so back cannot return to a logged-in page.
     */
    private fun performLogout() {
        PreferenceManager(this).clearUserData()
        startActivity(Intent(this, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    // ─────────────────────────────────────────────────────────
    // Settings
    // ─────────────────────────────────────────────────────────

    private fun shareApp() {
        // shareLink is filled only by a successful fetchSettings, so tapping share before that
        // response arrives shows the unavailable toast.
        if (shareLink.isBlank()) {
            showToast(getString(R.string.toast_share_unavailable))
            return
        }
        try {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "BHEEDU 555 - Play & Win!")
                putExtra(Intent.EXTRA_TEXT, "Hey! Join BHEEDU 555 and start winning today! Download now: $shareLink")
            }
            // The chooser lets the user pick the target app. Any exception from starting it
            // becomes a toast.
            startActivity(Intent.createChooser(shareIntent, "Share via"))
        } catch (e: Exception) {
            showToast(getString(R.string.toast_could_not_share))
        }
    }

    private fun fetchSettings() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val api = RetrofitClient.apiService
                val response = api.getSettings(emptyMap())
                withContext(Dispatchers.Main) {
                    // Fields change only on a successful response carrying data. A null shareLink
                    // or website becomes empty, so the blank checks in shareApp and
                    // openChartsFromDrawer treat it as not fetched.
                    if (response.isSuccessful && response.body()?.success == true) {
                        val data = response.body()?.data
                        data?.let {
                            shareLink = it.shareLink ?: ""
                            websiteUrl = it.website?.trim() ?: ""
                        }
                    }
                }
            } catch (e: Exception) {}
        }
    }

    // ─────────────────────────────────────────────────────────
    // Support
    // ─────────────────────────────────────────────────────────

    private fun showGetSupportBottomSheet() {
        // The chat tab only opens a sheet, so the bottom bar is reset to this page's item. The
        // flag stops that reset from navigating.
        GetSupportBottomSheet.show(this)
        isSettingUpBottomNav = true
        bottomNavigation.selectedItemId = getBottomMenuId()
        // The flag is cleared on the next main-thread turn instead of right away, so the selection
        // callback triggered by the reset still sees it set.
        bottomNavigation.post { isSettingUpBottomNav = false }
    }

    // ─────────────────────────────────────────────────────────
    // Balance
    // ─────────────────────────────────────────────────────────

    protected fun refreshBalance() {
        // Without a stored mobile number no request is made and the balance keeps its current
        // text.
        val mobile = PreferenceManager(this).getUserMobile() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val api = RetrofitClient.apiService
                val response = api.getWalletBalance(mapOf("mobile" to mobile))
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful && response.body()?.success == true) {
                        renderBalance(response.body()?.data?.getBalance())
                    }
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * A null balance shows as "0" and surrounding whitespace is trimmed. For " 120.50" the toolbar
     * shows "₹120.50" and the drawer header "₹ 120.50".
     */
    protected open fun renderBalance(rawBalance: String?) {
        val displayBalance = (rawBalance ?: "0").trim()
        tvWalletBalance.text = formatToolbarBalance(displayBalance)
        headerBalance?.text = "₹ $displayBalance"
    }

    /**
     * Subclasses can override this to change only the toolbar text. The drawer header always uses
     * its own "₹ " form.
     */
    protected open fun formatToolbarBalance(value: String): String = "₹$value"

    // ─────────────────────────────────────────────────────────
    // Transactions
    // ─────────────────────────────────────────────────────────

    protected fun renderTransactions(
        transactions: List<Transaction>?,
        emptyTitle: CharSequence = getString(R.string.empty_state_title_default),
        emptySubtitle: CharSequence = getString(R.string.empty_state_subtitle_default),
        emptyIconRes: Int = R.drawable.ic_empty_transactions
    ) {
        // Null and empty lists both show the empty state with the given texts and icon and hide
        // the list. A non-empty list gets a new adapter on every call.
        if (transactions.isNullOrEmpty()) {
            showEmptyState(
                title = emptyTitle,
                subtitle = emptySubtitle,
                iconRes = emptyIconRes
            )
            rvTransactions.visibility = View.GONE
        } else {
            hideEmptyState()
            rvTransactions.visibility = View.VISIBLE
            rvTransactions.adapter = TransactionsAdapter(transactions)
        }
    }

    protected fun showEmptyState(
        title: CharSequence = getString(R.string.empty_state_title_default),
        subtitle: CharSequence = getString(R.string.empty_state_subtitle_default),
        iconRes: Int = R.drawable.ic_empty_transactions
    ) {
        // configure runs before show so the container becomes visible with the new texts instead
        // of stale ones.
        EmptyStateHelper.configure(
            emptyTransactionsContainer,
            title,
            subtitle,
            iconRes
        )
        EmptyStateHelper.show(emptyTransactionsContainer)
    }

    protected fun hideEmptyState() {
        EmptyStateHelper.hide(emptyTransactionsContainer)
    }

    internal fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // ─────────────────────────────────────────────────────────
    // Transactions Adapter
    // ─────────────────────────────────────────────────────────

    private inner class TransactionsAdapter(
        private val items: List<Transaction>
    ) : RecyclerView.Adapter<TransactionsAdapter.TransactionViewHolder>() {

        inner class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val title: TextView = itemView.findViewById(R.id.tvTxnTitle)
            private val subtitle: TextView = itemView.findViewById(R.id.tvTxnSubtitle)
            private val date: TextView = itemView.findViewById(R.id.tvTxnDate)
            private val amount: TextView = itemView.findViewById(R.id.tvTxnAmount)
            private val status: TextView = itemView.findViewById(R.id.tvTxnStatus)
            private val icon: ImageView = itemView.findViewById(R.id.ivTxnIcon)
            /**
             * Assumes the icon's direct parent is a View. Its background, not the icon's, carries
             * the row colour.
             */
            private val iconBg: View = icon.parent as View  // Parent view carries the icon background

            fun bind(tx: com.ixvatia.network.Transaction) {
                // All matching below is case-insensitive on lowercased copies. Null type, mode or
                // status become empty strings and match nothing.
                val txType = tx.getType()?.lowercase() ?: ""
                val txMode = tx.getMode()?.lowercase() ?: ""
                val txStatus = tx.getStatus()?.trim()?.lowercase() ?: ""
                val txAmount = tx.getAmount() ?: "0"

                // A row counts as money in when the type says received or deposit, or the mode
                // says deposit or winning. A mode of "Winning Bonus" therefore shows as "+₹…".
                // Every other row shows as money out.
                val isReceived = txType.contains("received") || txType.contains("deposit") ||
                                 txMode.contains("deposit") || txMode.contains("winning")
                val isWithdrawal = txMode.contains("withdraw")

                // The mode is checked before the type, so a deposit mode titles the row as a
                // deposit even if the type says paid. Unmatched types show the raw type with its
                // first letter capitalised.
                title.text = when {
                    txMode.contains("deposit") -> itemView.context.getString(R.string.txn_deposit)
                    txMode.contains("withdraw") -> itemView.context.getString(R.string.txn_withdrawal)
                    txMode.contains("winning") -> itemView.context.getString(R.string.txn_winning)
                    txType.contains("received") -> itemView.context.getString(R.string.txn_received)
                    txType.contains("paid") -> itemView.context.getString(R.string.txn_paid)
                    else -> tx.getType()?.replaceFirstChar { it.uppercase() }
                        ?: itemView.context.getString(R.string.txn_generic)
                }

                // Use remark from API, or generate a sensible default
                val remark = tx.getRemark() ?: ""
                subtitle.text = when {
                    // Long remarks are cut to 40 characters plus "...", so a 50-character remark
                    // shows as 43. An empty remark shows a fixed fund label.
                    remark.length > 40 -> remark.take(40) + "..."
                    remark.isEmpty() -> itemView.context.getString(R.string.txn_fund)
                    else -> remark
                }

                val txDate = tx.getDate() ?: ""
                val txTime = tx.getTime() ?: ""
                date.text = formatDateTime(txDate, txTime)

                // Sets amount sign, text colour, icon and a direction background. The status block
                // below always replaces that background.
                if (isReceived) {
                    amount.text = "+₹$txAmount"
                    amount.setTextColor(Color.parseColor("#10B981"))
                    iconBg.setBackgroundResource(R.drawable.txn_icon_bg_green)
                    icon.setImageResource(R.drawable.addwallet)
                } else {
                    amount.text = "-₹$txAmount"
                    amount.setTextColor(Color.parseColor("#EF4444"))
                    iconBg.setBackgroundResource(R.drawable.txn_icon_bg_red)
                    icon.setImageResource(R.drawable.cashwithdrawal)
                }

                // Clear any tint on the icon; the drawables carry their own colors
                icon.clearColorFilter()

                // Status badge
                when {
                    // Status is trimmed and lowercased, so " Success " matches. Only success and
                    // pending have their own badges; any other value, empty included, shows as
                    // rejected.
                    txStatus == "success" -> {
                        status.text = itemView.context.getString(R.string.txn_success)
                        status.setBackgroundResource(R.drawable.status_badge_success)
                        iconBg.setBackgroundResource(R.drawable.txn_icon_bg_green)
                    }
                    txStatus == "pending" -> {
                        status.text = itemView.context.getString(R.string.txn_pending)
                        status.setBackgroundResource(R.drawable.status_badge_pending)
                        iconBg.setBackgroundResource(R.drawable.txn_icon_bg_orange)
                    }
                    else -> {
                        status.text = itemView.context.getString(R.string.txn_rejected)
                        status.setBackgroundResource(R.drawable.status_badge_failed)
                        iconBg.setBackgroundResource(R.drawable.txn_icon_bg_red)
                    }
                }
            }

            private fun formatDateTime(date: String, time: String): String {
                return try {
                    // Expects year-month-day separated by "-" and hour:minute in time. A date
                    // without exactly three parts is shown raw as "date • time".
                    val dateParts = date.split("-")
                    if (dateParts.size != 3) return "$date • $time"
                    val monthNames = arrayOf(
                        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
                        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
                    )
                    // Month part 03 becomes index 2, "Mar". An out-of-range month such as 13 keeps
                    // its raw text.
                    val monthIdx = dateParts[1].toInt() - 1
                    val monthName = if (monthIdx in monthNames.indices) monthNames[monthIdx] else dateParts[1]
                    val dayOfMonth = dateParts[2].toInt()
                    val year = dateParts[0]
                    val timeParts = time.split(":")
                    val formattedTime = if (timeParts.size >= 2) {
                        // 24-hour to 12-hour: 14:07 gives "2:07 PM", 00:30 gives "12:30 AM", 12:15
                        // gives "12:15 PM". The minute part is kept as written.
                        val hour = timeParts[0].toInt()
                        val minute = timeParts[1]
                        val amPm = if (hour >= 12) "PM" else "AM"
                        val displayHour = when { hour > 12 -> hour - 12; hour == 0 -> 12; else -> hour }
                        "$displayHour:$minute $amPm"
                    } else time
                    "$monthName $dayOfMonth, $year • $formattedTime"
                } catch (e: Exception) { "$date • $time" }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_transaction, parent, false)
            return TransactionViewHolder(view)
        }

        override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size
    }

    // ─────────────────────────────────────────────────────────
    // Animations
    // ─────────────────────────────────────────────────────────

    private fun animateBottomNavigation() {
        // Ensure bottom navigation is fully visible
        bottomNavigation.alpha = 1f
        bottomNavigation.post {
            // The post runs after layout and may come after the page started finishing, so it
            // skips animation then.
            if (isFinishing || isDestroyed) return@post

            // Item views live in the bottom bar's first child. If that child is absent or not a
            // ViewGroup, nothing animates.
            val bottomNavView = bottomNavigation.getChildAt(0) as? ViewGroup
                ?: return@post

            for (i in 0 until bottomNavView.childCount) {
                val item = bottomNavView.getChildAt(i)
                // Each item starts transparent and 60 pixels low, then rises and fades in over 400
                // ms. All items start together.
                item.alpha = 0f
                item.translationY = 60f
                item.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(400)
                    .setInterpolator(DecelerateInterpolator(1.5f))
                    .start()
            }
        }
    }

    private fun animateNavItem(itemId: Int) {
        // Finds the item view whose id equals the menu item id. If none matches, no animation
        // runs.
        val bottomNavView = bottomNavigation.getChildAt(0) as? ViewGroup ?: return

        for (i in 0 until bottomNavView.childCount) {
            val item = bottomNavView.getChildAt(i)
            if (item.id == itemId) {
                // A short press effect: shrink to 92% over 80 ms, then the end action scales back
                // to full size over 120 ms.
                item.animate()
                    .scaleX(0.92f)
                    .scaleY(0.92f)
                    .setDuration(80)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction {
                        item.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(120)
                            .setInterpolator(DecelerateInterpolator())
                            .start()
                    }
                    .start()
                break
            }
        }
    }
}
