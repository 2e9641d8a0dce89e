/*
 * Shows a menu of game-type cards for one game whose details arrive as Intent extras, and opens
 * the matching screen when a card is tapped. onCreate copies the extras into fields, finds the
 * views and wires the listeners. It then dims cards for a close-only session and hides cards for
 * the Starline or Gali Disawar modes, before starting a staggered entrance animation. visibleCards
 * is shared by initViews and animateCards, so the cards it returns are the ones that start hidden
 * and get animated in. A tap either shows a toast for a closed or unbuilt type, or forwards the
 * game fields as extras through openBettingScreen or openGaliLeftRightDigit.
 */
package com.ixvatia.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.ixvatia.R

class GamePlayActivity : BaseLocaleActivity() {

    private var gameId = 0
    private var gameName = ""
    private var openTime = ""
    private var closeTime = ""
    /**
     * Drives card dimming in updateButtonsForSession and the closed checks in isGameTypeClosed,
     * and is passed on to every screen opened from here.
     */
    private var closeSessionOnly = false
    /**
     * isStarline and isGaliDisawar choose which cards are shown; when both are true, visibleCards
     * follows the Gali Disawar list.
     */
    private var isStarline = false
    private var isGaliDisawar = false

    private lateinit var toolbar: Toolbar
    private lateinit var tvGameName: TextView
    private lateinit var tvGameTime: TextView
    private lateinit var gameTypesContainer: LinearLayout

