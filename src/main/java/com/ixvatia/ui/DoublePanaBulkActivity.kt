/*
 * Runs a bulk bid screen for one game: tapping digit buttons adds or removes that digit's group of
 * panas from DOUBLE_PANA_MAP in a shared, sorted selectedPanas list, which PanaChipAdapter shows
 * as removable chips. A points field and the selected pana count drive a live total, shown against
 * a wallet balance fetched in the background. The Open/Close session choice is limited by the open
 * and close times passed in the intent, and a countdown to the chosen session's time can switch
 * sessions or close the screen. Submitting re-checks the session, re-reads the balance, then
 * places one bid per pana in order and stops at the first failure.
 */
package com.ixvatia.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Double Pana Bulk — digit (0-9) pick karne par uske saare 9 Double Panas
 * selected list mein add; phir points + session + submit.
 */
class DoublePanaBulkActivity : BaseLocaleActivity() {

    /**
     * Created in onCreate before initViews, because fetchBalance and submitBids read the stored
     * mobile number through it.
     */
    private lateinit var prefManager: PreferenceManager

    private var gameId = 0
    private var gameName = ""
    private var gameType = ""
    /**
     * Sent as the "game_type" field of each bid, while gameType is only shown in the title.
     */
    private var gtype = 4
    private var openTime = ""
    private var closeTime = ""
    private var isStarline = false

    /**
     * These flags only ever go from true to false. The intent flags, the time checks, the
     * countdown's onFinish and the submit-time re-check all clear them, and none of them sets one
     * back.
     */
    private var isOpenSessionAvailable = true
    private var isCloseSessionAvailable = true

    /**
     * Compared as exactly "Open" or "Close" in most places, and lowercased when sent, so a bid
     * carries "open" or "close".
     */
    private var selectedSession = "Open"
    /**
     * Written from the IO coroutine in fetchBalance and read by updateDisplay for the red-total
     * check. It stays 0.0 until a fetch succeeds, so any positive total shows red until then.
     */
    private var currentBalance: Double = 0.0

    /**
     * mutableSetOf keeps insertion order, which is why updateSelectedDigitsDisplay sorts before
     * joining.
     */
    private val selectedDigits = mutableSetOf<Int>()
    /**
     * This same list object is handed to PanaChipAdapter, so every change here must be followed by
     * notifyDataSetChanged for the chips to match.
     */
    private val selectedPanas = mutableListOf<String>()

    private lateinit var panaAdapter: PanaChipAdapter

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView

    private lateinit var tvSelectedDigits: TextView
    private lateinit var btnClearSelection: TextView
    private lateinit var rvPanas: RecyclerView
    private lateinit var tvEmptyPanas: TextView
    private lateinit var tvPanaCount: TextView
    private lateinit var etPoints: EditText
    private lateinit var tvTotalPreview: TextView
    private lateinit var tvBalance: TextView
    private lateinit var tvTotalPanas: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var btnSubmit: Button

    /**
     * Maps each digit 0–9 to its button, so styling and click handling loop over one map instead
     * of ten fields.
     */
    private lateinit var digitButtons: Map<Int, TextView>

