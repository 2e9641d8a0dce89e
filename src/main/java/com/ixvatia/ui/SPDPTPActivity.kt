/*
 * Runs a bid screen where the user enters a digit, checks SP, DP and TP types, gathers the
 * matching three-digit panas from fixed tables into one list, and submits them with one point
 * value per pana for the Open or Close session. onCreate reads the game and session settings from
 * the intent, marks sessions whose time has passed as unavailable, binds the views, then starts
 * the timer and the background requests for used digits and balance. selectedPanas is the list
 * that fetchPanas, removePana and clearSelection change, that the chip adapter shows, and that
 * updateDisplay counts after every change. Submitting re-checks the session time, copies the list
 * and hands the copy to a background request.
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
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvatia.R
import com.ixvatia.utils.PreferenceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Holds the screen state in plain fields. Several fields and methods are left non-private or
 * internal so code outside this class can read or update them.
 */
class SPDPTPActivity : BaseLocaleActivity() {

    // Game info
    private var gameId = 0
    /**
     * Falls back to "KALYAN" when the intent carries no name, and is shown together with gameType
     * in the header.
     */
    var gameName = ""
    /**
     * Falls back to "SP DP TP" when the intent carries no type.
     */
    private var gameType = ""
    /**
     * Raw time strings from the intent. parseTimeString turns them into LocalTime, and an empty or
     * unparseable string leaves that session's time checks switched off.
     */
    private var openTime = ""
    private var closeTime = ""

    // Session info
    var isOpenSessionAvailable = true
    /**
     * Both flags only ever move from true to false in this class, either at start-up or when a
     * submit finds the time has passed.
     */
    var isCloseSessionAvailable = true
    /**
     * Starline games have only an Open session, so onCreate turns the Close session off for them.
     */
    private var isStarline = false
    var selectedSession = "Open" // "Open" or "Close"

    // Selected panas with type (3=SP, 4=DP, 5=TP)
    val selectedPanas: MutableList<PanaWithType> = ArrayList() // Track panas with their type

    // Server-used digits from backend API
    var serverUsedOpenDigits: Set<String> = mutableSetOf()
    /**
     * Per-session sets of digit strings, empty until the server request fills them.
     * getUsedSPDigitsForSession picks one set according to the session.
     */
    var serverUsedCloseDigits: Set<String> = mutableSetOf()

    // UI Components
    private lateinit var btnBack: ImageView
    /**
     * All views are lateinit and are assigned only in initViews, so nothing that touches them may
     * run before initViews in onCreate.
     */
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    /**
     * Left non-private so code outside this class can change the timer text and colour.
     */
    lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView

    // Pana type checkboxes
    private lateinit var cbSinglePana: CheckBox
    private lateinit var cbDoublePana: CheckBox
    private lateinit var cbTriplePana: CheckBox

    private lateinit var etDigit: EditText
    private lateinit var btnFetchPanas: Button
    private lateinit var btnClearAll: TextView
    private lateinit var rvPanas: RecyclerView
    private lateinit var tvEmptyPanas: TextView
    private lateinit var tvPanaCount: TextView
    private lateinit var tvPanaBreakdown: TextView
    private lateinit var etPoints: EditText
    private lateinit var tvTotalPreview: TextView
    /**
     * tvBalance, btnSubmit and currentBalance are reachable from outside the class, so background
     * requests can update the balance and the submit button.
     */
    lateinit var tvBalance: TextView
    private lateinit var tvTotalPanas: TextView
    private lateinit var tvTotalPoints: TextView
    lateinit var btnSubmit: Button

    // Adapter
    private lateinit var panaAdapter: PanaChipAdapter