    /**
     * Assigned in initViews; touching any of these before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnSingleDigit: CardView
    private lateinit var btnSingleDigitBulk: CardView
    private lateinit var btnJodi: CardView
    private lateinit var btnJodiBulk: CardView
    private lateinit var btnSinglePanna: CardView
    private lateinit var btnSinglePannaBulk: CardView
    private lateinit var btnDoublePanna: CardView
    private lateinit var btnDoublePannaBulk: CardView
    private lateinit var btnTriplePanna: CardView
    private lateinit var btnSPDPTP: CardView
    private lateinit var btnSPMotor: CardView
    private lateinit var btnDPMotor: CardView
    private lateinit var btnHalfSangam: CardView
    private lateinit var btnFullSangam: CardView
    private lateinit var btnGroupJodi: CardView
    private lateinit var btnGroupPana: CardView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is looked up by name at runtime, and getIdentifier returns 0 when no resource
        // has that name.
        setContentView(getLayoutResourceId())

        // Missing extras fall back to game id 0, the name "Game", empty times and false for every
        // flag.
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "Game"
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        closeSessionOnly = intent.getBooleanExtra("close_session_only", false)
        isStarline = intent.getBooleanExtra("is_starline", false)
        isGaliDisawar = intent.getBooleanExtra("is_gali_disawar", false)

        // Order matters: the mode flags must be read before initViews, because visibleCards uses
        // them. The dim alpha that updateButtonsForSession sets after initViews later becomes the
        // fade-in target in animateCards.
        initViews()
        setupToolbar()
        setupClickListeners()
        updateButtonsForSession()

        if (isStarline) hideNonStarlineTypes()
        if (isGaliDisawar) {
            applyGaliDisawarGameTypeFilter()
            applyGaliDisawarDigitCardLabels()
        }

        // The 100 ms wait lets the first layout pass finish before the staggered animations are
        // posted.
        Handler(Looper.getMainLooper()).postDelayed({
            animateCards()
        }, 100)
    }

    private fun getLayoutResourceId(): Int {
        return resources.getIdentifier("activity_game_play", "layout", packageName)
    }

    private fun initViews() {
        // Every view is found by resource name; an unknown name yields id 0.
        toolbar = findViewById(resources.getIdentifier("toolbar", "id", packageName))
        tvGameName = findViewById(resources.getIdentifier("tvGameName", "id", packageName))
        tvGameTime = findViewById(resources.getIdentifier("tvGameTime", "id", packageName))
        gameTypesContainer = findViewById(resources.getIdentifier("gameTypesContainer", "id", packageName))

        btnSingleDigit = findViewById(resources.getIdentifier("btnSingleDigit", "id", packageName))
        btnSingleDigitBulk = findViewById(resources.getIdentifier("btnSingleDigitBulk", "id", packageName))
        btnJodi = findViewById(resources.getIdentifier("btnJodi", "id", packageName))
        btnJodiBulk = findViewById(resources.getIdentifier("btnJodiBulk", "id", packageName))
        btnSinglePanna = findViewById(resources.getIdentifier("btnSinglePanna", "id", packageName))
        btnSinglePannaBulk = findViewById(resources.getIdentifier("btnSinglePannaBulk", "id", packageName))
        btnDoublePanna = findViewById(resources.getIdentifier("btnDoublePanna", "id", packageName))
        btnDoublePannaBulk = findViewById(resources.getIdentifier("btnDoublePannaBulk", "id", packageName))
        btnTriplePanna = findViewById(resources.getIdentifier("btnTriplePanna", "id", packageName))
        btnSPDPTP = findViewById(resources.getIdentifier("btnSPDPTP", "id", packageName))
        btnSPMotor = findViewById(resources.getIdentifier("btnSPMotor", "id", packageName))
        btnDPMotor = findViewById(resources.getIdentifier("btnDPMotor", "id", packageName))
        btnHalfSangam = findViewById(resources.getIdentifier("btnHalfSangam", "id", packageName))
        btnFullSangam = findViewById(resources.getIdentifier("btnFullSangam", "id", packageName))
        btnGroupJodi = findViewById(resources.getIdentifier("btnGroupJodi", "id", packageName))
        btnGroupPana = findViewById(resources.getIdentifier("btnGroupPana", "id", packageName))

        // Start values match the from-values in animateCardIn (alpha 0, scale 0.8, 50 px lower),
        // so the cards do not jump when their animation begins.
        visibleCards().forEach { card ->
            card.alpha = 0f
            card.scaleX = 0.8f
            card.scaleY = 0.8f
            card.translationY = 50f
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // With no extras at all, the title reads "Game |  - ".
        supportActionBar?.title = "$gameName | $openTime - $closeTime"
    }

    private fun setupClickListeners() {
        // In Gali Disawar mode this card is the left digit: it is refused in a close-only session,
        // and otherwise it opens with forceOpenSessionOnly set.
        btnSingleDigit.setOnClickListener {
            if (isGaliDisawar) {
                if (closeSessionOnly) {
                    showClosedToast(getString(R.string.fp_gt_left_digit))
                } else {
                    animateClick(it)
                    openGaliLeftRightDigit(getString(R.string.fp_gt_left_digit), 1, true, false)
                }
                return@setOnClickListener
            }
            animateClick(it)
            openBettingScreen("Single Digit", 1, SingleDigitActivity::class.java)
        }

        // In Gali Disawar mode this card is the right digit and is never blocked by the session;
        // it opens with forceCloseSessionOnly set. The click animation runs before the mode check.
        btnSingleDigitBulk.setOnClickListener {
            animateClick(it)
            if (isGaliDisawar) {
                openGaliLeftRightDigit(getString(R.string.fp_gt_right_digit), 1, false, true)
                return@setOnClickListener
            }
            openBettingScreen("Single Digit Bulk", 1, SingleDigitBulkActivity::class.java)
        }

        btnJodi.setOnClickListener {
            // Types whose click goes through isGameTypeClosed must pass exactly the strings listed
            // in that method, or they are treated as open.
            if (isGameTypeClosed("Jodi")) {
                showClosedToast("Jodi")
            } else {
                animateClick(it)
                openBettingScreen("Jodi", 2, JodiActivity::class.java)
            }
        }

        btnJodiBulk.setOnClickListener {
            if (isGameTypeClosed("Jodi Bulk")) {
                showClosedToast("Jodi Bulk")
            } else {
                animateClick(it)
                openBettingScreen("Jodi Bulk", 2, JodiBulkActivity::class.java)
            }
        }

        // Cards without an isGameTypeClosed check open in every session, dimmed or not.
        btnSinglePanna.setOnClickListener {
            animateClick(it)
            openBettingScreen("Single Panna", 3, PannaActivity::class.java)
        }

        btnSinglePannaBulk.setOnClickListener {
            animateClick(it)
            openBettingScreen("Single Pana Bulk", 3, SinglePanaBulkActivity::class.java)
        }

        // Single, Double and Triple Panna share PannaActivity and differ only in the game_type
        // text and a gtype of 3, 4 or 5.
        btnDoublePanna.setOnClickListener {
            animateClick(it)
            openBettingScreen("Double Panna", 4, PannaActivity::class.java)
        }

        btnDoublePannaBulk.setOnClickListener {
            animateClick(it)
            openBettingScreen("Double Pana Bulk", 4, DoublePanaBulkActivity::class.java)
        }

        btnTriplePanna.setOnClickListener {
            animateClick(it)
            openBettingScreen("Triple Panna", 5, PannaActivity::class.java)
        }

        btnSPDPTP.setOnClickListener {
            animateClick(it)
            openBettingScreen("SP DP TP", 3, SPDPTPActivity::class.java)
        }

        btnSPMotor.setOnClickListener {
            animateClick(it)
            // SP Motor and DP Motor share MotorActivity, sending gtype 3 and 4.
            openBettingScreen("SP Motor", 3, MotorActivity::class.java)
        }

        btnDPMotor.setOnClickListener {
            animateClick(it)
            openBettingScreen("DP Motor", 4, MotorActivity::class.java)
        }

        btnHalfSangam.setOnClickListener {
            animateClick(it)
            openBettingScreen("Half Sangam", 6, HalfSangamActivity::class.java)
        }

        btnFullSangam.setOnClickListener {
            if (isGameTypeClosed("Full Sangam")) {
                showClosedToast("Full Sangam")
            } else {
                animateClick(it)
                openBettingScreen("Full Sangam", 7, FullSangamActivity::class.java)
            }
        }

        // Even when open, Group Jodi only shows a coming-soon toast and starts no screen.
        btnGroupJodi.setOnClickListener {
            if (isGameTypeClosed("Group Jodi")) {
                showClosedToast("Group Jodi")
            } else {
                animateClick(it)
                showComingSoon("Group Jodi")
            }
        }

        btnGroupPana.setOnClickListener {
            animateClick(it)
            showComingSoon("Group Pana")
        }
    }

    /**
     * With closeSessionOnly true and not Gali Disawar, "Jodi" returns true, while "Single Panna"
     * returns false because it is not in the list. For Gali Disawar, "Jodi" returns false at the
     * early return, and "Full Sangam" still returns true.
     */
    private fun isGameTypeClosed(type: String): Boolean {
        // Gali Disawar: Jodi and Jodi Bulk stay available in the close session.
        if (isGaliDisawar && (type == "Jodi" || type == "Jodi Bulk")) return false
        val openSessionTypes = listOf("Jodi", "Jodi Bulk", "Full Sangam", "Group Jodi")
        return closeSessionOnly && type in openSessionTypes
    }

