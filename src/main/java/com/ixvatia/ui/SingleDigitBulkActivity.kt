/*
 * Lets the user pick any set of the digits 0–9, give one points value, and queue one bid per
 * chosen digit for the Open or Close session, then sends the queued bids to the server one request
 * at a time. onCreate reads the game settings from the launching intent and compares the current
 * time with the open and close times to decide which sessions are still open. It then wires the
 * views, the digit grid, the bid list and a countdown to the selected session's time. The bids
 * list is shared with the inner BidsAdapter, so every change to it is followed by an adapter
 * notification and updateDisplay. The wallet balance and used digits are fetched in coroutines on
 * the IO dispatcher, and view updates switch back to the main thread.
 */
package com.ixvatia.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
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
import retrofit2.Response

/**
 * Screen state lives in fields that onCreate sets and that click handlers, the countdown and the
 * network callbacks later change; fetchBalance writes currentBalance from the IO thread.
 */
class SingleDigitBulkActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    private lateinit var tvSelectedDigits: TextView
    private lateinit var btnClearSelection: TextView
    private lateinit var etPoints: EditText
    private lateinit var tvTotalPreview: TextView
    private lateinit var btnAdd: Button
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var btnSubmit: Button
    private lateinit var tvBalance: TextView

    /**
     * Null until setupDigitGrid runs. updateSessionButtons is called from initViews before that,
     * and its call to updateDigitButtonStyles uses ?. so it styles nothing at that point.
     */
    private var digitButtons: Map<Int, TextView>? = null

    private lateinit var prefManager: PreferenceManager
    private lateinit var bidsAdapter: BidsAdapter
    /**
     * The same list object is handed to BidsAdapter, so it is changed in place and each change
     * must be followed by a notify call before the rows are redrawn.
     */
    private val bids = mutableListOf<Bid>()
    /**
     * Only one countdown exists at a time: updateTimer cancels this before making a new one, and
     * onDestroy cancels it.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Digits picked in the grid but not yet turned into bids. Being a set, a second tap on a digit
     * removes it instead of adding a duplicate.
     */
    private val selectedDigits = mutableSetOf<Int>()

    private var gameId: Int = 0
    private var openTime: String = ""
    private var closeTime: String = ""
    /**
     * Last balance read by fetchBalance and used only by updateDisplay to colour the total;
     * submitBids reads a fresh balance into its own local of the same name.
     */
    private var currentBalance: Double = 0.0
    /**
     * Sent as the game_type string with every bid.
     */
    private var gtype: Int = 1

    /**
     * Holds "Open" or "Close" in this casing, because several checks compare it with ==. Bids
     * store the lowercase form in type, and that field is compared without case.
     */
    private var selectedSession = "Open"
    private var gameName: String = ""
    private var gameType: String = ""
    private var isStarline: Boolean = false

    /**
     * Both flags start true and are only ever set to false: by the intent flags,
     * checkSessionAvailability, isSessionStillOpen or a finished countdown.
     */
    private var isOpenSessionAvailable = true
    private var isCloseSessionAvailable = true

    // Used digits from server (refreshed when game opens)
    private var serverUsedOpenDigits: Set<String> = emptySet()
    private var serverUsedCloseDigits: Set<String> = emptySet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_digit_bulk)

        prefManager = PreferenceManager(this)

        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Single Digit Bulk"
        gtype = intent.getIntExtra("gtype", 1)
        // Empty when the extra is missing. parseTimeString then returns null, so the time checks
        // never close that session and its countdown shows 00:00:00.
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)
        val closeSessionOnly = intent.getBooleanExtra("close_session_only", false)

        // The intent flags are applied before the time check, starline second. If both flags are
        // set, both sessions become unavailable and the selection ends as Open.
        if (closeSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }
        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // The return value is not used here, so the screen still opens when both sessions have
        // passed; Add and Submit then refuse through isSessionStillOpen.
        checkSessionAvailability()

        // initViews must run before anything touches the lateinit views, and setupRecyclerView
        // before a bid can be added, since addBulkBids notifies bidsAdapter.
        initViews()
        setupDigitGrid()
        setupClickListeners()
        setupRecyclerView()
        setupPointsWatcher()
        startCountdown()
        updateDisplay()

        // Fetch previously booked digits from server
        fetchUsedDigitsFromServer()
    }

    /**
     * A session whose time is at or before now is marked unavailable. With open 11:00 AM, close
     * 1:00 PM and now 12:00, Open is disabled and the selection moves to Close. Returns false only
     * when both are unavailable, leaving the selection as it was. Missing or unparseable times
     * never disable a session.
     */
    private fun checkSessionAvailability(): Boolean {
        val currentTime = LocalTime.now()
        val openTimeObj = parseTimeString(openTime)
        val closeTimeObj = parseTimeString(closeTime)

        if (openTimeObj != null && (currentTime.isAfter(openTimeObj) || currentTime == openTimeObj)) {
            isOpenSessionAvailable = false
        }
        if (closeTimeObj != null && (currentTime.isAfter(closeTimeObj) || currentTime == closeTimeObj)) {
            isCloseSessionAvailable = false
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

    /**
     * Uppercases the input first so "9:30 pm" matches the AM/PM patterns. Tries the 12-hour forms,
     * then the 24-hour forms, and returns the first that parses: "9:30 PM" gives 21:30, while
     * "21:30" fails both 12-hour patterns and matches H:mm. Returns null when nothing matches.
     */
    private fun parseTimeString(timeString: String): LocalTime? {
        return try {
            val cleanTime = timeString.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
            )
            for (formatter in formatters) {
                // A pattern that fails just moves on to the next. A value with seconds such as
                // "21:30:00" matches none of the patterns and gives null.
                try { return LocalTime.parse(cleanTime, formatter) } catch (e: Exception) { continue }
            }
            null
        } catch (e: Exception) { null }
    }

    /**
     * Binds every view, then starts the balance request. The request's result only writes
     * tvBalance, which is already bound at that point.
     */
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
        etPoints = findViewById(R.id.etPoints)
        tvTotalPreview = findViewById(R.id.tvTotalPreview)
        btnAdd = findViewById(R.id.btnAdd)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_bulk)

        // The date uses the device locale for month names, while time parsing is fixed to English.
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())

        updateSessionButtons()
    }

    /**
     * Each listener captures its own digit, so a tap toggles exactly that value in selectedDigits.
     */
    private fun setupDigitGrid() {
        digitButtons = mapOf(
            0 to findViewById<TextView>(R.id.btnDigit0),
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

        // !! holds because the map was assigned just above.
        digitButtons!!.forEach { (digit, button) ->
            button.setOnClickListener { toggleDigitSelection(digit) }
        }
    }

    /**
     * The session buttons refuse a session already marked unavailable and name its cutoff in a
     * toast. A switch restyles both buttons and restarts the countdown; bids already queued keep
     * the session they were added with.
     */
    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        btnOpenSession.setOnClickListener {
            if (!isOpenSessionAvailable) {
                showToast(getString(R.string.session_open_closed_fmt, openTime))
                return@setOnClickListener
            }
            selectedSession = "Open"
            updateSessionButtons()
            updateTimer()
        }

        btnCloseSession.setOnClickListener {
            if (!isCloseSessionAvailable) {
                showToast(getString(R.string.session_close_closed_fmt, closeTime))
                return@setOnClickListener
            }
            selectedSession = "Close"
            updateSessionButtons()
            updateTimer()
        }

        btnClearSelection.setOnClickListener { clearSelection() }
        btnAdd.setOnClickListener { addBulkBids() }
        btnSubmit.setOnClickListener { submitBids() }
    }

    private fun setupRecyclerView() {
        // The adapter reads the same bids list. A delete passes the bid's id back, and deleteBid
        // looks up its current position.
        bidsAdapter = BidsAdapter(bids) { bidId -> deleteBid(bidId) }
        val layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.layoutManager = layoutManager
        rvBids.adapter = bidsAdapter
    }

    /**
     * Recomputes the preview after each edit, so the preview follows both typing and digit
     * toggles.
     */
    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateTotalPreview() }
        })
    }

    /**
     * updateTimer creates and starts the CountDownTimer; this only triggers the first one.
     */
    private fun startCountdown() { updateTimer() }

    /**
     * Refreshes the grid style, the chosen-digit text and the preview together so the three stay
     * in step.
     */
    private fun toggleDigitSelection(digit: Int) {
        if (selectedDigits.contains(digit)) {
            selectedDigits.remove(digit)
        } else {
            selectedDigits.add(digit)
        }
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        updateTotalPreview()
    }

    /**
     * There are only two looks, selected or not. Alpha is reset to 1 each time, so no digit button
     * stays dimmed.
     */
    private fun updateDigitButtonStyles() {
        digitButtons?.forEach { (digit, button) ->
            if (selectedDigits.contains(digit)) {
                button.setBackgroundResource(R.drawable.digit_button_selected)
                button.setTextColor(getColor(R.color.primary_dark))
            } else {
                button.setBackgroundResource(R.drawable.digit_button_bg)
                button.setTextColor(getColor(R.color.text_on_dark))
            }
            button.alpha = 1.0f // Always bright
        }
    }

    private fun clearSelection() {
        selectedDigits.clear()
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        updateTotalPreview()
    }

    /**
     * Sorted, so tapping 7, 2 and 5 shows "2, 5, 7".
     */
    private fun updateSelectedDigitsDisplay() {
        tvSelectedDigits.text = if (selectedDigits.isEmpty()) {
            getString(R.string.bid_none)
        } else {
            selectedDigits.sorted().joinToString(", ")
        }
    }

    /**
     * Empty or non-numeric points count as 0. For example, 3 digits with "50" shows "3 digits x
     * ₹50 = ₹150".
     */
    private fun updateTotalPreview() {
        val points = etPoints.text.toString().toIntOrNull() ?: 0
        val digitCount = selectedDigits.size
        val total = digitCount * points
        tvTotalPreview.text = "$digitCount digits x ₹$points = ₹$total"
    }

    /**
     * Checks the selected session's cutoff first, then requires at least one digit and a positive
     * whole number of points. It appends one bid per selected digit in ascending order, all with
     * the same points and session: digits {8, 3} with 20 points add bids for 3 and 8, 40 in total.
     * Then it clears the selection and the points field and refreshes the totals.
     */
    private fun addBulkBids() {
        if (!isSessionStillOpen(selectedSession)) return

        if (selectedDigits.isEmpty()) {
            showToast("Please select at least one digit")
            return
        }

        val pointsStr = etPoints.text.toString().trim()
        // toIntOrNull rejects decimals and values outside the Int range, and both are reported as
        // invalid points.
        val points = pointsStr.toIntOrNull()

        if (pointsStr.isEmpty() || points == null || points <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        var addedCount = 0
        val digitsToAdd = selectedDigits.sorted()

        for (digit in digitsToAdd) {
            // The id joins the current milliseconds with the digit, so bids from one Add share a
            // timestamp and differ by digit. type is the lowercase session, which the list row
            // shows and submit uses to pick the digit key.
            val bid = Bid(
                id = "${System.currentTimeMillis()}_$digit",
                digit = "$digit",
                points = points,
                session = selectedSession,
                type = selectedSession.lowercase()
            )
            bids.add(bid)
            addedCount++
        }

        // Refreshes the whole list, because several rows were appended at once.
        bidsAdapter.notifyDataSetChanged()
        showToast("$addedCount bids added!")

        clearSelection()
        etPoints.text.clear()
        updateDisplay()
    }

    /**
     * Looks the row up by id at tap time; an id no longer in the list is ignored without a toast.
     */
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
     * Swaps the empty message and the list, and shows the bid count and summed points. The total
     * uses the literal ARGB colour when it exceeds the last fetched balance. That balance is 0.0
     * until fetchBalance succeeds, so any queued total takes that colour until then.
     */
    private fun updateDisplay() {
        if (bids.isEmpty()) {
            tvEmptyBids.visibility = View.VISIBLE
            rvBids.visibility = View.GONE
        } else {
            tvEmptyBids.visibility = View.GONE
            rvBids.visibility = View.VISIBLE
        }

        tvTotalBids.text = "${bids.size}"
        val totalPoints = bids.sumOf { it.points }
        tvTotalPoints.text = "₹$totalPoints"

        if (totalPoints > currentBalance) {
            tvTotalPoints.setTextColor(0xFFF44336.toInt())
        } else {
            tvTotalPoints.setTextColor(resources.getColor(R.color.primary, null))
        }

        updateDigitButtonStyles()
    }

    /**
     * Highlights whichever session is selected. An unavailable button is dimmed to half alpha and
     * never restored, in line with availability only ever moving from true to false.
     */
    private fun updateSessionButtons() {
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
        if (!isOpenSessionAvailable) btnOpenSession.alpha = 0.5f
        if (!isCloseSessionAvailable) btnCloseSession.alpha = 0.5f

        updateDigitButtonStyles()
    }

    /**
     * Counts down to the selected session's time today, in whole seconds from Duration. With now
     * 10:15:30.4 and a target of 11:00, that is 2669 s, so the timer runs for 2669000 ms. If the
     * time is missing, unparseable or already past, it shows 00:00:00 in the error colour and
     * starts no timer, so onFinish never fires for that session.
     */
    private fun updateTimer() {
        countDownTimer?.cancel()
        val currentTime = LocalTime.now()
        var targetTime = if (selectedSession == "Open") openTime else closeTime
        var targetLocalTime = parseTimeString(targetTime)
        var millisUntilFinished: Long = 0
        if (targetLocalTime != null) {
            if (currentTime.isBefore(targetLocalTime)) {
                val seconds = Duration.between(currentTime, targetLocalTime).seconds
                if (seconds > 0) millisUntilFinished = seconds * 1000
            }
        }
        if (millisUntilFinished <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }
        // Ticks every second and splits the remaining ms into h:m:s: 3725000 ms shows 01:02:05.
        // Below 300 seconds the text switches to the error colour.
        countDownTimer = object : CountDownTimer(millisUntilFinished, 1000) {
            override fun onTick(millis: Long) {
                val seconds = millis / 1000
                val hours = seconds / 3600
                val minutes = (seconds % 3600) / 60
                val secs = seconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, secs)
                val colorRes = if (seconds < 300) R.color.error else R.color.primary
                tvTimer.setTextColor(ContextCompat.getColor(this@SingleDigitBulkActivity, colorRes))
            }
            // When Open runs out and Close is still allowed, the screen moves to Close and
            // restarts the countdown for it. Otherwise, or when Close runs out, it shows a toast
            // and finishes the activity.
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@SingleDigitBulkActivity, R.color.error))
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
     * Checks one session against the clock now, not against the cached flags. A past Open cutoff
     * marks Open unavailable and, if Close is still allowed, moves the selection there; a past
     * Close cutoff marks Close unavailable. Either case shows a toast and returns false. If
     * neither cutoff has passed but both flags are already false, the activity finishes. The
     * session is compared without case, so "Open" and a bid's "open" both work.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val currentTime = LocalTime.now()
        val openTimeObj = parseTimeString(openTime)
        val closeTimeObj = parseTimeString(closeTime)
        if (session.equals("Open", ignoreCase = true) && openTimeObj != null && (currentTime.isAfter(openTimeObj) || currentTime == openTimeObj)) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
            isOpenSessionAvailable = false
            updateSessionButtons()
            if (isCloseSessionAvailable) { selectedSession = "Close"; updateSessionButtons() }
            return false
        }
        if (session.equals("Close", ignoreCase = true) && closeTimeObj != null && (currentTime.isAfter(closeTimeObj) || currentTime == closeTimeObj)) {
            showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
            isCloseSessionAvailable = false
            updateSessionButtons()
            return false
        }
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }
        return true
    }

    /**
     * Runs only when a mobile number is stored. Commas are stripped before parsing, so "1,250.50"
     * becomes 1250.5 and shows as ₹1251; anything unparseable becomes 0.0. An unsuccessful reply
     * or an exception leaves the balance and the label as they were.
     */
    private fun fetchBalance() {
        val mobile = prefManager.getUserMobile()
        if (mobile != null) {
            val mobileTrim = mobile.trim()
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val request = mapOf("mobile" to mobileTrim)
                    val response = RetrofitClient.apiService.getWalletBalance(request)
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body?.success == true) {
                            val balanceStr = body.data?.balance ?: "0"
                            // Assigned on the IO thread; only the label update switches to Main.
                            currentBalance = balanceStr.replace(",", "").toDoubleOrNull() ?: 0.0
                            withContext(Dispatchers.Main) {
                                tvBalance.text = "₹" + String.format("%.0f", currentBalance)
                            }
                        }
                    }
                } catch (e: Exception) { }
            }
        }
    }

    /**
     * Fetch previously booked digits from server API
     */
    private fun fetchUsedDigitsFromServer() {
        // Runs only when a mobile number is stored; it sends it along with the game name.
        val mobile = prefManager.getUserMobile()
        if (mobile != null) {
            val mobileTrim = mobile.trim()
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val request = mapOf("mobile" to mobileTrim, "game_name" to gameName)
                    val response = RetrofitClient.apiService.getUsedDigits(request)
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body?.success == true) {
                            val data = body.data
                            // Both sets are replaced on Main, with null lists becoming empty sets,
                            // and then the grid and totals are redrawn.
                            withContext(Dispatchers.Main) {
                                serverUsedOpenDigits = (data?.openDigits ?: emptyList()).toSet()
                                serverUsedCloseDigits = (data?.closeDigits ?: emptyList()).toSet()
                                updateDigitButtonStyles()
                                updateDisplay()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SingleDigitBulk", "Failed to fetch used digits", e)
                }
            }
        }
    }

    private fun getUsedDigitsForSession(sessionType: String): Set<String> {
        val localDigits = bids.filter { it.type == sessionType }
            .map { it.digit }
            .toSet()

        val serverDigits = if (sessionType == "Open") serverUsedOpenDigits
                           else serverUsedCloseDigits

        return localDigits.union(serverDigits)
    }

    /**
     * Reads the success flag (defaulting to true) and message from a bid response body.
     */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        // An HTTP failure is reported with its status code, for example "Failed: 500", without
        // reading the body.
        if (!response.isSuccessful) {
            return false to "Failed: ${response.code()}"
        }
        // A body that is not a map, or has no Boolean success entry, counts as success with no
        // message. Only an explicit false stops the submit loop.
        val body = response.body() as? Map<*, *>
        val success = body?.get("success") as? Boolean ?: true
        val message = body?.get("message") as? String
        return success to message
    }

    /**
     * Refuses an empty list, checks each queued bid's session against the clock, and requires a
     * stored mobile. It then fixes the batch and its total, re-reads the wallet on IO and places
     * the bids one request at a time. On full success the activity finishes; after a rejected bid
     * only the unsent bids stay queued and the server message is shown.
     */
    private fun submitBids() {
        if (bids.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }

        // One bid whose session has passed stops the whole submit. isSessionStillOpen may already
        // have shown its own toast and moved the selection before this toast appears.
        for (bid in bids) {
             if (!isSessionStillOpen(bid.type)) {
                 showToast("Some bids are for closed sessions. Please remove them.")
                 return
             }
        }

        val mobile = prefManager.getUserMobile()?.trim()

        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        // The batch is fixed here, on the main thread, so edits made while it is sent change
        // neither what is sent nor the total checked against the balance.
        val batch = bids.toList()
        val totalAmount = batch.sumOf { it.points }.toDouble()

        // The button stays disabled for the whole request and is re-enabled on each exit below,
        // including the balance and exception branches.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The balance is read again here. A failed read counts as 0.0, which fails the
                // check below, since every queued bid has positive points.
                val walletResp = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                var currentBalance = 0.0
                if (walletResp.isSuccessful && walletResp.body()?.success == true) {
                    val balStr = walletResp.body()?.data?.balance ?: "0"
                    currentBalance = balStr.replace(",", "").toDoubleOrNull() ?: 0.0
                }

                // With a balance of 500.0 and bids of 200 and 350, the total is 550.0, so nothing
                // is sent and the toast shows ₹500.00.
                if (currentBalance < totalAmount) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", currentBalance)}")
                    }
                    return@launch
                }

                var allSuccess = true
                var failMessage = ""
                val placed = mutableListOf<Bid>()

                // The first failed bid stops the loop. Bids sent before it are removed from the
                // list below.
                for (bid in batch) {
                    // amount stays the Int points, and game_type is gtype as a string.
                    val apiData = mutableMapOf<String, Any>(
                        "mobile" to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString(),
                        "amount" to bid.points,
                        "session" to bid.session
                    )
                    // Exactly one digit key is sent: open_digit for bids typed "open", close_digit
                    // for anything else.
                    val digitKey = if (bid.type.equals("Open", ignoreCase = true)) "open_digit" else "close_digit"
                    apiData[digitKey] = bid.digit

                    val response = RetrofitClient.apiService.placeBid(apiData)
                    val (success, message) = parseResult(response)

                    if (!success) {
                        allSuccess = false
                        failMessage = message ?: "Failed to place bid"
                        break
                    }
                    placed.add(bid)
                }

                // The button reset, list edit and toasts all run on Main.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)

                    if (allSuccess) {
                        showToast(getString(R.string.bet_placed_success))
                        finish()
                    } else {
                        // Removes only the bids the server accepted, so a retry resends the
                        // rejected bid and all bids after it.
                        bids.removeAll(placed)
                        bidsAdapter.notifyDataSetChanged()
                        updateDisplay()
                        showToast(failMessage)
                    }
                }

            } catch (e: Exception) {
                // Any exception re-enables the button and shows its message; the bids list is not
                // changed.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Error: ${e.message}")
                }
            }
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Finishes the activity, the same as btnBack.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here keeps onTick and onFinish from touching views or calling finish after
        // destruction.
        countDownTimer?.cancel()
    }

    /**
     * Holds a reference to the activity's list, not a copy, so getItemCount and binding always see
     * its current contents once the activity has sent a notify call.
     */
    inner class BidsAdapter(
        private val bids: List<Bid>,
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<BidsAdapter.BidViewHolder>() {

        inner class BidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvSession: TextView = itemView.findViewById(R.id.tvSession)
            private val tvDigit: TextView = itemView.findViewById(R.id.tvDigit)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)

            /**
             * Shows the lowercase type, the digit and the points. The delete listener passes back
             * the id of the bid bound here.
             */
            fun bind(bid: Bid) {
                tvSession.text = bid.type
                tvDigit.text = bid.digit
                tvPoints.text = "₹${bid.points}"
                btnDelete.setOnClickListener { onDelete(bid.id) }
            }
        }

        /**
         * Inflated with attachToRoot false, because RecyclerView adds the row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BidViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bid, parent, false)
            return BidViewHolder(view)
        }

        override fun onBindViewHolder(holder: BidViewHolder, position: Int) {
            holder.bind(bids[position])
        }

        override fun getItemCount(): Int = bids.size
    }
}
