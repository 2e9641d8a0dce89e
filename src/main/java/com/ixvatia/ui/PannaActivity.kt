/*
 * Lets the user collect panna bids for the Open or Close session of one game and send them to the
 * server as a batch. onCreate reads the game and cut-off times from intent extras, narrows the
 * sessions by the clock, binds views and starts the countdown. The session flags and
 * selectedSession are then read and changed by the click handlers, addBid and isSessionStillOpen.
 * The bids list is shared by reference with PanaBidsAdapter, so each change to it is followed by a
 * notify call and updateDisplay. Network work runs in the two top-level extension functions on
 * Dispatchers.IO, which touch views only inside withContext(Dispatchers.Main). submitBids fixes a
 * copy of the batch for submitBidsBody, which re-reads the balance, posts bids one by one, then
 * finishes the screen or drops the bids that went through.
 */
package com.ixvatia.ui

import android.os.Bundle
import android.os.CountDownTimer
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
import java.util.UUID

/**
 * Runs on an IO coroutine started by fetchBalance. Commas are stripped before parsing, so
 * "1,250.40" becomes 1250.4 and is shown rounded as "₹1250". An unsuccessful response, a false
 * success flag or any exception leaves currentBalance and tvBalance as they were.
 */
private suspend fun PannaActivity.fetchBalanceBody(mobile: String) {
    try {
        val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.success == true) {
                // When success is true but the balance is missing or not a number, the stored
                // balance becomes 0.0.
                currentBalance = body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                withContext(Dispatchers.Main) { tvBalance.text = "₹${String.format("%.0f", currentBalance)}" }
            }
        }
    } catch (_: Exception) {}
}

/**
 * Called from submitBids on an IO coroutine with a copy of the bids. The balance is fetched again
 * rather than taken from currentBalance. If that call is unsuccessful, walletBal is 0.0, so any
 * positive total is refused. Example: a balance of "500" and a total of 600.0 give the toast
 * "Available: ₹500.00", and nothing is sent.
 */