    private fun applyGaliDisawarGameTypeFilter() {
        // Leaves only the four digit and Jodi cards, the same four that visibleCards returns for
        // Gali Disawar.
        listOf(
            btnSinglePanna, btnSinglePannaBulk,
            btnDoublePanna, btnDoublePannaBulk,
            btnTriplePanna, btnSPDPTP, btnSPMotor, btnDPMotor,
            btnHalfSangam, btnFullSangam, btnGroupJodi, btnGroupPana
        ).forEach { it.visibility = View.GONE }

        listOf("sectionSangamLabel", "rowSangam", "sectionGroupLabel", "rowGroup")
            .forEach { name ->
                val id = resources.getIdentifier(name, "id", packageName)
                // Names missing from the layout resolve to 0 and are skipped; the safe call also
                // covers a name that exists but is not in this view tree.
                if (id != 0) findViewById<View>(id)?.visibility = View.GONE
            }
    }

    /** Gali Disawar: the Single Digit card shows Left Digit, the Single Digit Bulk card shows Right Digit. */
    private fun applyGaliDisawarDigitCardLabels() {
        setDigitCardTexts(btnSingleDigit, getString(R.string.fp_gt_left_digit), getString(R.string.gali_card_left_sub))
        setDigitCardTexts(btnSingleDigitBulk, getString(R.string.fp_gt_right_digit), getString(R.string.gali_card_right_sub))
    }

