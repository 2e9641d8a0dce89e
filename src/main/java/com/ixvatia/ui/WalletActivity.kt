/*
 * Wallet hub screen that puts five action cards into the base page's content container, animates
 * them in one after another, and opens a different screen for each card after a short press
 * animation. The balance is fetched from the network in onCreate and again in every onResume.
 * Delayed UI work goes through postDelayedSafe, so onDestroy can remove any runnables still queued
 * and cancel the startup animation coroutine. The isNavigating flag blocks repeated taps: it is
 * set on the first tap and cleared on resume or when launching the screen fails.
 */
package com.ixvatia.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WalletActivity : BasePageActivity() {

    private lateinit var prefManager: PreferenceManager

    private lateinit var cardAddFunds: CardView
    private lateinit var cardWithdrawFunds: CardView
    private lateinit var cardBankDetails: CardView
    private lateinit var cardAddHistory: CardView
    private lateinit var cardWithdrawHistory: CardView

    private var cardAnimJob: Job? = null
    private var isNavigating = false
    override fun getDrawerMenuId(): Int = R.id.nav_wallet
    override fun getBottomMenuId(): Int = R.id.bottom_wallet

    private val mainHandler = Handler(Looper.getMainLooper())
    private val pendingRunnables = mutableListOf<Runnable>()

    // Posts a block on the main thread and tracks it so onDestroy can cancel it
    private fun postDelayedSafe(delay: Long, block: () -> Unit) {
        // The runnable is declared before it is built so its own body can remove itself from
        // pendingRunnables once it runs, leaving only still-queued runnables in the list.
        lateinit var r: Runnable
        r = Runnable {
            pendingRunnables.remove(r)
            // The check runs again when the block fires, because the delay can outlast the
            // activity.
            if (!isFinishing && !isDestroyed) block()
        }
        pendingRunnables.add(r)
        mainHandler.postDelayed(r, delay)
    }

    override fun onDestroy() {
        cardAnimJob?.cancel()
        cardAnimJob = null
        // Only runnables that have not run are still in the list, since each one removes itself
        // when it executes.
        pendingRunnables.forEach { mainHandler.removeCallbacks(it) }
        pendingRunnables.clear()
        super.onDestroy()
    }

    override fun pageTitleRes() = R.string.toolbar_manage_funds
    override fun getPageLayoutId() = R.layout.activity_page_template_wallet
    override fun configureToolbarForPage() = applyDarkGoldToolbar()

    override fun formatToolbarBalance(value: String): String = value.trim()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefManager = PreferenceManager(this)
        setupWalletUI()
        fetchBalance()
        // Hides the template's empty state and transaction list, which this screen does not use.
        hideHistory()
    }

    override fun onResume() {
        super.onResume()
        // Clears the tap guard set by openPageWithAnimation, so the cards respond again after
        // returning from the opened screen.
        isNavigating = false
        fetchBalance()
    }

    private fun setupWalletUI() {
        // Without a container, no cards are inflated and no listeners or animation are set up.
        val container = contentContainer ?: return
        container.removeAllViews()
        val view = LayoutInflater.from(this)
            .inflate(R.layout.view_wallet_actions, container, false)
        container.addView(view)

        cardAddFunds          = view.findViewById(R.id.cardAddFunds)
        cardWithdrawFunds     = view.findViewById(R.id.cardWithdrawFunds)
        cardAddHistory        = view.findViewById(R.id.cardAddHistory)
        cardWithdrawHistory   = view.findViewById(R.id.cardWithdrawHistory)
        cardBankDetails       = view.findViewById(R.id.cardBankDetails)

        // Sets each card to the exact start values used by animateCardIn, so cards stay invisible
        // until their own animation begins instead of briefly showing at full size.
        listOf(
            cardAddFunds, cardWithdrawFunds, cardBankDetails,
            cardAddHistory, cardWithdrawHistory
        ).forEach {
            it.alpha        = 0f
            it.scaleX       = 0.8f
            it.scaleY       = 0.8f
            it.translationY = 40f
        }

        // The job is kept so onDestroy can cancel it if the activity closes within the 150 ms
        // wait.
        cardAnimJob = lifecycleScope.launch {
            delay(150)
            if (!isFinishing && !isDestroyed) animateCards()
        }

        cardAddFunds.setOnClickListener { view ->
            openPageWithAnimation(view, AddFundsActivity::class.java)
        }

        cardAddHistory.setOnClickListener { view ->
            openPageWithAnimation(view, AddFundsHistoryActivity::class.java)
        }


        cardWithdrawFunds.setOnClickListener { view ->
            openPageWithAnimation(view, WithdrawFundsActivity::class.java)
        }

        cardWithdrawHistory.setOnClickListener { view ->
            openPageWithAnimation(view, WithdrawHistoryActivity::class.java)
        }

        cardBankDetails.setOnClickListener { view ->
            openPageWithAnimation(view, BankDetailsActivity::class.java)
        }
    }

    private fun animateCards() {
        val cards = arrayOf(
            cardAddFunds,
            cardWithdrawFunds,
            cardBankDetails,
            cardAddHistory,
            cardWithdrawHistory
        )

        // Staggered start: card index 0 begins at 0 ms and index 4 at 320 ms. With 350 ms per
        // card, the last card settles about 670 ms after animateCards runs, or about 820 ms after
        // setup.
        cards.forEachIndexed { index, card ->
            postDelayedSafe(index * 80L) { animateCardIn(card) }
        }
    }

    private fun animateCardIn(view: View) {
        val alpha      = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        val scaleX     = ObjectAnimator.ofFloat(view, "scaleX", 0.8f, 1f)
        val scaleY     = ObjectAnimator.ofFloat(view, "scaleY", 0.8f, 1f)
        val translateY = ObjectAnimator.ofFloat(view, "translationY", 40f, 0f)

        AnimatorSet().apply {
            playTogether(alpha, scaleX, scaleY, translateY)
            duration     = 350
            // Tension 1.2 pushes each card slightly past full size before it settles at 1.
            interpolator = OvershootInterpolator(1.2f)
            start()
        }
    }

    /**
     * Press feedback: a 100 ms shrink to 95% followed by a 100 ms overshooting spring back, 200 ms
     * in total.
     */
    private fun animateClick(view: View) {
        val down = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.95f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.95f)
            )
            duration = 100
        }

        val up = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 0.95f, 1f).apply {
                    interpolator = OvershootInterpolator(2f)
                },
                ObjectAnimator.ofFloat(view, "scaleY", 0.95f, 1f).apply {
                    interpolator = OvershootInterpolator(2f)
                }
            )
            duration = 100
        }

        AnimatorSet().apply {
            playSequentially(down, up)
            start()
        }
    }

    private fun openPageWithAnimation(view: View, target: Class<*>) {
        // Ignores taps while a navigation is pending or the activity is closing.
        if (isNavigating || isFinishing || isDestroyed) return

        isNavigating = true
        animateClick(view)

        // The 150 ms wait lets the 100 ms shrink finish, so the new screen starts during the
        // spring back.
        postDelayedSafe(150) {
            if (!isFinishing && !isDestroyed) {
                try {
                    startActivity(Intent(this, target))
                } catch (e: Exception) {
                    // Releases the guard so the user can tap again after a failed launch.
                    isNavigating = false
                    showToast("Could not open screen. Please try again.")
                    Log.e("WalletActivity", "Navigation failed: ${target.simpleName}", e)
                }
            }
        }
    }

    private fun fetchBalance() {
        // No stored mobile number means no request and the displayed balance is left unchanged.
        val mob = prefManager.getUserMobile() ?: return
        // The request runs on the IO dispatcher. Every result is handed to Main, because toasts
        // and renderBalance touch views.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val r = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mob))
                withContext(Dispatchers.Main) {
                    if (r.isSuccessful) {
                        val body = r.body()
                        // A 2xx response still counts as a failure unless the body is present and
                        // its success flag is true. In that case the server message is shown, or a
                        // fallback text when the body is null.
                        if (body != null && body.success) {
                            val balance = body.data?.balance
                            // The balance can be null when data or balance is missing, and it is
                            // passed to renderBalance as it is.
                            renderBalance(balance)
                        } else {
                            showToast(body?.message ?: "Could not fetch wallet")
                        }
                    } else {
                        showToast("Wallet fetch failed: ${r.code()}")
                    }
                }
            } catch (e: Exception) {
                // Any exception, whether from the network or from reading the response, ends in
                // the same generic toast.
                withContext(Dispatchers.Main) {
                    showToast("Network error while fetching wallet balance")
                }
            }
        }
    }

    private fun hideHistory() {
        hideEmptyState()
        rvTransactions.visibility = View.GONE
    }
}