    /**
     * Each table maps a digit 0-9 to its panas of one type. For the single panas, the digits of
     * each pana add up to a number ending in the key. For example, "128" sums to 11, which ends in
     * 1, so it sits under key 1. fetchPanas looks a digit up with a fallback to an empty list.
     */
    companion object {
        // Single Pana combinations for each digit (0-9)
        val SINGLE_PANA_MAP = mapOf(
            1 to listOf("128", "137", "146", "236", "245", "290", "380", "470", "489", "560", "579", "678"),
            2 to listOf("129", "138", "147", "156", "237", "246", "345", "390", "480", "570", "589", "679"),
            3 to listOf("120", "139", "148", "157", "238", "247", "256", "346", "490", "580", "670", "689"),
            4 to listOf("130", "149", "158", "167", "239", "248", "257", "347", "356", "590", "680", "789"),
            5 to listOf("140", "159", "168", "230", "249", "258", "267", "348", "357", "456", "690", "780"),
            6 to listOf("123", "150", "169", "178", "240", "259", "268", "349", "358", "367", "457", "790"),
            7 to listOf("124", "160", "179", "250", "269", "278", "340", "359", "368", "458", "467", "890"),
            8 to listOf("125", "134", "170", "189", "260", "279", "350", "369", "378", "459", "468", "567"),
            9 to listOf("126", "135", "180", "234", "270", "289", "360", "379", "450", "469", "478", "568"),
            0 to listOf("127", "136", "145", "190", "235", "280", "370", "389", "460", "479", "569", "578")
        )

        // Double Pana combinations for each digit (0-9)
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

        // Triple Pana combinations for each digit (0-9)
        val TRIPLE_PANA_MAP = mapOf(
            0 to listOf("000"),
            1 to listOf("777"),
            2 to listOf("444"),
            3 to listOf("111"),
            4 to listOf("888"),
            5 to listOf("555"),
            6 to listOf("222"),
            7 to listOf("999"),
            8 to listOf("666"),
            9 to listOf("333")
        )
    }

    /**
     * Assigned first thing in onCreate, because the fetch and submit calls read the stored mobile
     * number from it.
     */
    private lateinit var prefManager: PreferenceManager
    /**
     * Starts at 0.0, so before a balance arrives any positive total in updateDisplay is shown in
     * red.
     */
    var currentBalance = 0.0
    /**
     * Holds the running timer so updateTimer and onDestroy can cancel it. It is null until the
     * first timer starts.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews, whose findViewById calls would otherwise find
        // nothing.
        setContentView(R.layout.activity_sp_dp_tp)
        prefManager = PreferenceManager(this)

        // A missing game_id becomes 0, and the missing string extras become the fallbacks below.
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "SP DP TP"
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)
        val closeSessionOnly = intent.getBooleanExtra("close_session_only", false)

        // Closed-session-only starts with the open session marked unavailable; the starline block
        // below runs second, so for starline its "Open" replaces the "Close" set here.
        if (closeSessionOnly) {
            // The Open session is switched off before checkSessionAvailability runs, so that
            // method can only switch more sessions off, never turn this one back on.
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }

        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // Runs before initViews so that updateSessionButtons, called from initViews, draws the
        // final session state. The later calls need the views and the adapter, so their order
        // matters: the views, then the adapter, then the listeners.
        checkSessionAvailability()
        initViews()
        setupRecyclerView()
        setupClickListeners()
        setupPointsWatcher()
        startCountdown()
        fetchUsedDigitsFromServer()
        // Runs last so the empty state, the counts and the totals are drawn once the adapter is
        // attached.
        updateDisplay()
    }

    /**
     * Switches a session off once the current time is at or past its parsed time. If exactly one
     * session remains, that one is selected. If both are off, it returns false and leaves
     * selectedSession as it was. Example: open 10:00, close 12:00, now 11:00 gives Open off and
     * Close selected.
     */
    private fun checkSessionAvailability(): Boolean {
        val now = LocalTime.now()
        val openTimeObj = parseTimeString(openTime)
        val closeTimeObj = parseTimeString(closeTime)

        // Checking equality as well makes a session close at its exact listed minute, not one
        // instant after it.
        if (openTimeObj != null && (now.isAfter(openTimeObj) || now == openTimeObj)) {
            isOpenSessionAvailable = false
        }
        if (closeTimeObj != null && (now.isAfter(closeTimeObj) || now == closeTimeObj)) {
            isCloseSessionAvailable = false
        }

        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            return false
        }
        if (!isOpenSessionAvailable && isCloseSessionAvailable) selectedSession = "Close"
        else if (isOpenSessionAvailable && !isCloseSessionAvailable) selectedSession = "Open"