    private fun setDigitCardTexts(card: CardView, title: String, sub: String) {
        // Relies on the card's first child being a ViewGroup whose children at index 1 and 2 are
        // TextViews. If the structure differs, the casts yield null and the texts stay unchanged.
        val inner = card.getChildAt(0) as? ViewGroup ?: return
        (inner.getChildAt(1) as? TextView)?.text = title
        (inner.getChildAt(2) as? TextView)?.text = sub
    }

    private fun openGaliLeftRightDigit(
        gameType: String,
        gtype: Int,
        forceOpenSessionOnly: Boolean = false,
        forceCloseSessionOnly: Boolean = false
    ) {
        // Unlike openBettingScreen, this sends no is_starline or is_gali_disawar extra and adds
        // the two force flags instead.
        val intent = Intent(this, SingleDigitActivity::class.java).apply {
            putExtra("game_id", gameId)
            putExtra("game_name", gameName)
            putExtra("game_type", gameType)
            putExtra("gtype", gtype)
            putExtra("open_time", openTime)
            putExtra("close_time", closeTime)
            putExtra("close_session_only", closeSessionOnly)
            putExtra("force_open_session_only", forceOpenSessionOnly)
            putExtra("force_close_session_only", forceCloseSessionOnly)
        }
        startActivity(intent)
        // Replaces the default activity transition with a short fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun hideNonStarlineTypes() {
        // Hides the Jodi, Sangam and Group sections by name. visibleCards leaves out the same
        // cards, so none of them is scheduled for animation.
        listOf("sectionJodiLabel", "rowJodi", "sectionSangamLabel", "rowSangam", "sectionGroupLabel", "rowGroup")
            .forEach { name ->
                val id = resources.getIdentifier(name, "id", packageName)
                if (id != 0) {
                    findViewById<View>(id)?.visibility = View.GONE
                }
            }
    }

    /**
     * Only acts in a close-only session. For Gali Disawar it dims the left digit and keeps the
     * right digit and both Jodi cards at full alpha. Otherwise it dims the same four types that
     * isGameTypeClosed reports as closed. Alpha is only visual: dimmed cards still receive clicks,
     * and each listener does its own check.
     */
    private fun updateButtonsForSession() {
        if (closeSessionOnly) {
            if (isGaliDisawar) {
                btnSingleDigit.alpha = 0.4f
                btnSingleDigitBulk.alpha = 1f
                btnJodi.alpha = 1f
                btnJodiBulk.alpha = 1f
                return
            }
            btnJodi.alpha = 0.4f
            btnJodiBulk.alpha = 0.4f
            btnFullSangam.alpha = 0.4f
            btnGroupJodi.alpha = 0.4f
        }
    }

