/*
 * Builds a betting screen: the user types 4 to 6 digits, and the screen expands them into every
 * sorted three-digit combination with repeats. It keeps only those found in a single or double set
 * chosen by gtype, and shows them as chips that start out checked. The checked chips and a points
 * value become MotorBid rows for the selected session, listed by the inner adapter, which can
 * delete them. Session state is held in two availability flags and selectedSession. Intent extras
 * set it first, then the clock narrows it in checkSessionAvailability, and the countdown and
 * isSessionStillOpen keep it current before each add or submit. Submitting reads the wallet
 * balance again, then sends one placeBid request per bid on an IO coroutine and reports back on
 * the main thread.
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
import androidx.recyclerview.widget.RecyclerView
import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Every piece of state lives in fields on the activity. The adapter is an inner class that gets
 * this same bids list and reaches deleteBid through its callback.
 */
class MotorActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView

    private var gameId          = 0
    private var gtype           = 3            // 3 = SP Motor, else DP Motor
    private var isStarline      = false
    /**
     * Holds only "Open" or "Close". updateSessionButtons, updateTimer and onFinish compare it with
     * "Open" exactly, while isSessionStillOpen and submitBids compare it without regard to case.
     */
    private var selectedSession = "Open"
    /**
     * Assigned in onCreate before setupDigitsWatcher runs, because generatePanaCombinations
     * filters against it and would throw if it were still unset.
     */
    private lateinit var validPanas: Set<String>

    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView

    // Digits input
    private lateinit var etDigits: EditText
    private lateinit var tvDigitsInfo: TextView
    private lateinit var tvGeneratedLabel: TextView
    private lateinit var chipGroupPanas: ChipGroup
    private lateinit var tvNoPanas: TextView

    // Points
    private lateinit var etPoints: EditText
    private lateinit var btnAddAll: Button

    // Bids section
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    private lateinit var tvBalance: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var btnSubmit: Button

    private lateinit var bidsAdapter: MotorBidsAdapter
    private lateinit var prefManager: PreferenceManager

    /**
     * Mirrors the checked chips. Every digit edit clears it, and the chip listeners and the build
     * loop in generatePanaCombinations refill it.
     */
    private val selectedPanas = mutableSetOf<String>()
    /**
     * The adapter receives this exact list, so any change here must be followed by an adapter
     * notify call and updateDisplay.
     */
    private val bids          = mutableListOf<MotorBid>()
    private val generatedPanas = mutableListOf<String>()

    /**
     * At most one timer runs, because updateTimer cancels the previous one before it creates
     * another.
     */
    private var countDownTimer: CountDownTimer? = null

    private var gameName      = ""
    private var gameType      = ""
    private var openTime      = ""
    private var closeTime     = ""
    /**
     * Both flags start true and are only ever set to false later on, so a session that has closed
     * stays closed for the life of the activity.
     */
    private var isOpenSessionAvailable  = true
    private var isCloseSessionAvailable = true
    /**
     * Stays 0.0 until fetchBalance succeeds. updateDisplay uses it only to colour the points
     * total.
     */
    private var currentBalance = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_motor)

        prefManager = PreferenceManager(this)

        gameId     = intent.getIntExtra("game_id", 0)
        gameName   = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType   = intent.getStringExtra("game_type") ?: "SP Motor"
        gtype      = intent.getIntExtra("gtype", 3)           // 3 = SP Motor
        openTime   = intent.getStringExtra("open_time")  ?: ""
        closeTime  = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)
        // The set is chosen once here. gtype 3 selects the single set, and any other value selects
        // the double set.
        validPanas = if (gtype == 3) PannaActivity.ALL_SINGLE_PANAS else PannaActivity.ALL_DOUBLE_PANAS

        val closeSessionOnly = intent.getBooleanExtra("close_session_only", false)
        // The three blocks run in order, and the last assignment wins. Starline alone ends with
        // only Close unavailable and "Open" selected. close_session_only always ends with
        // "Close", even for starline.
        if (closeSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession        = "Close"
        }
        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession         = "Open"
        }
        if (closeSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession        = "Close"
        }

        // Runs before initViews because it only writes fields. updateSessionButtons inside
        // initViews then paints whatever it decided.
        checkSessionAvailability()
        initViews()
        setupClickListeners()
        setupRecyclerView()
        setupDigitsWatcher()
        // Must come after initViews, since updateTimer writes to tvTimer.
        startCountdown()
        updateDisplay()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a pending onFinish from switching sessions or calling finish on an
        // activity that is already destroyed.
        countDownTimer?.cancel()
    }

    // ── Session helpers ───────────────────────────────────────────────────

    private fun checkSessionAvailability(): Boolean {
        // Marks a session unavailable once the current time is at or past its time. A time string
        // that cannot be parsed, including an empty one, leaves its flag alone. For example, with
        // open at "11:00 AM", close at "1:00 PM" and the clock at 11:30, Open becomes unavailable,
        // selectedSession becomes "Close", and the method returns true.
        val now       = LocalTime.now()
        val openTime  = parseTimeString(openTime)
        val closeTime = parseTimeString(closeTime)

        if (openTime != null && (now.isAfter(openTime) || now == openTime)) {
            isOpenSessionAvailable = false
        }
        if (closeTime != null && (now.isAfter(closeTime) || now == closeTime)) {
            isCloseSessionAvailable = false
        }

        // When both sessions are closed, it returns false and leaves selectedSession unchanged.
        return when {
            !isOpenSessionAvailable && !isCloseSessionAvailable -> false
            !isOpenSessionAvailable && isCloseSessionAvailable  -> { selectedSession = "Close"; true }
            isOpenSessionAvailable && !isCloseSessionAvailable  -> { selectedSession = "Open";  true }
            else -> true
        }
    }

    /**
     * Checks the clock again at the moment of action, since the flags may be out of date. If the
     * asked-for session has passed, it marks that session closed and repaints the buttons. When
     * Open has passed and Close is still available, it also moves the selection to Close.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val now       = LocalTime.now()
        val openTime  = parseTimeString(openTime)
        val closeTime = parseTimeString(closeTime)

        if (session.equals("Open", ignoreCase = true) && openTime != null && (now.isAfter(openTime) || now == openTime)) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, this.openTime))
            isOpenSessionAvailable = false
            updateSessionButtons()
            if (isCloseSessionAvailable) { selectedSession = "Close"; updateSessionButtons() }
            return false
        }

        if (session.equals("Close", ignoreCase = true) && closeTime != null && (now.isAfter(closeTime) || now == closeTime)) {
            showToast(getString(R.string.session_close_closed_exclaim_fmt, this.closeTime))
            isCloseSessionAvailable = false
            updateSessionButtons()
            return false
        }

        // This is reached only when the given session's own time has not passed, yet both flags
        // were already false. The screen then closes itself.
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }

        return true
    }

    // ── View init ─────────────────────────────────────────────────────────

    private fun initViews() {
        btnBack           = findViewById(R.id.btnBack)
        tvGameName        = findViewById(R.id.tvGameName)
        tvGameType        = findViewById(R.id.tvGameType)
        tvTimer           = findViewById(R.id.tvTimer)
        tvDate            = findViewById(R.id.tvDate)
        btnOpenSession    = findViewById(R.id.btnOpenSession)
        btnCloseSession   = findViewById(R.id.btnCloseSession)

        // Digits
        etDigits          = findViewById(R.id.etDigits)
        tvDigitsInfo      = findViewById(R.id.tvDigitsInfo)
        tvGeneratedLabel  = findViewById(R.id.tvGeneratedLabel)
        chipGroupPanas    = findViewById(R.id.chipGroupPanas)
        tvNoPanas         = findViewById(R.id.tvNoPanas)

        // Points
        etPoints          = findViewById(R.id.etPoints)
        btnAddAll         = findViewById(R.id.btnAddAll)

        // Bids
        rvBids            = findViewById(R.id.rvBids)
        tvEmptyBids       = findViewById(R.id.tvEmptyBids)
        tvBalance         = findViewById(R.id.tvBalance)
        tvTotalBids       = findViewById(R.id.tvTotalBids)
        tvTotalPoints     = findViewById(R.id.tvTotalPoints)
        btnSubmit         = findViewById(R.id.btnSubmit)

        // The labels and the date are set once. The date is taken at creation in the device locale
        // and is not refreshed later.
        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = "Enter 4-6 digits to generate ${if (gtype == 3) "Single" else "Double"} Panas"

        tvDigitsInfo.text = "Enter 4-6 digits (e.g., 1234 or 123456)"

        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())

        updateSessionButtons()
        // The balance loads in the background. Until it arrives, tvBalance keeps the text from the
        // layout.
        fetchBalance()
    }

    private fun fetchBalance() {
        // With no stored mobile number it returns without a request, and currentBalance stays 0.0.
        val mobile = prefManager.getUserMobile()?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true) {
                        // Commas are stripped before parsing, so "1,250.40" becomes 1250.4. Text
                        // that cannot be parsed gives 0.0.
                        currentBalance = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                        withContext(Dispatchers.Main) {
                            // "%.0f" prints no decimals, so 1250.4 shows as "₹1250".
                            tvBalance.text = "₹${String.format("%.0f", currentBalance)}"
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    // ── Panna generation from digits ──────────────────────────────────────

    private fun setupDigitsWatcher() {
        // Every edit rebuilds the chips from scratch. This includes the clear in addSelectedBids,
        // which leaves the "Enter at least 4 digits" state.
        etDigits.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val digits = s?.toString() ?: ""
                generatePanaCombinations(digits)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * It starts by dropping all earlier chips and the earlier selection, so any edit discards the
     * user's chip choices.
     */
    private fun generatePanaCombinations(digitsStr: String) {
        generatedPanas.clear()
        selectedPanas.clear()
        chipGroupPanas.removeAllViews()

        // Validate
        if (digitsStr.length < 4) {
            tvGeneratedLabel.visibility = View.GONE
            chipGroupPanas.visibility = View.GONE
            tvNoPanas.visibility = View.VISIBLE
            tvNoPanas.text = "Enter at least 4 digits"
            btnAddAll.isEnabled = false
            return
        }

        if (digitsStr.length > 6) {
            tvGeneratedLabel.visibility = View.GONE
            chipGroupPanas.visibility = View.GONE
            tvNoPanas.visibility = View.VISIBLE
            tvNoPanas.text = "Maximum 6 digits allowed"
            btnAddAll.isEnabled = false
            return
        }

        if (!digitsStr.all { it.isDigit() }) {
            tvGeneratedLabel.visibility = View.GONE
            chipGroupPanas.visibility = View.GONE
            tvNoPanas.visibility = View.VISIBLE
            tvNoPanas.text = "Only digits allowed"
            btnAddAll.isEnabled = false
            return
        }

        val digits = digitsStr.toList()
        val combinations = mutableSetOf<String>()

        // Generate all possible 3-digit combinations WITH REPETITION
        // This allows digits to repeat (e.g., 4444, 2234, 1111)
        for (i in digits.indices) {
            for (j in digits.indices) {
                for (k in digits.indices) {
                    val combo = "${digits[i]}${digits[j]}${digits[k]}"
                    // Sort for consistent comparison
                    val sorted = combo.toCharArray().sorted().joinToString("")
                    combinations.add(sorted)
                }
            }
        }

        // Filter only valid Panas
        val validOnly = combinations.filter { validPanas.contains(it) }
        generatedPanas.addAll(validOnly)

        if (generatedPanas.isEmpty()) {
            tvGeneratedLabel.visibility = View.GONE
            chipGroupPanas.visibility = View.GONE
            tvNoPanas.visibility = View.VISIBLE
            tvNoPanas.text = "No valid ${if (gtype == 3) "Single" else "Double"} Panas found from these digits"
            btnAddAll.isEnabled = false
        } else {
            tvGeneratedLabel.visibility = View.VISIBLE
            // For example, "1234" against the single set shows a count of the distinct sorted
            // triples that are in the set, such as "123" and "234".
            tvGeneratedLabel.text = "${generatedPanas.size} Valid ${if (gtype == 3) "Single" else "Double"} Panas Found (tap to select):"
            chipGroupPanas.visibility = View.VISIBLE
            tvNoPanas.visibility = View.GONE
            btnAddAll.isEnabled = true
            
            // Add all as chips - all selected by default
            generatedPanas.forEach { pana ->
                val chip = Chip(this).apply {
                    text = pana
                    isCheckable = true
                    isChecked   = true
                    // Chip colours depend on the game type
                    val (bgColor, textColor) = if (gtype == 3) {
                        R.color.chip_sp_motor_bg to R.color.chip_sp_motor_text
                    } else {
                        R.color.chip_dp_motor_bg to R.color.chip_dp_motor_text
                    }
                    setChipBackgroundColorResource(bgColor)
                    setTextColor(resources.getColor(textColor, null))
                    // The listener is attached after isChecked is set to true, so that first check
                    // does not fire it. The pana is added to selectedPanas directly below instead.
                    setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked) selectedPanas.add(pana) else selectedPanas.remove(pana)
                        updateAddButtonText()
                    }
                }
                chipGroupPanas.addView(chip)
                selectedPanas.add(pana)
            }
            // Refreshes the add button's count after every chip is in, which also enables the
            // button.
            updateAddButtonText()
        }
    }

    // ── Session buttons ───────────────────────────────────────────────────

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
        // Alpha is only ever lowered here, which matches the flags, since they never return to
        // true.
        if (!isOpenSessionAvailable)  btnOpenSession.alpha  = 0.5f
        if (!isCloseSessionAvailable) btnCloseSession.alpha = 0.5f
    }

    // ── RecyclerView ──────────────────────────────────────────────────────

    private fun setupRecyclerView() {
        bidsAdapter = MotorBidsAdapter(bids) { bidId -> deleteBid(bidId) }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        // The flags reflect the last check and not the current clock, so tapping a session that
        // has just passed is still caught later by isSessionStillOpen. updateTimer restarts the
        // countdown for the newly chosen session.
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

        btnAddAll.setOnClickListener { addSelectedBids() }
        btnSubmit.setOnClickListener { submitBids() }
    }

    /**
     * An empty selection disables the button and shows "Select Panas". Three checked chips show
     * "ADD 3 PANAS".
     */
    private fun updateAddButtonText() {
        btnAddAll.text = if (selectedPanas.isEmpty()) {
            "Select Panas"
        } else {
            "ADD ${selectedPanas.size} PANAS"
        }
        btnAddAll.isEnabled = selectedPanas.isNotEmpty()
    }

    private fun addSelectedBids() {
        // The clock is checked first, so a session that has passed blocks the add even when the
        // fields are filled in.
        if (!isSessionStillOpen(selectedSession)) return

        if (selectedPanas.isEmpty()) {
            showToast("Please select at least one Pana")
            return
        }

        val pointsStr = etPoints.text.toString().trim()
        // toIntOrNull rejects decimals such as "10.5" and values outside the Int range. Together
        // with the check below, this allows only 1 and up.
        val points = pointsStr.toIntOrNull()

        if (pointsStr.isEmpty() || points == null || points <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        // Panas already bid on in this session are skipped and not counted.
        var addedCount = 0
        selectedPanas.forEach { panaStr ->
            val exists = bids.any { it.pana == panaStr && it.session == selectedSession }
            if (!exists) {
                addedCount++
                bids.add(
                    MotorBid(
                        id      = System.currentTimeMillis().toString() + panaStr,
                        pana    = panaStr,
                        points  = points,
                        session = selectedSession
                    )
                )
            }
        }

        bidsAdapter.notifyDataSetChanged()
        // Clearing the digits fires the watcher, which removes the chips, empties selectedPanas
        // and disables the add button.
        etDigits.text.clear()
        etPoints.text.clear()
        updateDisplay()
        showToast("$addedCount bids added!")
    }

    /**
     * The lookup is by id rather than by adapter position, so a click that was bound before an
     * earlier removal still deletes the right row.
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

    private fun updateDisplay() {
        if (bids.isEmpty()) {
            tvEmptyBids.visibility = View.VISIBLE
            rvBids.visibility      = View.GONE
        } else {
            tvEmptyBids.visibility = View.GONE
            rvBids.visibility      = View.VISIBLE
        }

        tvTotalBids.text = bids.size.toString()
        val total = bids.sumOf { it.points }
        tvTotalPoints.text = "₹$total"

        // For example, a total of 500 against a balance of 400 takes the first colour. Before the
        // balance loads, any positive total does, since it is compared with 0.0.
        if (total > currentBalance) {
            tvTotalPoints.setTextColor(0xFFF44336.toInt())
        } else {
            tvTotalPoints.setTextColor(resources.getColor(R.color.primary, null))
        }
    }

    private fun startCountdown() { updateTimer() }

    /**
     * The countdown runs to the selected session's time. Duration.seconds drops the fraction, so
     * from 10:59:30.7 to 11:00 the countdown starts at 29 seconds, or 29000 ms.
     */
    private fun updateTimer() {
        countDownTimer?.cancel()
        val now         = LocalTime.now()
        val relevantTimeStr = if (selectedSession == "Open") openTime else closeTime
        val relevantTime = parseTimeString(relevantTimeStr)

        var millis = 0L
        if (relevantTime != null && now.isBefore(relevantTime)) {
            val diff = Duration.between(now, relevantTime)
            val s    = diff.seconds
            if (s > 0) millis = s * 1000
        }
        // A missing time, or one already passed, only shows zeros. No timer is started, so the
        // session switch in onFinish does not run from this path.
        if (millis <= 0) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = object : CountDownTimer(millis, 1000) {
            // selectedSession is read when the timer ends. An Open expiry moves to Close and
            // starts a new countdown through updateTimer, or closes the screen if Close is also
            // gone. A Close expiry always closes the screen.
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@MotorActivity, R.color.error))
                val finishedSession = selectedSession
                if (finishedSession == "Open") {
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
            override fun onTick(millisUntilFinished: Long) {
                // For example, 3725000 ms is 3725 s, which shows as 01:02:05. Under 300 s, which
                // is the last five minutes, the other colour is used.
                val secs = millisUntilFinished / 1000
                val h = secs / 3600
                val m = (secs % 3600) / 60
                val s = secs % 60
                tvTimer.text = String.format("%02d:%02d:%02d", h, m, s)
                if (secs < 300) {
                    tvTimer.setTextColor(ContextCompat.getColor(this@MotorActivity, R.color.error))
                } else {
                    tvTimer.setTextColor(ContextCompat.getColor(this@MotorActivity, R.color.primary))
                }
            }
        }.start()
    }

    /**
     * The text is trimmed and upper-cased, so "9:30 am" matches the "a" patterns. The patterns are
     * tried in list order, and the first one that parses wins. "14:05" fails both AM/PM patterns
     * and is taken by "H:mm". An empty or unmatched string returns null.
     */
    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            val timeString = timeStr.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("H:mm",   Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm",  Locale.ENGLISH)
            )
            for (formatter in formatters) {
                try { return LocalTime.parse(timeString, formatter) } catch (_: Exception) { continue }
            }
            null
        } catch (_: Exception) { null }
    }

    /**
     * The checks run in order before any network call: at least one bid, every bid's session still
     * open, and a stored mobile number.
     */
    private fun submitBids() {
        if (bids.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }

        for (bid in bids) {
            // isSessionStillOpen shows its own message first, so a closed session produces two
            // messages in a row.
            if (!isSessionStillOpen(bid.session)) {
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
        val totalPoints = batch.sumOf { it.points }.toDouble()

        // The button stays disabled while the request is in flight, which blocks a second submit.
        // Every exit path below turns it back on.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A fresh balance is fetched instead of using the cached field. This local value
                // shadows the field and does not update it.
                val balanceResp = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                // A failed or unsuccessful balance reply counts as 0.0, so any positive total is
                // refused as insufficient.
                val currentBalance = if (balanceResp.isSuccessful && balanceResp.body()?.success == true) {
                    balanceResp.body()?.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                } else { 0.0 }

                if (currentBalance < totalPoints) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", currentBalance)}")
                    }
                    return@launch
                }

                var hasError = false
                var errorMessage: String? = null
                val placed = mutableListOf<MotorBid>()

                // One request per bid, sent in list order. The loop stops at the first failure,
                // and later bids are not sent. Bids placed before it leave the list below.
                for (bid in batch) {
                    if (hasError) break
                    // The pana goes under "open_panna" or "close_panna", depending on the bid's
                    // session, and "session" carries that session in lower case.
                    val sessionField = if (bid.session.equals("Open", ignoreCase = true)) "open_panna" else "close_panna"
                    val params = mutableMapOf<String, Any>(
                        "mobile"    to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString(),
                        "amount"    to bid.points,
                        "session"   to bid.session.lowercase()
                    )
                    params[sessionField] = bid.pana

                    val resp = RetrofitClient.apiService.placeBid(params)
                    val (success, message) = parseResult(resp)
                    if (!success) {
                        hasError     = true
                        errorMessage = message ?: "Failed to place bid"
                    } else placed.add(bid)
                }

                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    // When every bid succeeded, the screen closes. The bids list is left as it is,
                    // because the activity ends.
                    if (!hasError) {
                        showToast(getString(R.string.bet_placed_success))
                        finish()
                    } else {
                        // Only the bids that were confirmed are taken out. The failed bid and any
                        // later bids stay listed so they can be sent again.
                        bids.removeAll(placed)
                        bidsAdapter.notifyDataSetChanged()
                        updateDisplay()
                        showToast(errorMessage ?: "Failed")
                    }
                }
            } catch (e: Exception) {
                // If an exception reaches this point, the button is turned back on, the exception
                // text is shown, and the list is left untouched.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Error: ${e.message}")
                }
            }
        }
    }

    /**
     * An HTTP failure gives false with the status message. A body that is not a map, or that has
     * no boolean "success", counts as success. For example, {"success": false, "message": "Low"}
     * gives (false, "Low").
     */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) return Pair(false, "Failed: ${response.message()}")
        val body = response.body()
        val map  = body as? Map<*, *>
        val success = map?.get("success") as? Boolean ?: true
        val msg     = map?.get("message") as? String
        return Pair(success, msg)
    }

    fun showToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Back simply closes the screen, the same as btnBack.
     */
    override fun onBackPressed() { finish() }

    // ── Adapter ───────────────────────────────────────────────────────────

    inner class MotorBidsAdapter(
        private val bids: List<MotorBid>,
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<MotorBidsAdapter.MotorBidViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MotorBidViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_pana_bid, parent, false)
            return MotorBidViewHolder(view)
        }

        /**
         * Rows bind straight from the activity's list, so the adapter is only as current as the
         * last notify call.
         */
        override fun onBindViewHolder(holder: MotorBidViewHolder, position: Int) =
            holder.bind(bids[position])

        override fun getItemCount(): Int = bids.size

        inner class MotorBidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvSession: TextView = itemView.findViewById(R.id.tvSession)
            private val tvPana   : TextView = itemView.findViewById(R.id.tvPana)
            private val tvPoints : TextView = itemView.findViewById(R.id.tvPoints)
            private val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)

            fun bind(bid: MotorBid) {
                tvSession.text = bid.session
                tvPana.text    = bid.pana
                tvPoints.text  = "₹${bid.points}"
                // The listener captures the bid's id at bind time, and deleteBid resolves the
                // current position from that id.
                btnDelete.setOnClickListener { onDelete(bid.id) }
            }
        }
    }
}