        return true
    }

    /**
     * Binds every view, starts the balance request, and fills in the header, the date and the
     * session buttons.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)

        // Pana type checkboxes
        cbSinglePana = findViewById(R.id.cbSinglePana)
        cbDoublePana = findViewById(R.id.cbDoublePana)
        cbTriplePana = findViewById(R.id.cbTriplePana)

        etDigit = findViewById(R.id.etDigit)
        btnFetchPanas = findViewById(R.id.btnFetchPanas)
        btnClearAll = findViewById(R.id.btnClearAll)
        rvPanas = findViewById(R.id.rvPanas)
        tvEmptyPanas = findViewById(R.id.tvEmptyPanas)
        tvPanaCount = findViewById(R.id.tvPanaCount)
        tvPanaBreakdown = findViewById(R.id.tvPanaBreakdown)
        etPoints = findViewById(R.id.etPoints)
        tvTotalPreview = findViewById(R.id.tvTotalPreview)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalPanas = findViewById(R.id.tvTotalPanas)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // 👇 FETCH ACTUAL BALANCE FROM BACKEND API
        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_spdp)

        // Formats as day, short month name and four-digit year in the device locale.
        val dateFormat: DateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())

        updateSessionButtons()
    }


    /**
     * The adapter receives the same selectedPanas list, not a copy. Every change to that list only
     * appears after notifyDataSetChanged.
     */
    private fun setupRecyclerView() {
        panaAdapter = PanaChipAdapter(selectedPanas) { pana ->
            removePana(pana)
        }
        // Six chips per grid row.
        rvPanas.layoutManager = GridLayoutManager(this, 6)
        rvPanas.adapter = panaAdapter
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        // An unavailable session only shows a toast and changes nothing. A successful switch
        // clears the chosen panas and points the timer at the new session's time.
        btnOpenSession.setOnClickListener {
            if (!isOpenSessionAvailable) {
                showToast(getString(R.string.session_open_closed_fmt, openTime))
                return@setOnClickListener
            }
            selectedSession = "Open"
            // ✅ Clear previous selection when switching session
            clearSelection()
            updateSessionButtons()
            updateDisplay()
            updateTimer()
        }

        btnCloseSession.setOnClickListener {
            if (!isCloseSessionAvailable) {
                showToast(getString(R.string.session_close_closed_fmt, closeTime))
                return@setOnClickListener
            }
            selectedSession = "Close"
            // ✅ Clear previous selection when switching session
            clearSelection()
            updateSessionButtons()
            updateDisplay()
            updateTimer()
        }

        btnFetchPanas.setOnClickListener {
            fetchPanas()
        }

        // Empties the whole list in one step. The same clearSelection runs on every session
        // switch.
        btnClearAll.setOnClickListener {
            clearSelection()
        }

        btnSubmit.setOnClickListener {
            submitBids()
        }
    }

    // Adds the panas of the checked types for the digit the user entered
    private fun fetchPanas() {
        // Validates the input in order: the field is not empty, it parses to a number from 0 to 9,
        // and at least one type is checked. Example: "12" parses but is over 9, and "a" does not
        // parse, so both are rejected with a toast.
        val digitInput = etDigit.text.toString().trim()

        if (digitInput.isEmpty()) {
            showToast("Please enter a digit (0-9)")
            return
        }

        val digit = digitInput.toIntOrNull()
        if (digit == null || digit < 0 || digit > 9) {
            showToast("Please enter a valid digit (0-9)")
            return
        }

        // At least one type should be selected
        if (!cbSinglePana.isChecked && !cbDoublePana.isChecked && !cbTriplePana.isChecked) {
            showToast("Please select at least one pana type (SP, DP, or TP)")
            return
        }

        // Counts only panas that were not already in the list, so the toast further down can tell
        // a fresh add from a repeat.
        var addedCount = 0

        // Add Single Panas if checkbox is checked
        if (cbSinglePana.isChecked) {
            val singlePanas = SINGLE_PANA_MAP[digit] ?: emptyList()
            for (pana in singlePanas) {
                // Duplicates are checked by the pana string across all types, so a pana already in
                // the list is never added a second time under another type.
                if (selectedPanas.none { it.pana == pana }) { // Check for duplicates by pana value
                    selectedPanas.add(PanaWithType(pana, 3))
                    addedCount++
                }
            }
        }

        // Add Double Panas if checkbox is checked
        if (cbDoublePana.isChecked) {
            val doublePanas = DOUBLE_PANA_MAP[digit] ?: emptyList()
            for (pana in doublePanas) {
                if (selectedPanas.none { it.pana == pana }) {
                    selectedPanas.add(PanaWithType(pana, 4))
                    addedCount++
                }
            }
        }

        // Add Triple Panas if checkbox is checked
        if (cbTriplePana.isChecked) {
            val triplePanas = TRIPLE_PANA_MAP[digit] ?: emptyList()
            for (pana in triplePanas) {
                if (selectedPanas.none { it.pana == pana }) {
                    selectedPanas.add(PanaWithType(pana, 5))
                    addedCount++
                }
            }
        }

        // Sort panas: SP first, then DP, then TP
        selectedPanas.sortBy { it.type }

        panaAdapter.notifyDataSetChanged()
        // The digit field is cleared so the next digit can be typed straight away. The type
        // checkboxes keep their state.
        etDigit.text.clear()
        updateDisplay()

        if (addedCount > 0) {
            showToast("$addedCount panas added for digit $digit")
        } else {
            showToast("All panas for digit $digit are already added")
        }
    }

    // Fetches the digits already used on the server
    internal fun fetchUsedDigitsFromServer() {
        // Without a stored mobile number, no request is made and both server sets stay as they
        // were.
        val mobileNo = prefManager.getUserMobile()?.trim() ?: return

        // The request runs on the IO dispatcher and receives the activity, so the request code can
        // reach the public fields.
        CoroutineScope(Dispatchers.IO).launch {
            fetchUsedDigitsRequest(this@SPDPTPActivity, mobileNo)
        }
    }
    
    // ==================== SP Used Digits Tracking ====================
    
    /**
     * Get currently used SP digits for selected session (server used + already selected panas)
     */
    private fun getUsedSPDigitsForSession(session: String): Set<String> {
        // Builds the used digits from the chosen SP panas and merges in the server set for the
        // session. DP and TP panas are not counted.
        val usedDigits = mutableSetOf<String>()

        // Calculate digits from already selected SP panas (type 3)
        for (ptWithType in selectedPanas) {
            if (ptWithType.type == 3) { // SP type
                val digitSum = ptWithType.pana.sumOf { it.digitToInt() }
                // Reduces the digit sum to one digit. Example: "245" sums to 11, which gives "1".
                // Because the result is a set, all 12 SP panas for digit 1 together add only "1".
                val lastDigit = digitSum % 10
                usedDigits.add(lastDigit.toString())
            }
        }

        val serverUsed = if (session == "Open") serverUsedOpenDigits else serverUsedCloseDigits
        return usedDigits + serverUsed
    }

    // ==================== Timer ====================

    private fun startCountdown() {
        // The countdown starts simply by pointing the timer at the selected session's time.
        updateTimer()
    }

    /**
     * Cancels any running timer first, so two timers never run at once after a session switch. It
     * then starts a new timer for the time left, or shows 00:00:00 in the error colour.
     */
    internal fun updateTimer() {
        countDownTimer?.cancel()

        val now = LocalTime.now()
        val targetTimeStr = if (selectedSession == "Open") openTime else closeTime
        val targetTime = parseTimeString(targetTimeStr)

        var remainingMillis = 0L

        if (targetTime != null && now.isBefore(targetTime)) {
            // Duration.seconds drops the fraction. Example: 59.5 s left gives 59 s, or 59000 ms.
            // Less than one second left gives 0, which takes the 00:00:00 branch.
            val duration = Duration.between(now, targetTime)
            val seconds = duration.seconds
            if (seconds > 0) {
                remainingMillis = seconds * 1000
            }
        }

        // A past time, an unparseable time or an empty time all leave remainingMillis at 0.
        if (remainingMillis > 0) {
            countDownTimer = SessionCountdownTimer(remainingMillis, this).start()
        } else {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this@SPDPTPActivity, R.color.error))
        }
    }

    // ==================== Session ====================

    internal fun updateSessionButtons() {
        // The selected session gets the selected drawable and dark text, and the other gets the
        // unselected style.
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
        // The faded alpha is only ever set here, never reset, which matches the availability flags
        // that never turn back to true.
        if (!isOpenSessionAvailable) btnOpenSession.alpha = 0.5f
        if (!isCloseSessionAvailable) btnCloseSession.alpha = 0.5f
    }

    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit to the points field recomputes the totals. Text that does not parse
            // counts as 0 points.
            override fun afterTextChanged(s: Editable?) {
                updateDisplay()
            }
        })
    }

    /**
     * Removes the first element equal to the given one, then redraws the chips and the totals. The
     * adapter's remove button calls this.
     */
    internal fun removePana(ptWithType: PanaWithType) {
        selectedPanas.remove(ptWithType)
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    private fun clearSelection() {
        selectedPanas.clear()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * Recomputes everything derived from selectedPanas and the points field. It runs after each
     * list change, each points edit and each session switch.
     */
    internal fun updateDisplay() {
        val count = selectedPanas.size

        if (count == 0) {
            tvEmptyPanas.visibility = View.VISIBLE
            rvPanas.visibility = View.GONE
        } else {
            tvEmptyPanas.visibility = View.GONE
            rvPanas.visibility = View.VISIBLE
        }

        // Count by type
        val spCount = selectedPanas.count { it.type == 3 }
        val dpCount = selectedPanas.count { it.type == 4 }
        val tpCount = selectedPanas.count { it.type == 5 }

        tvPanaCount.text = "$count Panas"
        // Reads the selected session's server set, so the count of SP digits changes on a session
        // switch even when the list is empty.
        val usedSP = getUsedSPDigitsForSession(selectedSession)
        tvPanaBreakdown.text = "SP: $spCount | DP: $dpCount | TP: $tpCount | SP Digits: ${usedSP.size}"

        tvTotalPanas.text = count.toString()

        val pointsPerPana = etPoints.text.toString().toIntOrNull() ?: 0
        // Example: 21 panas at 10 points each gives 210, which is shown as "21 Panas x ₹10 =
        // ₹210".
        val totalPoints = count * pointsPerPana
        tvTotalPreview.text = "$count Panas x ₹$pointsPerPana = ₹$totalPoints"
        tvTotalPoints.text = "₹$totalPoints"

        // The total is shown in red whenever it is larger than the last known balance.
        if (totalPoints.toDouble() > currentBalance) {
            tvTotalPoints.setTextColor(0xFFF44336.toInt()) // Red
        } else {
            tvTotalPoints.setTextColor(resources.getColor(R.color.primary, null))
        }
    }

    // ==================== Time Helpers ====================

    private fun parseTimeString(timeStr: String): LocalTime? {
        try {
            // The English AM/PM marker is matched in uppercase, so lowercase input is uppercased
            // first.
            val cleanedTime = timeStr.trim().uppercase(Locale.ENGLISH)

            val formatters = listOf(
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
            )

            for (formatter in formatters) {
                try {
                    return LocalTime.parse(cleanedTime, formatter)
                } catch (e: Exception) {
                    continue
                }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    // ==================== API Calls ====================

    // Reads the success flag (default true) and message from an API response body
    internal fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) {
            return false to "Failed: ${response.code()}"
        }
        val body = response.body()
        val success = (body as? Map<*, *>)?.get("success") as? Boolean ?: true
        val message = (body as? Map<*, *>)?.get("message") as? String
        return success to message
    }

    /**
     * Re-checks the session time when the user submits, since the screen may have stayed open past
     * that time. Besides returning false, it switches the expired session off and updates the
     * buttons. An expired Open session moves the selection to Close when Close is still available.
     * If both sessions are then off, the screen closes.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val now = LocalTime.now()
        val openTimeObj = parseTimeString(openTime)
        val closeTimeObj = parseTimeString(closeTime)

        if (session.equals("Open", ignoreCase = true) && openTimeObj != null &&
            (now.isAfter(openTimeObj) || now == openTimeObj)
        ) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
            isOpenSessionAvailable = false
            updateSessionButtons()
            if (isCloseSessionAvailable) {
                selectedSession = "Close"
                updateSessionButtons()
            }
            // Returns false even after moving the selection to Close, so the user has to submit
            // again under the new session.
            return false
        }

        if (session.equals("Close", ignoreCase = true) && closeTimeObj != null &&
            (now.isAfter(closeTimeObj) || now == closeTimeObj)
        ) {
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
     * Checks in order: the list is not empty, the points are a positive whole number, the session
     * is still open, and a mobile number is stored. Any failure shows a toast and stops before the
     * button is disabled.
     */
    private fun submitBids() {
        if (selectedPanas.isEmpty()) {
            showToast("Please fetch panas first")
            return
        }

        val pointsStr = etPoints.text.toString().trim()
        // Example: "", "abc", "0" and "-5" are all rejected, while "10" passes.
        if (pointsStr.isEmpty() || pointsStr.toIntOrNull() == null || pointsStr.toInt() <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        if (!isSessionStillOpen(selectedSession)) return

        val mobileNo = prefManager.getUserMobile()?.trim()
        if (mobileNo.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        val points = pointsStr.toInt()
        // The batch and its session are fixed here, on the main thread, so taps made while it is
        // sent change neither what is sent nor the total checked against the balance.
        val panas = selectedPanas.toList()
        val session = selectedSession
        val totalAmount = panas.size * points

        // The button is disabled before the request starts, so repeated taps cannot send the same
        // batch again. It is not re-enabled in this method.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        CoroutineScope(Dispatchers.IO).launch {
            // This five-argument submitBids is a separate overload. It receives the copied list,
            // the session and the total, for example 21 panas at 10 points gives 210.
            submitBids(mobileNo, totalAmount, points, panas, session)
        }
    }

    private fun fetchBalance() {
        // Without a stored mobile number, no request is made and currentBalance keeps its value.
        val mobileNo = prefManager.getUserMobile()?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch { fetchBalanceRequest(this@SPDPTPActivity, mobileNo) }
    }

    // ==================== Adapter ====================

    inner class PanaChipAdapter(
        private val panas: List<PanaWithType>,
        private val onRemove: (PanaWithType) -> Unit
    ) : RecyclerView.Adapter<PanaChipAdapter.ChipViewHolder>() {

        /**
         * The views are looked up once per holder and reused each time the holder is bound to a
         * new item.
         */
        inner class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvPanaNumber: TextView = itemView.findViewById(R.id.tvPanaNumber)
            private val tvPanaType: TextView = itemView.findViewById(R.id.tvPanaType)
            private val btnRemove: ImageView = itemView.findViewById(R.id.btnRemove)

            fun bind(ptWithType: PanaWithType) {
                tvPanaNumber.text = ptWithType.pana

                // Set pana type label
                tvPanaType.text = when (ptWithType.type) {
                    3 -> "SP"
                    4 -> "DP"
                    5 -> "TP"
                    else -> ""
                }

                // Set different colors based on pana type
                val bgColor = when (ptWithType.type) {
                    3 -> 0xFFFF9800.toInt() // SP - Orange
                    4 -> 0xFF2196F3.toInt() // DP - Blue
                    5 -> 0xFF4CAF50.toInt() // TP - Green
                    else -> 0xFF666666.toInt()
                }

                // Only change background color, keep rounded shape and stroke
                // (mutated first: until then every chip's background shares one state, so one
                // tint would colour them all).
                itemView.background.mutate().setTint(bgColor)

                // The listener is set again on every bind, so a recycled chip removes the item it
                // now shows, not the one it showed before.
                btnRemove.setOnClickListener { onRemove(ptWithType) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
            // attachToRoot is false because RecyclerView adds the view itself.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sp_dp_tp_chip, parent, false)
            return ChipViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
            // Reads the shared list directly, so position is only valid after the activity has
            // called notifyDataSetChanged for its latest change.
            holder.bind(panas[position])
        }

        override fun getItemCount() = panas.size
    }

    internal fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops the countdown from running after the activity is destroyed.
        countDownTimer?.cancel()
    }

    /**
     * Back simply closes the screen, with no check for panas that have not been submitted.
     */
    override fun onBackPressed() { finish() }
}