private suspend fun PannaActivity.submitBidsBody(mobile: String, totalPoints: Double, batch: List<PanaBid>) {
    try {
        val walletResp = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
        val walletBal  = if (walletResp.isSuccessful && walletResp.body()?.success == true)
            walletResp.body()?.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0 else 0.0
        if (walletBal < totalPoints) {
            withContext(Dispatchers.Main) {
                btnSubmit.isEnabled = true
                btnSubmit.text = getString(R.string.bet_submit_bids)
                showToast("Insufficient balance. Available: ₹${String.format("%.2f", walletBal)}")
            }
            return
        }

        var failedMsg: String? = null
        val placed = mutableListOf<PanaBid>()
        for (bid in batch) {
            // The server gets the session in lower case, and the pana goes under open_panna for an
            // Open bid and under close_panna otherwise.
            val sessionText = bid.session.lowercase()
            val params = mutableMapOf<String, Any>(
                "mobile"       to mobile,
                "game_name"    to gameName,
                "game_type"    to gtype.toString(),
                "amount"       to bid.points,
                "session"      to sessionText
            )
            if (bid.session.equals("Open", ignoreCase = true))
                params["open_panna"]  = bid.pana
            else
                params["close_panna"] = bid.pana

            // Each call finishes before the next starts, so bids reach the server in list order.
            val body    = RetrofitClient.apiService.placeBid(params)
            val (ok, msg) = parseResult(body)
            // Bids are sent one at a time and stop at the first failure. Bids already accepted are
            // not undone here; they leave the list below.
            if (!ok) { failedMsg = msg ?: "Failed to place bid"; break }
            placed.add(bid)
        }
        // Back on the main thread, the button is restored on both outcomes. On full success the
        // screen closes. Otherwise notifyDataSetChanged is used, because several positions can go
        // at once.
        withContext(Dispatchers.Main) {
            btnSubmit.isEnabled = true
            btnSubmit.text = getString(R.string.bet_submit_bids)
            if (failedMsg == null) { showToast(getString(R.string.bet_placed_success)); finish() }
            else {
                bids.removeAll(placed)
                bidsAdapter.notifyDataSetChanged()
                updateDisplay()
                showToast(failedMsg!!)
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

/**
 * Single (gtype 3), Double (4) and Triple (5) Panna share this screen: GamePlayActivity tells them
 * apart only by the gtype and game_type extras, so the kind of pana accepted follows gtype.
 */
class PannaActivity : BaseLocaleActivity() {

    /**
     * Each set holds every pana of its kind with its digits sorted ascending ("190" is kept as
     * "019"), the form MotorActivity builds from its digit combinations before looking one up.
     * They are derived from SPDPTPActivity's tables so the two screens can't disagree.
     */
    companion object {
        val ALL_SINGLE_PANAS: Set<String> = sortedPanas(SPDPTPActivity.SINGLE_PANA_MAP)
        val ALL_DOUBLE_PANAS: Set<String> = sortedPanas(SPDPTPActivity.DOUBLE_PANA_MAP)
        private val ALL_TRIPLE_PANAS: Set<String> = sortedPanas(SPDPTPActivity.TRIPLE_PANA_MAP)

        /**
         * Map keys are ignored. Every string in every list is sorted by character, and duplicates
         * collapse in the set.
         */
        private fun sortedPanas(map: Map<Int, List<String>>): Set<String> =
            map.values.flatten().map { it.toCharArray().sorted().joinToString("") }.toSet()
    }

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    private lateinit var etPana: EditText
    private lateinit var etPoints: EditText
    private lateinit var btnAdd: Button
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    /**
     * Internal so that the top-level extension functions above, which sit outside the class, can
     * reach it.
     */
    internal lateinit var tvBalance: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    internal lateinit var btnSubmit: Button

    internal lateinit var bidsAdapter: PanaBidsAdapter
    /**
     * The same list object is given to PanaBidsAdapter, so the adapter reads changes directly and
     * each change needs a matching notify call.
     */
    internal val bids = mutableListOf<PanaBid>()

    /**
     * Written from the IO coroutine in fetchBalanceBody. In this class it only decides the colour
     * of the total in updateDisplay.
     */
    internal var currentBalance = 0.0
    /**
     * Holds "Open" or "Close". updateTimer and updateSessionButtons compare it with == "Open", so
     * any other value is handled as Close there.
     */
    var selectedSession = "Open"
    private var countDownTimer: CountDownTimer? = null
    internal var gameName = ""
    private var gameType = ""
    /**
     * 4 selects the Double set, 5 the Triple set, and any other value the Single set.
     */
    internal var gtype = 3
    private var openTime = ""
    private var closeTime = ""

    /**
     * Cleared by intent extras, checkSessionAvailability and isSessionStillOpen. Nothing in this
     * class sets them back to true.
     */
    var isOpenSessionAvailable = true
    var isCloseSessionAvailable = true

    private lateinit var prefManager: PreferenceManager

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_panna)

        prefManager = PreferenceManager(this)

        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Single Panna"
        gtype = intent.getIntExtra("gtype", 3)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        // If both close_session_only and is_starline are set, both flags end false, and
        // selectedSession ends as "Open" from the later block.
        if (intent.getBooleanExtra("close_session_only", false)) {
            isOpenSessionAvailable = false
            selectedSession = "Close"
        }

        if (intent.getBooleanExtra("is_starline", false)) {
            isCloseSessionAvailable = false
            selectedSession = "Open"
        }

        // Runs after the intent flags, so clock time can only remove more sessions.
        checkSessionAvailability()
        // initViews must run before the calls below, since they all use views it assigns. The
        // updateSessionButtons call inside it already sees the selection chosen by
        // checkSessionAvailability.
        initViews()
        setupClickListeners()
        setupRecyclerView()
        updateTimer()
        updateDisplay()
    }

    /**
     * Compares against the device's current time, and a cut-off equal to now counts as passed. A
     * time string that does not parse leaves its flag unchanged, so that session stays open as far
     * as the clock goes.
     */
    private fun checkSessionAvailability() {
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

        // With both sessions gone the selection is left as it was; adding a bid then reports the
        // closed session.
        if (!isOpenSessionAvailable && isCloseSessionAvailable) selectedSession = "Close"
        else if (isOpenSessionAvailable && !isCloseSessionAvailable) selectedSession = "Open"
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)
        etPana = findViewById(R.id.etPana)
        etPoints = findViewById(R.id.etPoints)
        btnAdd = findViewById(R.id.btnAdd)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Called only after tvBalance is assigned above, because fetchBalanceBody writes to it
        // once the response arrives.
        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = "Enter a 3-digit $gameType and points"

        // Formatted in the device locale, so month names follow it.
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())

        updateSessionButtons()
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        // A session marked unavailable can never be selected by a click. The toast shows the raw
        // time string from the intent.
        btnOpenSession.setOnClickListener {
            if (!isOpenSessionAvailable) {
                showToast(getString(R.string.session_open_closed_fmt, openTime))
                return@setOnClickListener
            }
            selectedSession = "Open"
            updateSessionButtons()
            // updateTimer cancels the old countdown and starts one toward the newly selected
            // cut-off.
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

        btnAdd.setOnClickListener { addBid() }
        btnSubmit.setOnClickListener { submitBids() }
    }

    private fun setupRecyclerView() {
        // The callback passes the bid id rather than a position, since positions shift after
        // removals.
        bidsAdapter = PanaBidsAdapter(bids) { bidId -> deleteBid(bidId) }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    /**
     * Cancels any running timer first so only one countdown updates tvTimer. PannaUpdateTimer
     * moves the screen to Close, or closes it, when the selected session runs out. A null or
     * already-passed target shows "00:00:00" and starts no timer.
     */
    fun updateTimer() {
        countDownTimer?.cancel()
        val currentTime = LocalTime.now()
        val targetTime = parseTimeString(if (selectedSession == "Open") openTime else closeTime)

        // Example: at 10:15:30 with an open time of "11:00 AM", the gap is 2670 seconds, so the
        // timer gets 2,670,000 ms. Duration.seconds drops fractions, so a target less than one
        // second away gives 0 and is handled as passed.
        var remainingMillis = 0L
        if (targetTime != null && currentTime.isBefore(targetTime)) {
            val seconds = Duration.between(currentTime, targetTime).seconds
            if (seconds > 0) remainingMillis = seconds * 1000
        }

        if (remainingMillis > 0) {
            countDownTimer = PannaUpdateTimer(remainingMillis, this).start()
        } else {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
        }
    }

    /**
     * Upper-casing lets "am"/"pm" match the English "AM"/"PM" markers. A string that fits no
     * pattern gives null, and callers treat null as no cut-off.
     */
    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            val trimmedTime = timeStr.trim().uppercase(Locale.ENGLISH)
            // The patterns are tried in order, and the first that parses wins. For example, "9:05
            // pm" becomes "9:05 PM" and parses as 21:05 under "h:mm a", while "21:05" fails both
            // AM/PM patterns and parses under "H:mm".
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
     * Alpha is only ever lowered to 0.5 here, which matches the availability flags never being set
     * back to true in this class.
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
     * Called after each change to bids and after a partly failed submit.
     */
    internal fun updateDisplay() {
        if (bids.isEmpty()) {
            tvEmptyBids.visibility = View.VISIBLE
            rvBids.visibility = View.GONE
        } else {
            tvEmptyBids.visibility = View.GONE
            rvBids.visibility = View.VISIBLE
        }

        // Example: bids of 100 and 250 points show "2" and "₹350", and with currentBalance at
        // 300.0 the total turns red.
        tvTotalBids.text = bids.size.toString()
        val totalPoints = bids.sumOf { it.points }
        tvTotalPoints.text = "₹$totalPoints"

        // Display only: submitBidsBody re-reads the balance before sending.
        if (totalPoints > currentBalance) {
            tvTotalPoints.setTextColor(0xFFF44336.toInt())
        } else {
            tvTotalPoints.setTextColor(resources.getColor(R.color.primary, null))
        }
    }

    /**
     * Without a stored mobile, nothing is fetched and tvBalance keeps its layout text.
     */
    private fun fetchBalance() {
        val mobile = prefManager.getUserMobile()?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch { fetchBalanceBody(mobile) }
    }

    /** The sets hold sorted digits, so "190" and "019" are both found as the pana 1-9-0. */
    private fun isPanaOfThisKind(pana: String): Boolean {
        val sorted = pana.toCharArray().sorted().joinToString("")
        val valid = when (gtype) {
            4 -> ALL_DOUBLE_PANAS
            5 -> ALL_TRIPLE_PANAS
            else -> ALL_SINGLE_PANAS
        }
        return sorted in valid
    }

    /**
     * The checks run in this order: session first, which may toast, switch the selection or finish
     * the screen, then the pana's form and kind, then the points. Points must be a whole number
     * above zero, so "0", "1.5" or "abc" are refused. The same pana and session can be added more
     * than once, as separate bids with their own ids.
     */
    private fun addBid() {
        if (!isSessionStillOpen(selectedSession)) return
        val pana = etPana.text.toString().trim()
        val pointsStr = etPoints.text.toString().trim()

        if (pana.length != 3 || !pana.all { it.isDigit() }) {
            showToast("Please enter a 3-digit pana")
            return
        }

        if (!isPanaOfThisKind(pana)) {
            showToast("$pana is not a valid $gameType")
            return
        }

        val points = pointsStr.toIntOrNull()
        if (points == null || points <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        // The bid keeps the session selected at this moment, and switching sessions later does not
        // change it.
        bids.add(
            PanaBid(
                id = UUID.randomUUID().toString(),
                pana = pana,
                points = points,
                session = selectedSession
            )
        )
        // The bid was appended, so its position is the last index.
        bidsAdapter.notifyItemInserted(bids.size - 1)
        etPana.text.clear()
        etPoints.text.clear()
        updateDisplay()
        showToast(getString(R.string.bid_added))
    }

    /**
     * An unknown id does nothing and shows no toast.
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
     * Every bid's session is checked again, since time may have passed since it was added. The
     * first stale bid stops the submit, and isSessionStillOpen may also switch sessions or finish
     * the screen.
     */
    private fun submitBids() {
        if (bids.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }

        for (bid in bids) {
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

        // A total above the balance is refused inside submitBidsBody, which re-reads it. The batch
        // is fixed here, on the main thread, so edits made while it is sent change neither.
        val batch = bids.toList()
        val totalPoints = batch.sumOf { it.points }.toDouble()
        // Disabled so the batch can't be sent twice. submitBidsBody re-enables it on each of its
        // exit paths.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        CoroutineScope(Dispatchers.IO).launch { submitBidsBody(mobile, totalPoints, batch) }
    }

    /**
     * A non-2xx status gives false with a message such as "Failed: 400". A body that is not a map,
     * or that lacks a Boolean "success", counts as success. Example: {"success": false, "message":
     * "Market closed"} gives (false, "Market closed").
     */
    internal fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) return false to "Failed: ${response.code()}"
        val body = response.body() as? Map<*, *>
        val success = body?.get("success") as? Boolean ?: true
        val message = body?.get("message") as? String
        return success to message
    }

    /**
     * Besides answering, this toasts, marks a passed session unavailable and repaints the
     * buttons. A passed Open switches the selection to Close when Close is still open. If both
     * sessions are gone, it finishes the activity.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        val currentTime = LocalTime.now()
        val openTimeLocal = parseTimeString(openTime)
        val closeTimeLocal = parseTimeString(closeTime)

        // The session name is matched ignoring case, and a passed Open returns before Close is
        // looked at.
        if (session.equals("Open", true) && openTimeLocal != null &&
            (currentTime.isAfter(openTimeLocal) || currentTime == openTimeLocal)
        ) {
            showToast(getString(R.string.session_open_closed_exclaim_fmt, openTime))
            isOpenSessionAvailable = false
            if (isCloseSessionAvailable) selectedSession = "Close"
            updateSessionButtons()
            return false
        }

        if (session.equals("Close", true) && closeTimeLocal != null &&
            (currentTime.isAfter(closeTimeLocal) || currentTime == closeTimeLocal)
        ) {
            showToast(getString(R.string.session_close_closed_exclaim_fmt, closeTime))
            isCloseSessionAvailable = false
            updateSessionButtons()
            return false
        }

        // Reached when the asked session still has time left by the clock, but the flags may have
        // been cleared earlier, including by intent extras. For example, with both
        // close_session_only and is_starline set, the first add or submit can close the screen
        // here.
        if (!isOpenSessionAvailable && !isCloseSessionAvailable) {
            showToast(getString(R.string.market_fully_closed))
            finish()
            return false
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here keeps PannaUpdateTimer from toasting or calling finish after the
        // activity is gone.
        countDownTimer?.cancel()
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // --- ADAPTER ---

    inner class PanaBidsAdapter(
        private val bids: List<PanaBid>,
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<PanaBidsAdapter.PanaBidViewHolder>() {

        /**
         * The view is inflated with attachToRoot false because RecyclerView attaches it itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PanaBidViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_pana_bid, parent, false)
            return PanaBidViewHolder(view)
        }

        override fun onBindViewHolder(holder: PanaBidViewHolder, position: Int) {
            holder.bind(bids[position])
        }

        /**
         * Reads the activity's shared list, so the count follows each change to bids at once.
         */
        override fun getItemCount() = bids.size

        inner class PanaBidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvSession: TextView = itemView.findViewById(R.id.tvSession)
            private val tvPana: TextView = itemView.findViewById(R.id.tvPana)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)

            /**
             * The delete listener is set again on each bind, so a recycled holder deletes the bid
             * it currently shows.
             */
            fun bind(bid: PanaBid) {
                tvSession.text = bid.session
                tvPana.text = bid.pana
                tvPoints.text = "₹${bid.points}"
                btnDelete.setOnClickListener { onDelete(bid.id) }
            }
        }
    }
}