    /**
     * Holds at most one running timer, because updateTimer cancels the previous one before
     * creating another.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * The setup order matters. The session checks run before initViews so that
     * updateSessionButtons, which initViews calls, styles the session already chosen. Views are
     * bound before the grid, list and listeners use them, and updateDisplay runs last, once the
     * adapter and views exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_double_pana_bulk)

        prefManager = PreferenceManager(this)

        // Missing extras fall back to defaults; an absent open_time or close_time becomes "",
        // which parseTimeString turns into null, so that session gets no time cutoff.
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Double Pana Bulk"
        gtype = intent.getIntExtra("gtype", 4)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)

        // Starline games have only an Open session, so the next block forces Open;
        // "close_session_only" forces Close otherwise.
        if (intent.getBooleanExtra("close_session_only", false)) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }
        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // Its Boolean result is not used here; only the flags and selectedSession it sets take
        // effect.
        checkSessionAvailability()
        initViews()
        setupDigitGrid()
        setupRecyclerView()
        setupClickListeners()
        setupPointsWatcher()
        startCountdown()
        updateDisplay()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)

        tvSelectedDigits = findViewById(R.id.tvSelectedDigits)
        btnClearSelection = findViewById(R.id.btnClearSelection)
        rvPanas = findViewById(R.id.rvPanas)
        tvEmptyPanas = findViewById(R.id.tvEmptyPanas)
        tvPanaCount = findViewById(R.id.tvPanaCount)
        etPoints = findViewById(R.id.etPoints)
        tvTotalPreview = findViewById(R.id.tvTotalPreview)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalPanas = findViewById(R.id.tvTotalPanas)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Fetching starts as soon as tvBalance is bound, and the result is written to it later on
        // the main thread.
        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = "Select digit to add all its Double Panas"

        // Shows the device's current date in the default locale, independent of the game's times.
        tvDate.text = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(Date())
        updateSessionButtons()
    }

    /**
     * A session counts as past once the current time is at or after its parsed time. For example,
     * with open 11:30 AM, close 1:30 PM and now 12:00 PM, Open is disabled and selectedSession
     * becomes "Close". The result is false only when both sessions are gone.
     */
    private fun checkSessionAvailability(): Boolean {
        val currentTime = LocalTime.now()
        val openLocalTime = parseTimeString(openTime)
        val closeLocalTime = parseTimeString(closeTime)
        if (openLocalTime != null && (currentTime.isAfter(openLocalTime) || currentTime == openLocalTime)) {
            isOpenSessionAvailable = false
        }
        if (closeLocalTime != null && (currentTime.isAfter(closeLocalTime) || currentTime == closeLocalTime)) {
            isCloseSessionAvailable = false
        }
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) return false
        if (!isOpenSessionAvailable && isCloseSessionAvailable) {
            selectedSession = "Close"
        } else if (isOpenSessionAvailable && !isCloseSessionAvailable) {
            selectedSession = "Open"
        }
        return true
    }

    /**
     * Accepts 12-hour times with an AM/PM marker and 24-hour times. It tries each pattern in order
     * and returns the first that parses; if none fits, it returns null.
     */
    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            // Uppercasing lets a lowercase marker such as "9:05 pm" match the English "a" pattern.
            val cleanTime = timeStr.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
            )
            for (formatter in formatters) {
                try { return LocalTime.parse(cleanTime, formatter) } catch (e: Exception) { continue }
            }
            null
        } catch (e: Exception) { null }
    }

    /**
     * Run at submit time because the screen can stay open past a cutoff. If Open has passed while
     * Close remains, it switches the selection to Close but still returns false, so the user must
     * submit again knowingly.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val currentTime = LocalTime.now()
        val openLocalTime = parseTimeString(openTime)
        val closeLocalTime = parseTimeString(closeTime)
        if (session.equals("Open", ignoreCase = true)) {
            if (openLocalTime != null && (currentTime.isAfter(openLocalTime) || currentTime == openLocalTime)) {
                showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
                isOpenSessionAvailable = false
                updateSessionButtons()
                if (isCloseSessionAvailable) { selectedSession = "Close"; updateSessionButtons() }
                return false
            }
        } else if (session.equals("Close", ignoreCase = true)) {
            // Unlike the Open branch, no fallback session is chosen here; the check below ends the
            // screen if Open is also gone.
            if (closeLocalTime != null && (currentTime.isAfter(closeLocalTime) || currentTime == closeLocalTime)) {
                showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
                isCloseSessionAvailable = false
                updateSessionButtons()
                return false
            }
        }
        // Reached after either branch (or neither) and closes the screen when both sessions are
        // unavailable, whichever session was asked about.
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }
        return true
    }

    /**
     * Returns at once when no mobile number is stored. Network or parse failures are swallowed and
     * leave the previous balance in place.
     */
    private fun fetchBalance() {
        val mobile = prefManager.getUserMobile() ?: return
        val cleanMobile = mobile.trim()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to cleanMobile))
                if (response.isSuccessful) {
                    val walletResponse = response.body()
                    if (walletResponse?.success == true) {
                        // Thousands separators are removed before parsing, so "1,250.75" becomes
                        // 1250.75. A missing or unparseable balance becomes 0.0.
                        val balanceStr = walletResponse.data?.balance?.replace(",", "")
                        currentBalance = balanceStr?.toDoubleOrNull() ?: 0.0
                        // "%.0f" rounds to whole rupees, so 1250.75 is shown as ₹1251.
                        withContext(Dispatchers.Main) { tvBalance.text = "₹" + String.format("%.0f", currentBalance) }
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Binds the ten buttons by id and gives each a click listener that toggles its own digit.
     */
    private fun setupDigitGrid() {
        digitButtons = mapOf(
            0 to findViewById(R.id.btnDigit0),
            1 to findViewById(R.id.btnDigit1),
            2 to findViewById(R.id.btnDigit2),
            3 to findViewById(R.id.btnDigit3),
            4 to findViewById(R.id.btnDigit4),
            5 to findViewById(R.id.btnDigit5),
            6 to findViewById(R.id.btnDigit6),
            7 to findViewById(R.id.btnDigit7),
            8 to findViewById(R.id.btnDigit8),
            9 to findViewById(R.id.btnDigit9)
        )

        digitButtons.forEach { (digit, view) ->
            view.setOnClickListener { toggleDigitSelection(digit) }
        }
    }

    /**
     * Selecting a digit appends its panas and skips any already present; deselecting removes that
     * digit's panas. Then the list is re-sorted and every dependent view is refreshed.
     */
    private fun toggleDigitSelection(digit: Int) {
        if (selectedDigits.contains(digit)) {
            selectedDigits.remove(digit)
            // removeAll drops every listed pana, including ones that were in the list before this
            // digit was selected.
            selectedPanas.removeAll(DOUBLE_PANA_MAP[digit] ?: emptyList())
        } else {
            selectedDigits.add(digit)
            (DOUBLE_PANA_MAP[digit] ?: emptyList()).forEach { pana ->
                if (!selectedPanas.contains(pana)) selectedPanas.add(pana)
            }
        }
        // String sort on equal-length three-character strings gives numeric order, so selecting 2
        // then 1 still lists "100" before "110".
        if (selectedPanas.size > 1) selectedPanas.sortBy { it }
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        // A full refresh is used because toggling can insert or remove many entries at scattered
        // positions.
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * Restyles all ten buttons from selectedDigits, so it stays correct whether one or many digits
     * changed.
     */
    private fun updateDigitButtonStyles() {
        digitButtons.forEach { (digit, view) ->
            if (selectedDigits.contains(digit)) {
                view.setBackgroundResource(R.drawable.digit_button_selected)
                view.setTextColor(getColor(R.color.primary_dark))
            } else {
                view.setBackgroundResource(R.drawable.digit_button_bg)
                view.setTextColor(getColor(R.color.text_on_dark))
            }
        }
    }

    private fun updateSelectedDigitsDisplay() {
        tvSelectedDigits.text = if (selectedDigits.isEmpty()) {
            getString(R.string.bid_none)
        } else {
            // For example, selecting 7 and then 2 shows "2, 7".
            selectedDigits.sorted().joinToString(", ")
        }
    }

    private fun setupRecyclerView() {
        panaAdapter = PanaChipAdapter(selectedPanas) { pana -> removePana(pana) }
        // Six chips per row.
        rvPanas.layoutManager = GridLayoutManager(this, 6)
        rvPanas.adapter = panaAdapter
    }

    /**
     * A digit stays selected while at least one of its panas remains. For example, with digit 1
     * selected, removing "100" keeps 1 highlighted, while removing all nine of its panas clears it.
     */
    private fun removePana(pana: String) {
        selectedPanas.remove(pana)
        // A digit is deselected only when none of its own panas are left in the list.
        val digitsToRemove = selectedDigits.filter { d ->
            val panas = DOUBLE_PANA_MAP[d] ?: emptyList()
            panas.none { p -> selectedPanas.contains(p) }
        }
        selectedDigits.removeAll(digitsToRemove)
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * Empties both collections together, so no digit stays highlighted without its panas.
     */
    private fun clearSelection() {
        selectedDigits.clear()
            selectedPanas.clear()
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * Only afterTextChanged is used, so the total is recalculated after each edit of the points
     * field.
     */
    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateDisplay() }
        })
    }

    /**
     * Recomputes counts and the total from selectedPanas and the points field. It holds no state
     * of its own, so it can be called after any change.
     */
    private fun updateDisplay() {
        val panaCount = selectedPanas.size
        if (panaCount == 0) {
            tvEmptyPanas.visibility = View.VISIBLE
            rvPanas.visibility = View.GONE
        } else {
            tvEmptyPanas.visibility = View.GONE
            rvPanas.visibility = View.VISIBLE
        }
        tvPanaCount.text = "$panaCount Panas"
        tvTotalPanas.text = "$panaCount"

        // An empty or non-numeric entry counts as 0. For example, 18 panas at "10" show "18 Panas
        // x ₹10 = ₹180".
        val pointsPerPana = etPoints.text.toString().toIntOrNull() ?: 0
        val total = panaCount * pointsPerPana
        tvTotalPreview.text = "$panaCount Panas x ₹$pointsPerPana = ₹$total"
        tvTotalPoints.text = "₹$total"
        // The total turns red when it exceeds the last fetched balance. This is only a preview;
        // submitBids checks a freshly fetched balance.
        if (total > currentBalance) tvTotalPoints.setTextColor(0xFFF44336.toInt())
        else tvTotalPoints.setTextColor(resources.getColor(R.color.primary, null))
    }

    /**
     * Switching sessions also restarts the countdown, so the timer always counts toward the
     * selected session's time.
     */
    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }
        btnOpenSession.setOnClickListener {
            // A disabled session stays tappable but only shows a toast; the selection does not
            // change.
            if (!isOpenSessionAvailable) { showToast(getString(R.string.session_open_closed_fmt, openTime)); return@setOnClickListener }
            selectedSession = "Open"; updateSessionButtons(); updateTimer()
        }
        btnCloseSession.setOnClickListener {
            if (!isCloseSessionAvailable) { showToast(getString(R.string.session_close_closed_fmt, closeTime)); return@setOnClickListener }
            selectedSession = "Close"; updateSessionButtons(); updateTimer()
        }
        btnClearSelection.setOnClickListener { clearSelection() }
        btnSubmit.setOnClickListener { submitBids() }
    }

    /**
     * Styles the selected session's button as active and the other as inactive, then dims any
     * session that is unavailable.
     */
    private fun updateSessionButtons() {
        val isOpen = selectedSession == "Open"
        if (isOpen) {
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnOpenSession.setTextColor(getColor(R.color.primary_dark))
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnCloseSession.setTextColor(getColor(R.color.bid_hint_text))
        } else {
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnCloseSession.setTextColor(getColor(R.color.primary_dark))
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnOpenSession.setTextColor(getColor(R.color.bid_hint_text))
        }
        // Alpha is only lowered here, which matches the availability flags never turning back on.
        if (!isOpenSessionAvailable) btnOpenSession.alpha = 0.5f
        if (!isCloseSessionAvailable) btnCloseSession.alpha = 0.5f
    }

    private fun startCountdown() {
        updateTimer()
    }

    /**
     * Counts down to the selected session's time. If that time is unknown or already reached, it
     * shows 00:00:00 in the error colour and starts no timer.
     */
    private fun updateTimer() {
        // Cancelling first keeps an earlier timer from firing onFinish for a session that is no
        // longer selected.
        countDownTimer?.cancel()
        val currentTime = LocalTime.now()
        val target = parseTimeString(if (selectedSession == "Open") openTime else closeTime)
        val targetMillis = if (target != null && currentTime.isBefore(target)) {
            // Whole seconds only, so any part of a second is dropped. For example, from 10:00:00
            // to 11:30 gives 5400 s, which is 5,400,000 ms, and the first tick shows about
            // 01:30:00.
            val totalSeconds = Duration.between(currentTime, target).seconds
            if (totalSeconds > 0) totalSeconds * 1000 else 0
        } else 0

        if (targetMillis <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        // Ticks once a second; each tick splits the remaining whole seconds into hours, minutes
        // and seconds for display.
        countDownTimer = object : CountDownTimer(targetMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val totalSeconds = millisUntilFinished / 1000
                val hours = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                val seconds = totalSeconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                // The timer turns red in the last five minutes (under 300 seconds).
                val color = if (totalSeconds < 300) R.color.error else R.color.primary
                tvTimer.setTextColor(ContextCompat.getColor(this@DoublePanaBulkActivity, color))
            }
            // When the Open countdown ends and Close is still available, it switches to Close and
            // starts a new countdown instead of closing the screen. In every other case it shows a
            // message and finishes.
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@DoublePanaBulkActivity, R.color.error))
                if (selectedSession == "Open") {
                    isOpenSessionAvailable = false
                    if (isCloseSessionAvailable) {
                        selectedSession = "Close"
                        updateSessionButtons()
                        updateTimer()
                        showToast(getString(R.string.session_open_switched))
                        return
                    }
                } else {
                    isCloseSessionAvailable = false
                }
                showToast(if (selectedSession == "Open") getString(R.string.market_fully_closed) else "Close session closed! Market is now fully closed.")
                finish()
            }
        }.start()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Checks run in order: at least one pana, a positive whole number of points, the session still
     * open, then a stored mobile number. The first failed check shows a message and stops.
     */
    private fun submitBids() {
        if (selectedPanas.isEmpty()) {
            showToast("Please select at least one digit to add Double Panas")
            return
        }
        val pointsPerPana = etPoints.text.toString().trim()
        // Rejects blanks, non-integers, zero and negative values; "10" passes, while "0" and "5.5"
        // fail.
        if (pointsPerPana.isEmpty() || pointsPerPana.toIntOrNull() == null || pointsPerPana.toInt() <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }
        // This may switch selectedSession to Close, which is why the session is only copied after
        // this line.
        if (!isSessionStillOpen(selectedSession)) return
        val mobile = prefManager.getUserMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }
        val perPana = pointsPerPana.toInt()
        // The batch and its session are fixed here, on the main thread, so taps made while it is
        // sent change neither what is sent nor the total checked against the balance.
        val panas = selectedPanas.toList()
        val session = selectedSession
        val grandTotal = panas.size * perPana
        // The button stays disabled until the coroutine finishes, which blocks a second submit
        // while bids are being sent.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The balance is fetched again instead of using currentBalance. A failed or
                // unreadable response counts as 0.0, so any positive total is then refused as
                // insufficient.
                val walletResponse = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                var balance = 0.0
                if (walletResponse.isSuccessful) {
                    val wr = walletResponse.body()
                    if (wr?.success == true) {
                        balance = wr.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                    }
                }
                // The check compares the whole batch's cost before any bid is sent. For example,
                // 18 panas at 10 points need a balance of at least 180.
                if (balance < grandTotal) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", balance)}")
                    }
                    return@launch
                }
                var errMsg: String? = null
                var okCount = 0
                // Bids are sent one at a time, in sorted pana order. The loop stops at the first
                // failure, and bids already accepted are not undone.
                for (pana in panas) {
                    val bidData = mutableMapOf<String, Any>(
                        "mobile" to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString(),
                        "amount" to perPana,
                        "session" to session.lowercase()
                    )
                    // The pana goes under "open_panna" or "close_panna", matching the session sent
                    // in the same request.
                    val key = if (session.equals("Open", ignoreCase = true)) "open_panna" else "close_panna"
                    bidData[key] = pana
                    val response = RetrofitClient.apiService.placeBid(bidData)
                    // If a request throws, the loop exits to the catch below, and okCount is not
                    // reported to the user.
                    val parsed = parseResult(response)
                    if (!parsed.first) {
                        errMsg = parsed.second ?: "Failed to place bid"
                        break
                    }
                    okCount++
                }
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    // Only a fully successful batch closes the screen. A partial or failed batch
                    // keeps the panas not yet placed so the user can see what happened.
                    if (errMsg == null) {
                        showToast("$okCount bids placed successfully!")
                        finish()
                    } else if (okCount > 0) {
                        // Goes through removePana so digits whose panas are all placed get
                        // deselected too. For example, if the sixth of 18 fails, the first five
                        // are removed and 13 remain.
                        panas.take(okCount).forEach(::removePana)
                        showToast("$okCount bids placed. Error: $errMsg")
                    } else {
                        showToast(errMsg)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Error: ${e.message}")
                }
            }
        }
    }

    /**
     * A 2xx response counts as success unless its body is a map whose "success" entry is the
     * Boolean false; a body that is not a map, or has no such entry, counts as success. Any other
     * status fails with the HTTP status message.
     */
    private fun parseResult(response: retrofit2.Response<Any>): Pair<Boolean, String?> {
        return if (response.isSuccessful) {
            val body = response.body()
            val typedResponse = body as? Map<String, Any>
            val success = typedResponse?.get("success") as? Boolean ?: true
            val message = typedResponse?.get("message") as? String
            Pair(success, message)
        } else {
            Pair(false, "Failed: ${response.message()}")
        }
    }

    /**
     * Closes the screen directly, whatever state the selection is in.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so its onFinish cannot show a toast or call finish after the
        // activity is destroyed.
        countDownTimer?.cancel()
    }

    /**
     * Reads the activity's live selectedPanas list by reference and keeps no copy, so the activity
     * must notify it after each change. Removal is passed back to the activity through onRemove.
     */
    inner class PanaChipAdapter(
        private val panas: List<String>,
        private val onRemove: (String) -> Unit
    ) : RecyclerView.Adapter<PanaChipAdapter.ChipViewHolder>() {

        inner class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvPanaNumber: TextView = itemView.findViewById(R.id.tvPanaNumber)
            private val btnRemove: ImageView = itemView.findViewById(R.id.btnRemove)

            /**
             * The listener is reset on every bind, so a recycled chip removes the pana it
             * currently shows.
             */
            fun bind(pana: String) {
                tvPanaNumber.text = pana
                btnRemove.setOnClickListener { onRemove(pana) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_pana_chip, parent, false)
            return ChipViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
            holder.bind(panas[position])
        }

        override fun getItemCount(): Int = panas.size
    }

    /**
     * Read by toggleDigitSelection and removePana, which use the same lists to add and remove
     * panas for a digit.
     */
    companion object {
        /**
         * Keys 0–9 match the digit buttons. Each value lists nine three-character pana strings that
         * selecting that digit adds. A missing key is treated as an empty list by callers.
         */
        val DOUBLE_PANA_MAP = mapOf(
            1 to listOf("100", "119", "155", "227", "335", "344", "399", "588", "669"),
            2 to listOf("110", "200", "228", "255", "336", "499", "660", "688", "778"),
            3 to listOf("166", "229", "300", "337", "355", "445", "599", "779", "788"),
            4 to listOf("112", "220", "266", "338", "400", "446", "455", "699", "770"),
            5 to listOf("113", "122", "177", "339", "366", "447", "500", "799", "889"),
            6 to listOf("114", "600", "277", "330", "448", "466", "556", "880", "899"),
            7 to listOf("115", "133", "188", "223", "377", "449", "557", "566", "700"),
            8 to listOf("116", "224", "233", "288", "440", "477", "558", "800", "990"),
            9 to listOf("117", "144", "199", "225", "388", "559", "577", "667", "900"),
            0 to listOf("118", "226", "244", "299", "334", "488", "550", "668", "677")
        )
    }
}
