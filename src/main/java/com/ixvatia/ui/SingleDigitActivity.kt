/*
 * Runs a screen where the user builds a list of single-digit bids for a game's Open or Close
 * session and submits them to the server. Session state is the selectedSession field plus two
 * availability flags. Intent extras in onCreate set that state first, the clock narrows it, and it
 * narrows again when the countdown ends or when an add or submit finds a session past its time. An
 * add checks the input, then awaits a settings refresh and validation before appending to bids,
 * which BidsAdapter shows directly. A submit is confirmed, then works on a snapshot of the list:
 * it checks the wallet balance and places bids one request at a time.
 */
package com.ixvatia.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import com.ixvatia.utils.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Once either availability flag turns false, nothing in this class sets it back to true. Every
 * path that changes bids must notify bidsAdapter and then call updateDisplay.
 */
class SingleDigitActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    private lateinit var etDigit: EditText
    private lateinit var etPoints: EditText
    private lateinit var btnAdd: Button
    private lateinit var tvDigitHint: TextView
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    lateinit var tvBalance: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    lateinit var btnSubmit: Button

    private lateinit var bidsAdapter: BidsAdapter
    /**
     * The same list object is handed to BidsAdapter, so the adapter sees every change to it but
     * must be notified of each one.
     */
    val bids = mutableListOf<Bid>()

    /**
     * Stays 0.0 until fetchBalance succeeds, and is written from an IO thread. Only updateDisplay
     * reads it, to colour the total; submitBids fetches the balance again instead of using it.
     */
    var currentBalance = 0.0
    /**
     * Holds exactly "Open" or "Close". New bids copy it into Bid.type, and most checks compare it
     * case-sensitively.
     */
    var selectedSession = "Open"
    /**
     * At most one timer runs at a time: updateTimer cancels the previous one before starting
     * another, and onDestroy cancels the last.
     */
    private var countDownTimer: CountDownTimer? = null
    // The latest add, which a submit with filled fields waits for.
    private var pendingAdd: Job? = null
    var gameName = ""
    private var gameType = ""
    /**
     * Sent to the server as the "game_type" parameter of each placed bid, while gameType is only
     * shown in the header.
     */
    var gtype = 1
    private var openTime = ""
    private var closeTime = ""
    private var gameId = 0
    private var isStarline = false
    /**
     * When either force flag is set, taps on both session buttons are ignored, so the session
     * chosen in onCreate stays locked.
     */
    private var forceOpenSessionOnly = false
    private var forceCloseSessionOnly = false

    /**
     * These start true and only ever turn false, through intent extras, the clock, a finished
     * countdown or isSessionStillOpen.
     */
    var isOpenSessionAvailable = true
    var isCloseSessionAvailable = true

    private lateinit var prefManager: PreferenceManager
    private lateinit var settingsManager: SettingsManager

    /** Digits that already have a bid in each session, as reported by the server. */
    var serverUsedOpenDigits: Set<String> = mutableSetOf()
    var serverUsedCloseDigits: Set<String> = mutableSetOf()

    override fun onBackPressed() {
        finish()
    }

    /**
     * The order of steps matters. Extras set the session flags before checkSessionAvailability
     * adjusts them to the clock. initViews then draws the session buttons from that state and
     * needs prefManager for fetchBalance. startCountdown times whichever session ended up
     * selected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_digit)

        prefManager = PreferenceManager(this)
        settingsManager = SettingsManager(this)

        // Log current settings for debugging
        Log.d("SingleDigitActivity", "Using settings: minBid=${settingsManager.getMinBid()}, maxBid=${settingsManager.getMaxBid()}")

        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Single Digit"
        gtype = intent.getIntExtra("gtype", 1)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)
        forceOpenSessionOnly = intent.getBooleanExtra("force_open_session_only", false)
        forceCloseSessionOnly = intent.getBooleanExtra("force_close_session_only", false)
        // The extras are applied in order: close_session_only first, then starline, then the force
        // flags last, which override the others. For example, close_session_only together with
        // force_open_session_only leaves Open selected and Close disabled.
        val closeSessionOnly = intent.getBooleanExtra("close_session_only", false)
        if (closeSessionOnly && !forceOpenSessionOnly && !forceCloseSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }

        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }
        if (forceOpenSessionOnly) {
            selectedSession = "Open"
            isCloseSessionAvailable = false
        } else if (forceCloseSessionOnly) {
            selectedSession = "Close"
            isOpenSessionAvailable = false
        }

        // The returned value is ignored here; the call only updates the flags and selectedSession.
        checkSessionAvailability()
        initViews()
        setupClickListeners()
        setupRecyclerView()
        startCountdown()
        updateDisplay()

        // Load digits already used for this game to show in the hint
        fetchUsedDigitsFromServer()
    }

    /**
     * A session becomes unavailable once the current time is at or past its time, compared as time
     * of day only. A blank or unparseable time leaves that flag untouched. If open is 10:00 AM,
     * close is 12:00 PM and it is 11:00, Open turns off and Close is selected. If both are off,
     * the method returns false and leaves selectedSession as it was.
     */
    private fun checkSessionAvailability(): Boolean {
        val currentTime = LocalTime.now()
        val openTimeLocal = parseTimeString(openTime)
        val closeTimeLocal = parseTimeString(closeTime)

        if (openTimeLocal != null) {
            if (currentTime.isAfter(openTimeLocal) || currentTime == openTimeLocal) {
                isOpenSessionAvailable = false
            }
        }

        if (closeTimeLocal != null) {
            if (currentTime.isAfter(closeTimeLocal) || currentTime == closeTimeLocal) {
                isCloseSessionAvailable = false
            }
        }

        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            return false
        }

        if (!isOpenSessionAvailable && isCloseSessionAvailable) {
            selectedSession = "Close"
        } else if (isOpenSessionAvailable && !isCloseSessionAvailable) {
            selectedSession = "Open"
        }
        return true
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)
        etDigit = findViewById(R.id.etDigit)
        etPoints = findViewById(R.id.etPoints)
        btnAdd = findViewById(R.id.btnAdd)
        tvDigitHint = findViewById(R.id.tvDigitHint)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Runs after the findViewById calls because its result is written into tvBalance.
        fetchBalance()

        tvGameName.text = "${gameName} - ${gameType}"

        // Set game type to "Single Digit" only
        tvGameType.text = getString(R.string.bid_game_type_single)

        // The month abbreviation follows the device locale, so the date text differs between
        // languages.
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())

        updateSessionButtons()
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        btnOpenSession.setOnClickListener {
            // With a forced session, a tap does nothing at all, not even a toast.
            if (forceOpenSessionOnly || forceCloseSessionOnly) return@setOnClickListener

            if (!isOpenSessionAvailable) {
                showToast(getString(R.string.session_open_closed_fmt, openTime))
                return@setOnClickListener
            }
            selectedSession = "Open"
            updateSessionButtons()
            // Restarts the countdown against the newly selected session's time.
            updateTimer()
        }

        btnCloseSession.setOnClickListener {
            if (forceOpenSessionOnly || forceCloseSessionOnly) return@setOnClickListener

            if (!isCloseSessionAvailable) {
                showToast(getString(R.string.session_close_closed_fmt, closeTime))
                return@setOnClickListener
            }
            selectedSession = "Close"
            updateSessionButtons()
            updateTimer()
        }

        btnAdd.setOnClickListener { addBid() }
        btnSubmit.setOnClickListener { onSubmitClicked() }
    }

    private fun setupRecyclerView() {
        // The delete callback passes the bid id, and deleteBid removes the first bid whose id
        // matches.
        bidsAdapter = BidsAdapter(bids) { bidId -> deleteBid(bidId); }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    private fun startCountdown() {
        updateTimer()
    }

    /**
     * Counts down to the selected session's time, using whole seconds from Duration.seconds. For
     * example, from 10:58:30.5 to 11:00 the duration is 89.5 s, which becomes 89 s and so 89000
     * ms, ticking once per second. Each call cancels the running timer first.
     */
    fun updateTimer() {
        countDownTimer?.cancel()
        val currentTime = LocalTime.now()
        val targetTime = parseTimeString(if (selectedSession == "Open") openTime else closeTime)

        val millisUntilFinished: Long = if (targetTime != null && currentTime.isBefore(targetTime)) {
            val duration = java.time.Duration.between(currentTime, targetTime)
            val seconds = duration.seconds
            if (seconds > 0) seconds * 1000 else 0L
        } else 0L

        // If the target time is missing, unparseable or already passed, the timer shows zeros and
        // no timer starts, so onFinish never runs in that case.
        if (millisUntilFinished <= 0L) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = object : CountDownTimer(millisUntilFinished, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 3725000 ms is 3725 s, shown as 01:02:05. Under 300 s the text
                // switches to the error colour.
                val totalSeconds = millisUntilFinished / 1000
                val hours = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                val seconds = totalSeconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                tvTimer.setTextColor(
                    ContextCompat.getColor(
                        this@SingleDigitActivity,
                        if (totalSeconds < 300) R.color.error else R.color.primary
                    )
                )
            }

            // When Open runs out, the screen switches to Close and starts Close's timer if Close
            // is still available; otherwise the activity finishes. When Close runs out, the
            // activity always finishes.
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@SingleDigitActivity, R.color.error))

                if (selectedSession == "Open") {
                    isOpenSessionAvailable = false
                    if (isCloseSessionAvailable) {
                        selectedSession = "Close"
                        updateSessionButtons()
                        updateTimer()
                        showToast(getString(R.string.session_open_switched))
                    } else {
                        showToast(getString(R.string.market_fully_closed))
                        finish()
                    }
                } else {
                    isCloseSessionAvailable = false
                    showToast("Close session closed! Market is now fully closed.")
                    finish()
                }
            }
        }.start()
    }

    /**
     * Tries the patterns in order and returns the first that parses; it returns null for blank or
     * unmatched input, which callers treat as having no cutoff. Uppercasing lets lowercase "pm"
     * match the English AM/PM text, so "9:05 pm" becomes "9:05 PM", which parses to 21:05.
     */
    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            val trimmedTime = timeStr.trim().uppercase(Locale.ENGLISH)
            val formats = listOf("h:mm a", "hh:mm a", "H:mm", "HH:mm")
            for (format in formats) {
                try {
                    val formatter = DateTimeFormatter.ofPattern(format, Locale.ENGLISH)
                    return LocalTime.parse(trimmedTime, formatter)
                } catch (e: Exception) {}
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Restyles both buttons from selectedSession, dims an unavailable one, then refreshes the
     * digit hint. The alpha is never restored, which matches flags that never turn back on.
     */
    fun updateSessionButtons() {
        if (selectedSession == "Open") {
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

        if (!isOpenSessionAvailable) {
            btnOpenSession.alpha = 0.5f
        }
        if (!isCloseSessionAvailable) {
            btnCloseSession.alpha = 0.5f
        }
        updateDigitHint()
    }

    /**
     * Shows either the empty message or the list, along with the bid count and the sum of points.
     * If bids total 50 and 30 and the balance is 60, the total of 80 exceeds it and takes the
     * fixed colour instead of R.color.primary.
     */
    fun updateDisplay() {
        if (bids.isEmpty()) {
            tvEmptyBids.visibility = View.VISIBLE
            rvBids.visibility = View.GONE
        } else {
            tvEmptyBids.visibility = View.GONE
            rvBids.visibility = View.VISIBLE
        }

        tvTotalBids.text = bids.size.toString()
        val totalPoints = bids.sumOf { it.points }
        tvTotalPoints.text = "₹$totalPoints"

        if (totalPoints > currentBalance) {
            tvTotalPoints.setTextColor(0xFFF44336.toInt())
        } else {
            tvTotalPoints.setTextColor(resources.getColor(R.color.primary, null))
        }

        // The hint depends on bids, so it is refreshed after every list change.
        updateDigitHint()
    }

    /**
     * Does nothing without a saved mobile number, and any failure leaves the previous balance and
     * label untouched.
     */
    private fun fetchBalance() {
        val savedMobile = prefManager.getUserMobile()
        if (savedMobile != null) {
            val mobile = savedMobile.trim()

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null && body.success) {
                            val balStr = body.data?.balance ?: "0"
                            // Commas are stripped before parsing, so "1,250" becomes 1250.0, and
                            // unparseable text gives 0.0. The "%.0f" label then rounds to whole
                            // rupees.
                            currentBalance = balStr.replace(",", "").toDoubleOrNull() ?: 0.0

                            withContext(Dispatchers.Main) {
                                tvBalance.text = "₹${String.format("%.0f", currentBalance)}"
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /** Load digits already used for this game from the server (session-wide), for hints. */
    private fun fetchUsedDigitsFromServer() {
        val savedMobile = prefManager.getUserMobile()
        if (savedMobile == null) return
        val mobile = savedMobile.trim()
        // Asks by mobile number and game name. A failure is only logged, so the sets stay empty
        // and the hint relies on local bids alone.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getUsedDigits(
                    mapOf("mobile" to mobile, "game_name" to gameName)
                )
                if (response.isSuccessful && response.body()?.success == true) {
                    val data = response.body()?.data
                    withContext(Dispatchers.Main) {
                        serverUsedOpenDigits = data?.openDigits?.toSet() ?: emptySet()
                        serverUsedCloseDigits = data?.closeDigits?.toSet() ?: emptySet()
                        updateDigitHint()
                        updateDisplay()
                    }
                }
            } catch (e: Exception) {
                Log.e("SingleDigitActivity", "Failed to fetch used digits", e)
            }
        }
    }

    /** Digits held in this session: union of server bids and local bids for this session. */
    private fun getUsedDigitsForSession(session: String): Set<String> {
        val local = bids.filter { it.type == session }.map { it.digit }.toSet()
        val server = if (session == "Open") serverUsedOpenDigits else serverUsedCloseDigits
        return (local + server).toSet()
    }

    /** Show which digits already have bids in the current session. */
    fun updateDigitHint() {
        // Returns without effect if called before initViews has bound tvDigitHint.
        if (!::tvDigitHint.isInitialized) return
        val used = getUsedDigitsForSession(selectedSession)
        // Because every entry is a single digit, sorting the strings gives numeric order.
        tvDigitHint.text = if (used.isEmpty()) {
            "Digits with bids in $selectedSession: none yet"
        } else {
            "${used.size} digit(s) in use for $selectedSession: ${used.sorted().joinToString(", ")}"
        }
    }

    /**
     * Checks happen in order: session time, then the digit, then the points. The session check can
     * itself toast, switch the selected session or finish the screen. No check stops a digit that
     * is already in use; the hint only reports such digits.
     */
    private fun addBid() {
        if (!isSessionStillOpen(selectedSession)) return
        val digit = etDigit.text.toString().trim()
        val pointsStr = etPoints.text.toString().trim()

        if (digit.isEmpty()) {
            showToast(getString(R.string.bet_enter_digit))
            return
        }

        if (digit.length != 1 || !digit.all { it.isDigit() }) {
            showToast(getString(R.string.bet_enter_single_digit))
            return
        }

        // Rejects blank input, non-integers, values too large for Int (toIntOrNull gives null),
        // zero and negatives.
        if (pointsStr.isEmpty() || pointsStr.toIntOrNull() == null || pointsStr.toInt() <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        val points = pointsStr.toInt()

        // Each add replaces pendingAdd, so onSubmitClicked waits only for the latest one. The
        // bid's session is read from selectedSession after the settings refresh, while digit and
        // points were captured before it.
        pendingAdd = CoroutineScope(Dispatchers.Main).launch {
            settingsManager.fetchSettings(forceRefresh = true)
            val validation = settingsManager.validateBid(points)
            if (!validation.isValid) {
                showToast(validation.message)
                return@launch
            }
            val bid = Bid(
                id = System.currentTimeMillis().toString(),
                digit = digit,
                points = points,
                type = selectedSession,
                session = selectedSession.lowercase()
            )
            // The adapter shares this list, so the insert must be announced at the new last index.
            bids.add(bid)
            bidsAdapter.notifyItemInserted(bids.size - 1)
            etDigit.text.clear()
            etPoints.text.clear()
            updateDisplay()
            showToast(getString(R.string.bid_added))
        }
    }

    private fun deleteBid(bidId: String) {
        val index = bids.indexOfFirst { it.id == bidId }
        if (index != -1) {
            bids.removeAt(index)
            bidsAdapter.notifyItemRemoved(index)
            updateDisplay()
            showToast(getString(R.string.bid_removed))
        }
    }

    /**
     * When bids already exist, anything typed in the fields is ignored and the confirmation opens
     * directly. With an empty list, filled fields are added first.
     */
    private fun onSubmitClicked() {
        if (bids.isEmpty()) {
            val anyFieldFilled = etDigit.text.toString().trim().isNotEmpty() ||
                    etPoints.text.toString().trim().isNotEmpty()
            if (!anyFieldFilled) {
                showToast(getString(R.string.bet_please_add_one))
                return
            }
            addBid()
            // addBid builds the bid inside a coroutine that first awaits a settings refresh, so
            // the list is checked again once that add has finished. A bid that was rejected
            // yields the "add one" toast.
            CoroutineScope(Dispatchers.Main).launch {
                pendingAdd?.join()
                if (bids.isNotEmpty()) showSubmitConfirmation()
                else showToast(getString(R.string.bet_please_add_one))
            }
            return
        }
        showSubmitConfirmation()
    }

    /**
     * The dialog's totals come from the list when it opens; submitBids reads the list again when
     * Confirm is pressed.
     */
    private fun showSubmitConfirmation() {
        val totalBids = bids.size
        val totalPoints = bids.sumOf { it.points }
        AlertDialog.Builder(this)
            .setTitle("Confirm Bid Submission")
            .setMessage("You are about to submit $totalBids bid(s) for ₹$totalPoints. Continue?")
            .setNegativeButton("Edit", null)
            .setPositiveButton("Confirm") { _, _ -> submitBids() }
            .show()
    }

    /**
     * A single bid whose session has passed blocks the whole submit. isSessionStillOpen may also
     * finish the screen along the way.
     */
    private fun submitBids() {
        if (bids.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }

        for (bid in bids) {
            if (!isSessionStillOpen(bid.type)) {
                showToast("Some bids are for closed sessions. Please remove them.")
                return
            }
        }

        val savedMobile = prefManager.getUserMobile()
        val mobile = savedMobile?.trim()

        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        // The batch is fixed here, on the main thread, so edits made while it is sent change
        // neither what is sent nor the total checked against the balance.
        val batch = bids.toList()
        val totalPoints = batch.sumOf { it.points }
        // The button is disabled while the request runs and re-enabled on every exit path of the
        // coroutine, including the exception path.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The balance is fetched fresh rather than taken from currentBalance. A failed
                // call leaves balance at 0.0, which counts as insufficient for any positive total;
                // for example, "1,000" against a total of 1200 stops here.
                val balanceResp = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                var balance = 0.0
                if (balanceResp.isSuccessful && balanceResp.body()?.success == true) {
                    val balStr = balanceResp.body()?.data?.balance ?: "0"
                    balance = balStr.replace(",", "").toDoubleOrNull() ?: 0.0
                }

                if (balance < totalPoints) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", balance)}")
                    }
                    return@launch
                }

                var failureMessage: String? = null
                val placed = mutableListOf<Bid>()

                // Bids go out one request at a time and the loop stops at the first rejection.
                // Bids sent before it were already placed, and leave the list below.
                for (bid in batch) {
                    // The digit goes under a key named after the bid's session, while the
                    // "session" value is the lowercase form saved when the bid was added.
                    val keyDigit = if (bid.type.equals("Open", true)) "open_digit" else "close_digit"
                    val params = mutableMapOf<String, Any>(
                        "mobile" to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString(),
                        "amount" to bid.points,
                        "session" to bid.session
                    )
                    params[keyDigit] = bid.digit

                    val resp = RetrofitClient.apiService.placeBid(params)
                    val (ok, msg) = parseResult(resp)
                    if (!ok) {
                        failureMessage = msg ?: "Failed to place bid"
                        break
                    }
                    placed.add(bid)
                }

                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)

                    if (failureMessage == null) {
                        showToast(getString(R.string.bet_placed_success))
                        finish()
                    } else {
                        // For example, with three bids where the second is rejected, the first was
                        // placed and is removed, so the list keeps the other two for a retry.
                        bids.removeAll(placed)
                        bidsAdapter.notifyDataSetChanged()
                        updateDisplay()
                        showToast(failureMessage)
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
     * A non-2xx response gives false with the HTTP code. A body that is not a map, or has no
     * boolean "success", counts as success. For example, {"success": false, "message": "Closed"}
     * gives (false, "Closed").
     */
    fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) return Pair(false, "Failed: ${response.code()}")
        val body = response.body() as? Map<*, *>
        val success = body?.get("success") as? Boolean ?: true
        val message = body?.get("message") as? String
        return Pair(success, message)
    }

    /**
     * Besides answering, this method has side effects: it toasts, clears availability flags, may
     * move selection to Close, and finishes the screen when both sessions are off, even if the
     * session asked about is still open.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val currentTime = LocalTime.now()
        val openTimeLocal = parseTimeString(openTime)
        val closeTimeLocal = parseTimeString(closeTime)

        if (session.equals("Open", true) && openTimeLocal != null) {
            if (currentTime.isAfter(openTimeLocal) || currentTime == openTimeLocal) {
                showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
                isOpenSessionAvailable = false
                updateSessionButtons()

                // The second redraw is needed because selectedSession changed after the first one.
                if (isCloseSessionAvailable) {
                    selectedSession = "Close"
                    updateSessionButtons()
                }
                return false
            }
        }

        if (session.equals("Close", true) && closeTimeLocal != null) {
            if (currentTime.isAfter(closeTimeLocal) || currentTime == closeTimeLocal) {
                showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
                isCloseSessionAvailable = false
                updateSessionButtons()
                return false
            }
        }

        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks and onFinish from running after the activity is
        // destroyed.
        countDownTimer?.cancel()
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // --- ADAPTERS ---

    inner class BidsAdapter(
        private val bids: List<Bid>,
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<BidsAdapter.BidViewHolder>() {

        /**
         * Inflates one item_bid row per holder without attaching it, leaving that to the
         * RecyclerView.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BidViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bid, parent, false)
            return BidViewHolder(view)
        }

        override fun onBindViewHolder(holder: BidViewHolder, position: Int) {
            holder.bind(bids[position])
        }

        /**
         * Counts the activity's live list, so the count always matches bids without any copying.
         */
        override fun getItemCount() = bids.size

        /**
         * Row views are looked up once per holder and reused on every bind.
         */
        inner class BidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvSession: TextView = itemView.findViewById(R.id.tvSession)
            private val tvDigit: TextView = itemView.findViewById(R.id.tvDigit)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)

            fun bind(bid: Bid) {
                tvSession.text = bid.type
                tvDigit.text = bid.digit
                tvPoints.text = "₹${bid.points}"
                // The listener is set again on each bind, so a recycled row deletes the bid it
                // currently shows.
                btnDelete.setOnClickListener { onDelete(bid.id) }
            }
        }
    }
}
