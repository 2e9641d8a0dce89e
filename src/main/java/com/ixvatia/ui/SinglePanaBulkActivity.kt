/*
 * Runs a bulk bid screen: the user picks digits 0 to 9, each pick adds that digit's twelve pana
 * strings from SINGLE_PANA_MAP to one sorted list, and the points typed in apply to every pana.
 * The session, Open or Close, is driven by the open and close times from the intent. Those times
 * feed a countdown, a check made on submit, and per-session digits fetched from the server that
 * disable their buttons. On submit the code fixes a copy of the list, checks a freshly fetched
 * wallet balance, and posts one bid per pana in order, stopping at the first failure. A full
 * success closes the screen; a partial one removes only the placed panas.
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
import retrofit2.Response

/**
 * The adapter holds selectedPanas by reference, so every change to that list is followed by
 * notifyDataSetChanged and updateDisplay, in that order, in each method that edits it.
 */
class SinglePanaBulkActivity : BaseLocaleActivity() {

    /**
     * Source of the user's mobile number; fetchBalance and fetchUsedDigitsFromServer do nothing,
     * and submitBids stops with a toast, when it yields null.
     */
    private lateinit var prefManager: PreferenceManager

    // Intent data
    private var gameId: Int = 0
    private var gameName: String = ""
    private var gameType: String = ""
    /**
     * Sent to the server as the "game_type" value in both the used-digits request and every bid,
     * while gameType is only shown on screen.
     */
    var gtype: Int = 3
    /**
     * Parsed by parseTimeString; if it cannot be parsed, that session is never closed by time, and
     * updateTimer shows 00:00:00 without starting a countdown.
     */
    private var openTime: String = ""
    private var closeTime: String = ""
    /**
     * When set, onCreate marks Close unavailable so only the Open session can be bid on.
     */
    private var isStarline: Boolean = false

    // Session
    var selectedSession: String = "Open"

    // Session availability
    var isOpenSessionAvailable = true
    var isCloseSessionAvailable = true

    /**
     * At most one timer runs, because updateTimer cancels the old one before it creates the next.
     */
    private var countDownTimer: CountDownTimer? = null

    // Digit selection state
    private val selectedDigits = mutableSetOf<Int>()

    // Generated Pana list (deduplicated, sorted)
    val selectedPanas = mutableListOf<String>()

    // Wallet balance
    var currentBalance: Double = 0.0

    // Views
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
    lateinit var tvBalance: TextView
    private lateinit var tvTotalPanas: TextView
    private lateinit var tvTotalPoints: TextView
    lateinit var btnSubmit: Button

    // Digit buttons (0-9)
    private lateinit var digitButtons: Map<Int, TextView>

    /**
     * Digits as strings, checked with "$digit"; each successful fetch replaces both sets with new
     * ones on the main thread.
     */
    var serverUsedOpenDigits: MutableSet<String> = mutableSetOf()
    var serverUsedCloseDigits: MutableSet<String> = mutableSetOf()

    private lateinit var panaAdapter: PanaChipAdapter

    /**
     * Each of the ten lists holds twelve three-character strings; toggleDigitSelection adds or
     * drops a digit's whole list, and removePana uses it to tell whether a digit still has any
     * pana left.
     */
    companion object {
        // Single Pana mapping helper (standard single pana groups per digit)
        val SINGLE_PANA_MAP = mapOf(
            1 to listOf("128","137","146","236","245","290","380","470","489","560","579","678"),
            2 to listOf("129","138","147","156","237","246","345","390","480","570","589","679"),
            3 to listOf("120","139","148","157","238","247","256","346","490","580","670","689"),
            4 to listOf("130","149","158","167","239","248","257","347","356","590","680","789"),
            5 to listOf("140","159","168","230","249","258","267","348","357","456","690","780"),
            6 to listOf("123","150","169","178","240","259","268","349","358","367","457","790"),
            7 to listOf("124","160","179","250","269","278","340","359","368","458","467","890"),
            8 to listOf("125","134","170","189","260","279","350","369","378","459","468","567"),
            9 to listOf("126","135","180","234","270","289","360","379","450","469","478","568"),
            0 to listOf("127","136","145","190","235","280","370","389","460","479","569","578")
        )
    }