    private fun openBettingScreen(gameType: String, gtype: Int, activityClass: Class<*>) {
        val intent = Intent(this, activityClass).apply {
            putExtra("game_id", gameId)
            putExtra("game_name", gameName)
            putExtra("game_type", gameType)
            putExtra("gtype", gtype)
            putExtra("open_time", openTime)
            putExtra("close_time", closeTime)
            putExtra("close_session_only", closeSessionOnly)
            putExtra("is_starline", isStarline)
            // For other games this extra is left out rather than set to false.
            if (isGaliDisawar) putExtra("is_gali_disawar", true)
        }
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun animateCards() {
        // Every card gets its own runnable posted to the main looper; the list order is the order
        // in which the cards appear.
        visibleCards().forEachIndexed { index, card ->
            val delay = index * 50L
            // Each card starts 50 ms after the previous one. With the full 16-card list, the last
            // card starts at 15 × 50 = 750 ms, plus the initial 100 ms, and finishes 350 ms after
            // that.
            // A card dimmed by updateButtonsForSession fades in to its dimmed alpha, not to full.
            val targetAlpha = if (card.alpha > 0f) card.alpha else 1f
            Handler(Looper.getMainLooper()).postDelayed({
                animateCardIn(card, targetAlpha)
            }, delay)
        }
    }

    /**
     * Returns 4 cards for Gali Disawar, 10 for Starline (no Jodi, Sangam or Group cards) and 16
     * otherwise.
     */
    private fun visibleCards(): List<CardView> {
        if (isGaliDisawar) {
            return listOf(btnSingleDigit, btnSingleDigitBulk, btnJodi, btnJodiBulk)
        }
        val cards = mutableListOf<CardView>()
        cards.add(btnSingleDigit)
        cards.add(btnSingleDigitBulk)
        if (!isStarline) {
            cards.add(btnJodi)
            cards.add(btnJodiBulk)
        }
        cards.add(btnSinglePanna)
        cards.add(btnSinglePannaBulk)
        cards.add(btnDoublePanna)
        cards.add(btnDoublePannaBulk)
        cards.add(btnTriplePanna)
        cards.add(btnSPDPTP)
        cards.add(btnSPMotor)
        cards.add(btnDPMotor)
        if (!isStarline) {
            cards.add(btnHalfSangam)
            cards.add(btnFullSangam)
            cards.add(btnGroupJodi)
            cards.add(btnGroupPana)
        }
        return cards
    }

    private fun animateCardIn(card: CardView, targetAlpha: Float) {
        // Alpha rises from 0 to the target passed in, so a card dimmed to 0.4 ends at 0.4.
        val alpha = ObjectAnimator.ofFloat(card, "alpha", 0f, targetAlpha)
        val scaleX = ObjectAnimator.ofFloat(card, "scaleX", 0.8f, 1f)
        val scaleY = ObjectAnimator.ofFloat(card, "scaleY", 0.8f, 1f)
        val translateY = ObjectAnimator.ofFloat(card, "translationY", 50f, 0f)

        AnimatorSet().apply {
            playTogether(alpha, scaleX, scaleY, translateY)
            duration = 350
            // A tension of 1.2 lets the scale pass 1 slightly before it settles.
            interpolator = OvershootInterpolator(1.2f)
            start()
        }
    }

    /**
     * Shrinks the view to 95% in 100 ms, then restores it in another 100 ms with a stronger
     * overshoot, 200 ms in all.
     */
    private fun animateClick(view: View) {
        val scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.95f)
        val scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.95f)
        val scaleUpX = ObjectAnimator.ofFloat(view, "scaleX", 0.95f, 1f)
        val scaleUpY = ObjectAnimator.ofFloat(view, "scaleY", 0.95f, 1f)

        scaleDownX.duration = 100
        scaleDownY.duration = 100
        scaleUpX.duration = 100
        scaleUpY.duration = 100

        scaleUpX.interpolator = OvershootInterpolator(2f)
        scaleUpY.interpolator = OvershootInterpolator(2f)

        // The outer set runs the two inner sets one after another, while each inner set moves both
        // axes together.
        AnimatorSet().apply {
            playSequentially(
                AnimatorSet().apply { playTogether(scaleDownX, scaleDownY) },
                AnimatorSet().apply { playTogether(scaleUpX, scaleUpY) }
            )
            start()
        }
    }

    private fun showClosedToast(type: String) {
        // For example, "Jodi is closed for Game" when no game name was passed.
        Toast.makeText(this, "$type is closed for $gameName", Toast.LENGTH_SHORT).show()
    }

    private fun showComingSoon(featureName: String) {
        Toast.makeText(this, "$featureName - Coming Soon!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Back returns to HomeActivity: CLEAR_TOP removes screens above an existing instance in the
     * task, SINGLE_TOP reuses that instance, and this screen then finishes.
     */
    override fun onBackPressed() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Up only finishes this screen, returning to whatever lies beneath it, unlike Back, which goes
     * to HomeActivity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