    /**
     * Session flags are settled before initViews, because initViews draws the session buttons from
     * them. setupRecyclerView must come before any digit tap, since toggleDigitSelection calls
     * panaAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_pana_bulk)

        prefManager = PreferenceManager(this)

        // Get intent data
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Single Pana Bulk"
        gtype = intent.getIntExtra("gtype", 3)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isStarline = intent.getBooleanExtra("is_starline", false)

        // Marks Open unavailable so the screen begins on Close.
        val closeSessionOnly = intent.getBooleanExtra("close_session_only", false)

        // Order matters. The starline block runs second and puts the session back to "Open", so
        // starline ends with "Open" selected and only Close unavailable.
        if (closeSessionOnly) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }
        if (isStarline) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // Can override the session picked above; e.g. with close_session_only, Close stays
        // selected unless the close time has also passed. Its Boolean result is not read here.
        checkSessionAvailability()

        initViews()
        setupDigitGrid()
        setupRecyclerView()
        setupClickListeners()
        setupPointsWatcher()
        startCountdown()
        // Runs asynchronously; until it returns, no digit button is disabled as used on the
        // server.
        fetchUsedDigitsFromServer()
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

        // Started after tvBalance is assigned, because its main-thread callback writes to that
        // view.
        fetchBalance()
        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_pana_bulk)
        // The month name follows the device locale, so the date text differs between languages.
        val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = sdf.format(Date())

        updateSessionButtons()
    }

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

        // A disabled button, one used on the server, gets no clicks, so toggleDigitSelection never
        // receives it.
        digitButtons.forEach { (digit, button) ->
            button.setOnClickListener { toggleDigitSelection(digit) }
        }
    }

    private fun setupRecyclerView() {
        // The chip's remove button goes through removePana, so digit selection and totals stay in
        // step with the list.
        panaAdapter = PanaChipAdapter(selectedPanas) { pana ->
            removePana(pana)
        }
        rvPanas.layoutManager = GridLayoutManager(this, 6)
        rvPanas.adapter = panaAdapter
    }

    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs on every keystroke; text that is empty or not an integer counts as 0 points in
            // the preview.
            override fun afterTextChanged(s: Editable?) {
                updateDisplay()
            }
        })
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        // Choosing a session, even the one already selected, clears all picks, because the
        // server-used digits differ between sessions. It then restarts the timer for the new
        // session's time.
        btnOpenSession.setOnClickListener {
            if (!isOpenSessionAvailable) {
                showToast(getString(R.string.session_open_closed_fmt, openTime))
                return@setOnClickListener
            }
            selectedSession = "Open"
            clearSelection()
            updateSessionButtons()
            updateDigitButtonStyles()
            updateDisplay()
            updateTimer()
        }
        // A tap on an unavailable session only shows its closing time, and selection is kept.
        btnCloseSession.setOnClickListener {
            if (!isCloseSessionAvailable) {
                showToast(getString(R.string.session_close_closed_fmt, closeTime))
                return@setOnClickListener
            }
            selectedSession = "Close"
            clearSelection()
            updateSessionButtons()
            updateDigitButtonStyles()
            updateDisplay()
            updateTimer()
        }

        btnClearSelection.setOnClickListener { clearSelection() }

        btnSubmit.setOnClickListener {
            submitBids()
        }
    }

    /**
     * Selecting 1 and then 2 gives 24 panas. Deselecting 1 then removes exactly its 12 and leaves
     * the 12 from digit 2.
     */
    private fun toggleDigitSelection(digit: Int) {
        if (digit in selectedDigits) {
            selectedDigits.remove(digit)
            // Remove all panas belonging to this digit
            val toRemove = SINGLE_PANA_MAP[digit] ?: emptyList()
            // Removes by value, so a string in the dropped digit's list leaves the list even if it
            // was added by another digit.
            selectedPanas.removeAll { it in toRemove }
        } else {
            selectedDigits.add(digit)
            // Add all panas for this digit (avoid duplicates)
            val toAdd = SINGLE_PANA_MAP[digit] ?: emptyList()
            toAdd.forEach { pana ->
                if (pana !in selectedPanas) {
                    selectedPanas.add(pana)
                }
            }
        }
        // Sort panas
        if (selectedPanas.size > 1) {
            // Every pana is three digit characters, so sorting as strings gives numeric order,
            // e.g. "128" before "137".
            selectedPanas.sortBy { it }
        }
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    private fun clearSelection() {
        selectedDigits.clear()
        selectedPanas.clear()
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * Example: with digit 1 selected, removing "128" leaves 11 of its panas, so 1 stays selected;
     * removing the last of the twelve deselects 1. Removing a pana that is not in the list changes
     * nothing but still redraws.
     */
    private fun removePana(pana: String) {
        selectedPanas.remove(pana)
        // Also deselect digits that no longer have any panas
        val digitsToRemove = mutableListOf<Int>()
        selectedDigits.forEach { digit ->
            val panasForDigit = SINGLE_PANA_MAP[digit] ?: emptyList()
            if (selectedPanas.none { it in panasForDigit }) {
                digitsToRemove.add(digit)
            }
        }
        selectedDigits.removeAll(digitsToRemove.toSet())
        updateDigitButtonStyles()
        updateSelectedDigitsDisplay()
        panaAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    // Highlights selected digits and disables digits already used on the server for this session
    private fun updateDigitButtonStyles() {
        // Any session other than "Open" reads the Close set.
        val usedDigits = if (selectedSession == "Open") serverUsedOpenDigits else serverUsedCloseDigits

        digitButtons.forEach { (digit, button) ->
            val isSelected = digit in selectedDigits
            val isUsedOnServer = "$digit" in usedDigits

            // A digit selected locally takes precedence, so it stays enabled and fully opaque even
            // if the server also lists it.
            when {
                isSelected -> {
                    button.setBackgroundResource(R.drawable.digit_button_selected)
                    button.setTextColor(getColor(R.color.primary_dark))
                    button.alpha = 1f
                    button.isEnabled = true
                }
                // Same look as selected, but half transparent and disabled so it cannot be tapped.
                isUsedOnServer -> {
                    button.setBackgroundResource(R.drawable.digit_button_selected)
                    button.setTextColor(getColor(R.color.primary_dark))
                    button.alpha = 0.5f
                    button.isEnabled = false
                }
                else -> {
                    button.setBackgroundResource(R.drawable.digit_button_bg)
                    button.setTextColor(getColor(R.color.text_on_dark))
                    button.alpha = 1f
                    button.isEnabled = true
                }
            }
        }
    }

    /**
     * Network work runs on the IO dispatcher and only the result is moved to the main thread. An
     * unsuccessful reply or a thrown error leaves both sets as they were; errors are only logged.
     */
    fun fetchUsedDigitsFromServer() {
        val mobile = prefManager.getUserMobile()?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getUsedDigits(
                    mapOf(
                        "mobile"    to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString()
                    )
                )
                if (response.isSuccessful) {
                    val body = response.body()
                    // Bodies with success false or missing are ignored.
                    if (body?.success == true) {
                        val data = body.data
                        withContext(Dispatchers.Main) {
                            serverUsedOpenDigits  = (data?.openDigits  ?: emptyList()).toMutableSet()
                            serverUsedCloseDigits = (data?.closeDigits ?: emptyList()).toMutableSet()
                            updateDigitButtonStyles()
                            updateDisplay()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("SinglePanaBulk", "Failed to fetch used digits", e)
            }
        }
    }

    /**
     * The union of local picks and server-used digits, as strings, is used only for the count in
     * tvTotalPanas. Example: local {1, 2}, server {"2", "5"} gives {"1", "2", "5"}, which is 3.
     */
    private fun getUsedDigitsForSession(session: String): Set<String> {
        val serverUsed = if (session == "Open") serverUsedOpenDigits else serverUsedCloseDigits
        val localUsed  = selectedDigits.map { "$it" }.toSet()
        return localUsed + serverUsed
    }

    /**
     * Checks run in order: something picked, a positive integer of points, the session still open
     * by the clock, and a mobile number on file. Only after all of them pass does the network part
     * begin.
     */
    private fun submitBids() {
        if (selectedPanas.isEmpty()) {
            showToast("Please select at least one digit to add Panas")
            return
        }

        val pointValue = etPoints.text.toString().trim()
        // "abc", "0" and "-5" are all rejected, and so is any value too large for Int, because
        // toIntOrNull returns null for it.
        if (pointValue.isEmpty() || pointValue.toIntOrNull() == null || pointValue.toInt() <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        // May show a toast, mark a session closed, switch to Close or finish the screen. In each
        // of those cases nothing is sent and the user has to submit again.
        if (!isSessionStillOpen(selectedSession)) return

        val mobile = prefManager.getUserMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        val pointsPerNumber = pointValue.toInt()
        // The batch and its session are fixed here, on the main thread, so taps made while it is
        // sent change neither what is sent nor the total checked against the balance.
        val panas = selectedPanas.toList()
        val session = selectedSession
        // Example: 24 panas at 10 points each gives 240.
        val totalBidPoints = panas.size * pointsPerNumber

        // Stays disabled until one of the three exits below puts it back, which blocks a second
        // submit while requests run.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val balResp = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                var freshBalance = 0.0
                // A failed or unparsable balance reply leaves 0.0, which then fails the check
                // unless the total is 0. Commas are stripped first, so "1,250.50" becomes 1250.5.
                if (balResp.isSuccessful && balResp.body()?.success == true) {
                    freshBalance = balResp.body()?.data?.balance
                        ?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                }
                if (freshBalance < totalBidPoints) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: \u20b9${String.format("%.2f", freshBalance)}")
                    }
                    return@launch
                }

                var successCount = 0
                var failedMessage: String? = null

                // One request per pana, sent one after another; the loop stops at the first
                // failure, and bids placed before it stay placed.
                for (pana in panas) {
                    val bidData = mutableMapOf<String, Any>(
                        "mobile"    to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString(),
                        "amount"    to pointsPerNumber,
                        "session"   to session.lowercase()
                    )
                    // The pana goes under "open_panna" for Open, and under "close_panna" for any
                    // other session.
                    if (session.equals("Open", true)) {
                        bidData["open_panna"] = pana
                    } else {
                        bidData["close_panna"] = pana
                    }

                    val response = RetrofitClient.apiService.placeBid(bidData)
                    val (success, message) = parseResult(response)
                    if (success) {
                        successCount++
                    } else {
                        failedMessage = message ?: "Failed to place bid"
                        break
                    }
                }

                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    // Full success closes the screen. Any failure keeps it open, takes the placed
                    // panas off the list and refreshes the used digits.
                    if (failedMessage == null) {
                        showToast("$successCount bids placed successfully!")
                        finish()
                    } else {
                        // Because the loop stops at the first failure, the first successCount
                        // entries of the copy are exactly the placed ones. Example: 24 panas
                        // failing on the 6th removes 5 and leaves 19. removePana also clears
                        // digits that have no panas left.
                        panas.take(successCount).forEach(::removePana)
                        if (successCount > 0)
                            showToast("$successCount bids placed. Error: $failedMessage")
                        else
                            showToast(failedMessage)
                        // Refreshed so that digits the server now counts as used become disabled.
                        fetchUsedDigitsFromServer()
                    }
                }
            } catch (e: Exception) {
                // Any thrown error, from the balance call or any bid, ends up here. The button is
                // restored and the message shown, and selectedPanas is not changed.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Error: ${e.message}")
                }
            }
        }
    }

    /**
     * A successful HTTP reply counts as success unless its body is a map whose "success" entry is
     * the Boolean false. Example: {"success": false, "message": "x"} gives (false, "x"); a non-map
     * body gives (true, null); HTTP 500 gives (false, "Failed: 500").
     */
    fun parseResult(result: Response<Any>): Pair<Boolean, String?> {
        if (result.isSuccessful) {
            val body = result.body()
            val success = if (body is Map<*, *>) {
                body["success"] as? Boolean ?: true
            } else true
            val message = if (body is Map<*, *>) body["message"] as? String else null
            return Pair(success, message)
        } else {
            return Pair(false, "Failed: ${result.code()}")
        }
    }

    /**
     * Errors and unsuccessful replies are ignored, so tvBalance keeps its layout text.
     * currentBalance is written on the IO thread, before the switch to main.
     */
    private fun fetchBalance() {
        val mobile = prefManager.getUserMobile()?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful && response.body()?.success == true) {
                    currentBalance = response.body()?.data?.balance
                        ?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                    withContext(Dispatchers.Main) {
                        // "%.0f" rounds to whole units, so 1250.5 shows as 1250 or 1251, depending
                        // on how the formatter rounds.
                        tvBalance.text = "\u20b9" + String.format("%.0f", currentBalance)
                    }
                }
            } catch (e: Exception) { }
        }
    }

    /**
     * Compared with today's time at the moment of submit, so a time at or before now counts as
     * passed. When Open has passed and Close is still open, the session moves to Close, but the
     * picks are kept and the digit styles are not redrawn.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val now = LocalTime.now()
        val openLocal  = parseTimeString(openTime)
        val closeLocal = parseTimeString(closeTime)

        if (session.equals("Open", ignoreCase = true) && openLocal != null) {
            if (now.isAfter(openLocal) || now == openLocal) {
                showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
                isOpenSessionAvailable = false
                updateSessionButtons()
                if (isCloseSessionAvailable) {
                    selectedSession = "Close"
                    updateSessionButtons()
                }
                return false
            }
        } else if (session.equals("Close", ignoreCase = true) && closeLocal != null) {
            if (now.isAfter(closeLocal) || now == closeLocal) {
                showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
                isCloseSessionAvailable = false
                updateSessionButtons()
                return false
            }
        }

        // Reached only when the session checked above is still open. If neither session is
        // available, the screen closes.
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }
        return true
    }

    /**
     * Alpha is only lowered here, never put back to 1, which fits with the availability flags
     * never turning true again.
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
        if (!isOpenSessionAvailable) btnOpenSession.alpha = 0.5f
        if (!isCloseSessionAvailable) btnCloseSession.alpha = 0.5f
    }

    /**
     * Example: 24 panas with "10" points gives "24 Panas x ₹10 = ₹240". The total turns red when
     * it exceeds currentBalance.
     */
    fun updateDisplay() {
        val panaCount = selectedPanas.size
        val usedDigits = getUsedDigitsForSession(selectedSession)

        if (panaCount == 0) {
            tvEmptyPanas.visibility = View.VISIBLE
            rvPanas.visibility = View.GONE
        } else {
            tvEmptyPanas.visibility = View.GONE
            rvPanas.visibility = View.VISIBLE
        }

        tvPanaCount.text = "$panaCount Panas"
        tvTotalPanas.text = "${selectedPanas.size} (${usedDigits.size} digits \u00b7 $selectedSession)"

        val amount = etPoints.text.toString().toIntOrNull() ?: 0
        val totalPoints = panaCount * amount
        tvTotalPreview.text = "$panaCount Panas x \u20b9$amount = \u20b9$totalPoints"
        tvTotalPoints.text = "\u20b9$totalPoints"

        if (totalPoints > currentBalance) {
            tvTotalPoints.setTextColor(0xFFF44336.toInt())
        } else {
            tvTotalPoints.setTextColor(resources.getColor(R.color.primary, null))
        }
    }

    private fun updateSelectedDigitsDisplay() {
        tvSelectedDigits.text = if (selectedDigits.isEmpty()) {
            getString(R.string.bid_none)
        } else {
            selectedDigits.sorted().joinToString(", ")
        }
    }

    /**
     * Counts down to the selected session's time today. If that time is unparsable or not after
     * now, it shows 00:00:00 in red, and with no timer started onFinish never runs, so there is no
     * automatic switch. Example: now 14:58:30.4 and open at 15:00 gives 89 whole seconds, which is
     * 89000 ms.
     */
    fun updateTimer() {
        countDownTimer?.cancel()
        val now = LocalTime.now()
        val targetTimeStr = if (selectedSession == "Open") openTime else closeTime
        val targetTime = parseTimeString(targetTimeStr)

        var diffMs = 0L
        if (targetTime != null) {
            if (now.isBefore(targetTime)) {
                val duration = Duration.between(now, targetTime)
                // Whole seconds only, so the fraction of a second is dropped.
                diffMs = duration.seconds * 1000
            }
        }

        if (diffMs <= 0L) {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = object : CountDownTimer(diffMs, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                val totalSeconds = (millisUntilFinished / 1000).toInt()
                val hours   = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                val seconds = totalSeconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                // The last 300 seconds, five minutes, are shown in the error color.
                val colorRes = if (totalSeconds < 300) R.color.error else R.color.primary
                tvTimer.setTextColor(ContextCompat.getColor(this@SinglePanaBulkActivity, colorRes))
            }

            // When Open runs out, the screen moves to Close and starts a new countdown through
            // updateTimer if Close is still available; otherwise it closes. When Close runs out,
            // it closes at once.
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@SinglePanaBulkActivity, R.color.error))

                if (selectedSession == "Open") {
                    isOpenSessionAvailable = false
                    if (isCloseSessionAvailable) {
                        selectedSession = "Close"
                        // As a tap on Close does, so Open's picks do not carry into Close.
                        clearSelection()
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
     * A thin wrapper, so onCreate starts the countdown the same way the session buttons restart
     * it.
     */
    private fun startCountdown() {
        updateTimer()
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Input is trimmed and upper-cased, so "3:00 pm" matches "h:mm a". The four patterns are tried
     * in order and the first one that parses wins, so "15:30" fails the two AM/PM forms and then
     * matches "H:mm". Text that matches none of them, including empty text, gives null.
     */
    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            val cleaned = timeStr.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH),
            )
            for (fmt in formatters) {
                try { return LocalTime.parse(cleaned, fmt) } catch (_: Exception) {}
            }
            null
        } catch (_: Exception) { null }
    }

    /**
     * Marks every session whose time has passed as unavailable, then selects the one that is left.
     * Example: open at 11:00, close at 13:00 and now 12:00 gives Open unavailable and Close
     * selected. If both have passed it returns false and leaves selectedSession as it was.
     */
    private fun checkSessionAvailability(): Boolean {
        val now = LocalTime.now()
        val openLocal  = parseTimeString(openTime)
        val closeLocal = parseTimeString(closeTime)
        if (openLocal != null && (now.isAfter(openLocal) || now == openLocal)) {
            isOpenSessionAvailable = false
        }
        if (closeLocal != null && (now.isAfter(closeLocal) || now == closeLocal)) {
            isCloseSessionAvailable = false
        }
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) return false
        if (!isOpenSessionAvailable && isCloseSessionAvailable)  selectedSession = "Close"
        else if (isOpenSessionAvailable && !isCloseSessionAvailable) selectedSession = "Open"
        return true
    }

    /**
     * Closes the screen directly, without any step other than finish.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the timer so that neither onTick nor onFinish, which may call finish and show
        // toasts, runs after the screen is destroyed.
        countDownTimer?.cancel()
    }

    // ===== Pana Chip Adapter =====
    inner class PanaChipAdapter(
        private val panas: List<String>,
        private val onRemove: (String) -> Unit
    ) : RecyclerView.Adapter<PanaChipAdapter.ChipViewHolder>() {

        /**
         * Looks up its two child views once, when the holder is created, and bind only sets their
         * content.
         */
        inner class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvPanaNumber: TextView = itemView.findViewById(R.id.tvPanaNumber)
            private val btnRemove: ImageView   = itemView.findViewById(R.id.btnRemove)

            /**
             * The listener holds the pana string rather than the position, so a removal after the
             * list is re-sorted still removes the right value.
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

        /**
         * Reads straight from the shared selectedPanas list, so positions are only correct after
         * the activity calls notifyDataSetChanged.
         */
        override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
            holder.bind(panas[position])
        }

        /**
         * Follows the live size of the shared list.
         */
        override fun getItemCount() = panas.size
    }
}
