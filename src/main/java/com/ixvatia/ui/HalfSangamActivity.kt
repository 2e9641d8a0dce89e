/*
 * Lets a user build a list of Half Sangam bids for one market and send them to the server, one
 * request per bid. onCreate reads the market details from intent extras, wires the views, list and
 * listeners, and closes the screen if the open time has passed. It then starts a countdown to the
 * open time and loads the wallet balance. Each add method checks one form and appends a
 * HalfSangamBid to bidsList, which the inner adapter shows and updateDisplay totals against
 * currentBalance. submitBids copies the list, posts each bid on an IO coroutine, then on the main
 * thread removes the placed bids and reloads the balance.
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
import java.util.Date
import java.util.Locale

class HalfSangamActivity : BaseLocaleActivity() {

    private var gameId: Int = 0
    private var gameName: String = ""
    private var marketName: String = ""
    /**
     * Both times are parsed as "hh:mm a" after uppercasing, so "09:30 am" and "09:30 AM" both read
     * as 09:30; an empty or differently shaped value fails to parse.
     */
    private var openTime: String = ""
    private var closeTime: String = ""
    private var closeSessionOnly: Boolean = false
    private var isStarline: Boolean = false
    /**
     * Holds "Open" or "Close", the exact strings passed to selectSession by the two session
     * buttons and checkSessionAvailability.
     */
    private var selectedSession: String = "Open"
    
    /**
     * Only one timer runs at a time: updateTimer cancels the previous one before it creates a new
     * one, and onDestroy cancels the last.
     */
    private var countDownTimer: CountDownTimer? = null

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvMarketName: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var btnOpenSession: TextView
    private lateinit var btnCloseSession: TextView
    private lateinit var cardOpenSession: View
    private lateinit var etOpenDigit: EditText
    private lateinit var etClosePanna: EditText
    private lateinit var etOpenPoints: EditText
    private lateinit var btnAddOpenBid: Button
    private lateinit var cardCloseSession: View
    private lateinit var etOpenPanna: EditText
    private lateinit var etCloseDigit: EditText
    private lateinit var etClosePoints: EditText
    private lateinit var btnAddCloseBid: Button
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var tvBalance: TextView
    private lateinit var btnSubmit: Button

    /**
     * Whole rupees, truncated from the server's string. It stays 0 until fetchBalance succeeds, so
     * until then any non-empty submit fails the balance check.
     */
    private var currentBalance: Int = 0

    /**
     * The meaning of digit and panna depends on session. For "Open", digit is the open digit and
     * panna is the close panna. For "Close", digit is the close digit and panna is the open panna.
     * submitBids maps them back to wire names by session.
     */
    data class HalfSangamBid(
        val session: String,
        val digit: String,
        val panna: String,
        val points: Int
    )

    private lateinit var bidsAdapter: HalfSangamBidsAdapter
    /**
     * The adapter is given this same list, so each change here must be followed by
     * notifyDataSetChanged and updateDisplay for the rows and totals to match.
     */
    private val bidsList = mutableListOf<HalfSangamBid>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_half_sangam)

        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_type") ?: "Half Sangam"
        // "game_type" supplies the title shown, and "game_name" supplies marketName, which
        // submitBids also sends to the server as game_name.
        marketName = intent.getStringExtra("game_name") ?: "Market"
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        closeSessionOnly = intent.getBooleanExtra("close_session_only", false)
        isStarline = intent.getBooleanExtra("is_starline", false)
        // Starline markets only have Open session — force open as default
        if (isStarline) selectedSession = "Open"

        // initViews must come first because every later step touches lateinit views.
        // checkSessionAvailability already starts a timer through selectSession, and
        // startCountdown replaces it.
        initViews()
        setupToolbar()
        setupRecyclerView()
        setupClickListeners()
        checkSessionAvailability()
        startCountdown()
        fetchBalance()
    }

    private fun fetchBalance() {
        val prefManager = PreferenceManager(this)
        // With no stored mobile number this returns without a message, and the balance stays at 0.
        val mobile = prefManager.getUserMobile()?.trim() ?: return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true) {
                        // Commas are stripped before parsing, then the fraction is dropped:
                        // "1,250.75" becomes 1250.75 and then 1250. An unparseable or missing
                        // balance becomes 0.
                        currentBalance = (body.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0).toInt()
                        withContext(Dispatchers.Main) {
                            tvBalance.text = "₹$currentBalance"
                        }
                        // Returning here skips the failure toast below, which is reached only when
                        // the response or its success flag is not good.
                        return@launch
                    }
                }
                // Without a balance every submit would be refused, so the failure is told.
                withContext(Dispatchers.Main) { showBalanceFailed() }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { showBalanceFailed() }
            }
        }
    }

    private fun showBalanceFailed() =
        Toast.makeText(this, "Could not load wallet balance", Toast.LENGTH_SHORT).show()

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvMarketName = findViewById(R.id.tvMarketName)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        btnOpenSession = findViewById(R.id.btnOpenSession)
        btnCloseSession = findViewById(R.id.btnCloseSession)
        cardOpenSession = findViewById(R.id.cardOpenSession)
        etOpenDigit = findViewById(R.id.etOpenDigit)
        etClosePanna = findViewById(R.id.etClosePanna)
        etOpenPoints = findViewById(R.id.etOpenPoints)
        btnAddOpenBid = findViewById(R.id.btnAddOpenBid)
        cardCloseSession = findViewById(R.id.cardCloseSession)
        etOpenPanna = findViewById(R.id.etOpenPanna)
        etCloseDigit = findViewById(R.id.etCloseDigit)
        etClosePoints = findViewById(R.id.etClosePoints)
        btnAddCloseBid = findViewById(R.id.btnAddCloseBid)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        tvBalance = findViewById(R.id.tvBalance)
        btnSubmit = findViewById(R.id.btnSubmit)

        tvGameName.text = gameName
        tvMarketName.text = marketName

        // The date shown is the device's current date, with month names in the default locale.
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())
    }

    private fun setupToolbar() {
        btnBack.setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        // Every list change calls notifyDataSetChanged, so all rows are rebound and each delete
        // listener holds the row's current index.
        bidsAdapter = HalfSangamBidsAdapter(bidsList) { position ->
            bidsList.removeAt(position)
            bidsAdapter.notifyDataSetChanged()
            updateDisplay()
        }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    private fun setupClickListeners() {
        btnOpenSession.setOnClickListener {
            if (isSessionStillOpen("Open")) {
                selectSession("Open")
            } else {
                Toast.makeText(this, "Half Sangam betting is closed", Toast.LENGTH_SHORT).show()
            }
        }

        btnCloseSession.setOnClickListener {
            // Like the Open button, this checks the open time, not closeTime, so the Close form
            // can also be chosen only before the open time.
            if (isSessionStillOpen("Open")) {
                selectSession("Close")
            } else {
                Toast.makeText(this, "Half Sangam betting is closed", Toast.LENGTH_SHORT).show()
            }
        }

        btnAddOpenBid.setOnClickListener { addOpenSessionBid() }
        btnAddCloseBid.setOnClickListener { addCloseSessionBid() }
        btnSubmit.setOnClickListener { submitBids() }
    }

    private fun checkSessionAvailability() {
        // Half Sangam betting is only allowed BEFORE open time (during open session)
        // Once open time has passed, betting is closed
        if (!isSessionStillOpen("Open")) {
            Toast.makeText(this, "Half Sangam betting is closed. Open session has ended.", Toast.LENGTH_LONG).show()
            // finish() only schedules closing the screen; onCreate still goes on to run
            // startCountdown and fetchBalance after this return.
            finish()
            return
        }

        // Open session is always selected initially
        selectSession("Open")
    }

    private fun selectSession(session: String) {
        selectedSession = session
        // Any value other than "Open" shows the Close form.
        val isOpen = session == "Open"

        if (isOpen) {
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnOpenSession.setTextColor(getColor(R.color.primary_dark))
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnCloseSession.setTextColor(resources.getColor(R.color.bid_hint_text, null))
            cardOpenSession.visibility = View.VISIBLE
            cardCloseSession.visibility = View.GONE
        } else {
            btnCloseSession.setBackgroundResource(R.drawable.session_btn_selected)
            btnCloseSession.setTextColor(getColor(R.color.primary_dark))
            btnOpenSession.setBackgroundResource(R.drawable.session_btn_unselected)
            btnOpenSession.setTextColor(resources.getColor(R.color.bid_hint_text, null))
            cardOpenSession.visibility = View.GONE
            cardCloseSession.visibility = View.VISIBLE
        }
        // The countdown always targets the open time, whichever session is shown.
        updateTimer()
    }

    /**
     * Compares time of day only, with no date. With openTime "11:00 AM", 10:15 gives true, and
     * 11:00 exactly gives false because isBefore is strict. A parse failure gives false, so
     * betting is treated as closed.
     */
    private fun isSessionStillOpen(session: String): Boolean {
        return try {
            val formatter = java.time.format.DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
            val now = java.time.LocalTime.now()
            val sessionTime = if (session == "Open") {
                // Uppercasing lets lowercase "am"/"pm" match the English AM/PM text the pattern
                // expects.
                java.time.LocalTime.parse(openTime.uppercase(), formatter)
            } else {
                java.time.LocalTime.parse(closeTime.uppercase(), formatter)
            }
            now.isBefore(sessionTime)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * selectSession has already called updateTimer; calling it again cancels that timer and starts
     * an equal one.
     */
    private fun startCountdown() {
        updateTimer()
    }

    private fun updateTimer() {
        countDownTimer?.cancel()
        try {
            val formatter = java.time.format.DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
            val now = java.time.LocalTime.now()
            val sessionTime = java.time.LocalTime.parse(openTime.uppercase(), formatter)
            // For example, now 10:15:30 and open time 11:00 AM give 44 min 30 s, which is
            // 2,670,000 ms.
            val duration = java.time.Duration.between(now, sessionTime)

            // A negative duration means the open time has already passed today, so no timer is
            // started. A zero duration is not negative, so a 0 ms timer starts and its onFinish
            // closes the screen at once.
            if (duration.isNegative) {
                tvTimer.text = "00:00:00"
                return
            }

            val diffMillis = duration.toMillis()
            countDownTimer = object : CountDownTimer(diffMillis, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Each remainder drops the larger units before dividing: 2,670,000 ms gives
                    // h=0, m=44, s=30, shown as "00:44:30".
                    val h = millisUntilFinished / (1000 * 60 * 60)
                    val m = (millisUntilFinished % (1000 * 60 * 60)) / (1000 * 60)
                    val s = (millisUntilFinished % (1000 * 60)) / 1000
                    tvTimer.text = String.format("%02d:%02d:%02d", h, m, s)
                }
                // When the open time arrives the screen closes, ending betting for both sessions.
                override fun onFinish() {
                    tvTimer.text = "00:00:00"
                    Toast.makeText(this@HalfSangamActivity, "Half Sangam betting is closed. Open session has ended.", Toast.LENGTH_LONG).show()
                    finish()
                }
            }.start()
        } catch (e: Exception) {
            e.printStackTrace()
            tvTimer.text = "00:00:00"
        }
    }

    // Open Session: Open Digit + Close Panna → Bid
    private fun addOpenSessionBid() {
        val openDigit = etOpenDigit.text.toString().trim()
        val closePanna = etClosePanna.text.toString().trim()
        val points = etOpenPoints.text.toString().trim()

        // The checks run in order and only the first failing message is shown.
        val error = when {
            openDigit.isEmpty() -> "Please enter open digit"
            // A single non-digit character such as "a" gives null from toIntOrNull, and null is
            // not in 0..9, so it is rejected.
            openDigit.length != 1 || openDigit.toIntOrNull() !in 0..9 -> "Digit must be 0-9"
            closePanna.isEmpty() -> "Please enter close panna"
            closePanna.length != 3 -> "Panna must be 3 digits"
            points.isEmpty() -> "Please enter points"
            // Text that does not parse gives null, and null != false, so it is rejected. "0" gives
            // true and is rejected. "5" gives false and passes.
            points.toIntOrNull()?.let { it < 1 } != false -> "Please enter valid points"
            // The time is checked again when the bid is added, because the form may have stayed
            // open past the open time.
            !isSessionStillOpen("Open") -> "Open session is closed"
            else -> null
        }

        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            return
        }

        // The open digit goes into digit and the close panna into panna.
        bidsList.add(HalfSangamBid("Open", openDigit, closePanna, points.toInt()))
        bidsAdapter.notifyDataSetChanged()
        updateDisplay()

        etOpenDigit.text.clear()
        etClosePanna.text.clear()
        etOpenPoints.text.clear()
        Toast.makeText(this, "Bid added!", Toast.LENGTH_SHORT).show()
    }

    // Close Session: Open Panna + Close Digit → Bid
    private fun addCloseSessionBid() {
        val openPanna = etOpenPanna.text.toString().trim()
        val closeDigit = etCloseDigit.text.toString().trim()
        val points = etClosePoints.text.toString().trim()

        val error = when {
            openPanna.isEmpty() -> "Please enter open panna"
            openPanna.length != 3 -> "Panna must be 3 digits"
            closeDigit.isEmpty() -> "Please enter close digit"
            closeDigit.length != 1 || closeDigit.toIntOrNull() !in 0..9 -> "Digit must be 0-9"
            points.isEmpty() -> "Please enter points"
            points.toIntOrNull()?.let { it < 1 } != false -> "Please enter valid points"
            !isSessionStillOpen("Open") -> "Half Sangam betting is closed"
            else -> null
        }

        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            return
        }

        // The form asks for the panna first, but the bid stores closeDigit in digit and openPanna
        // in panna, as HalfSangamBid expects.
        bidsList.add(HalfSangamBid("Close", closeDigit, openPanna, points.toInt()))
        bidsAdapter.notifyDataSetChanged()
        updateDisplay()

        etOpenPanna.text.clear()
        etCloseDigit.text.clear()
        etClosePoints.text.clear()
        Toast.makeText(this, "Bid added!", Toast.LENGTH_SHORT).show()
    }

    private fun submitBids() {
        if (bidsList.isEmpty()) {
            Toast.makeText(this, "Please add at least one bid", Toast.LENGTH_SHORT).show()
            return
        }

        val totalPoints = bidsList.sumOf { it.points }
        // This check uses only the locally held balance. Bids of 100 and 250 total 350, which is
        // refused against a balance of 300.
        if (totalPoints > currentBalance) {
            Toast.makeText(this, "Insufficient balance! Need ₹$totalPoints but have ₹$currentBalance", Toast.LENGTH_LONG).show()
            return
        }

        val prefManager = PreferenceManager(this)
        val mobile = prefManager.getUserMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            Toast.makeText(this, "Missing user mobile, please re-login", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the button stops a second submit while the coroutine is still sending.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)
        // The batch is fixed here, on the main thread, so edits made while it is sent change
        // neither what is sent nor the total checked above.
        val batch = bidsList.toList()

        // Bids are sent one at a time, in list order. A failed or throwing request counts as a
        // failure and does not stop the rest.
        CoroutineScope(Dispatchers.IO).launch {
            var successCount = 0
            var failCount = 0
            val placed = mutableListOf<HalfSangamBid>()

            for (bid in batch) {
                try {
                    val wireData = mutableMapOf<String, Any>(
                        "mobile" to mobile,
                        "game_name" to marketName,
                        "game_type" to "6",
                        "amount" to bid.points,
                        "session" to bid.session.lowercase()
                    )
                    if (bid.session == "Open") {
                        wireData["open_digit"] = bid.digit
                        wireData["close_panna"] = bid.panna
                    } else {
                        wireData["open_panna"] = bid.panna
                        wireData["close_digit"] = bid.digit
                    }
                    val response = RetrofitClient.apiService.placeBid(wireData)
                    // Only the success flag from parseResult is used; its message is ignored here.
                    if (parseResult(response).first) { successCount++; placed.add(bid) } else failCount++
                } catch (e: Exception) {
                    failCount++
                    e.printStackTrace()
                }
            }

            withContext(Dispatchers.Main) {
                btnSubmit.isEnabled = true
                btnSubmit.text = getString(R.string.bet_submit_bids)

                if (failCount == 0) {
                    Toast.makeText(this@HalfSangamActivity, "All $successCount bids placed successfully!", Toast.LENGTH_LONG).show()
                    // The list is cleared only when every bid succeeded. After a partial failure
                    // only the bids already placed leave the list.
                    bidsList.clear()
                    bidsAdapter.notifyDataSetChanged()
                    updateDisplay()
                    fetchBalance() // Refresh balance from server
                } else if (successCount > 0) {
                    Toast.makeText(this@HalfSangamActivity, "$successCount bids placed, $failCount failed", Toast.LENGTH_LONG).show()
                    // === removes exactly the placed objects. A failed bid with the same fields as
                    // a placed one stays, which data-class equality would not ensure.
                    bidsList.removeAll { bid -> placed.any { it === bid } }
                    bidsAdapter.notifyDataSetChanged()
                    updateDisplay()
                    fetchBalance() // Refresh balance
                } else {
                    Toast.makeText(this@HalfSangamActivity, "Failed to place bids. Please try again.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        // A non-2xx response counts as failure and carries its HTTP code.
        if (!response.isSuccessful) return false to "Failed: ${response.code()}"
        val bodyMap = response.body() as? Map<*, *>
        // A body that is not a map, or that has no Boolean "success", counts as success.
        // {"success": false, "message": "x"} gives false and "x".
        return (bodyMap?.get("success") as? Boolean ?: true) to (bodyMap?.get("message") as? String)
    }

    fun updateDisplay() {
        tvTotalBids.text = bidsList.size.toString()
        val totalPoints = bidsList.sumOf { it.points }
        tvTotalPoints.text = totalPoints.toString()
        // The total turns red when it exceeds the balance, for example 350 against 300.
        val insufficient = totalPoints > currentBalance
        tvTotalPoints.setTextColor(
            if (insufficient) resources.getColor(android.R.color.holo_red_dark, null)
            else resources.getColor(R.color.primary, null)
        )
        // The placeholder and the list are shown in turn, so exactly one of them is visible.
        tvEmptyBids.visibility = if (bidsList.isEmpty()) View.VISIBLE else View.GONE
        rvBids.visibility = if (bidsList.isEmpty()) View.GONE else View.VISIBLE
    }

    inner class HalfSangamBidsAdapter(
        private val bids: List<HalfSangamBid>,
        private val onDeleteClick: (Int) -> Unit
    ) : RecyclerView.Adapter<HalfSangamBidsAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvSession: TextView = view.findViewById(R.id.tvSession)
            val tvDigit: TextView = view.findViewById(R.id.tvDigit)
            val tvPanna: TextView = view.findViewById(R.id.tvPanna)
            val tvPoints: TextView = view.findViewById(R.id.tvPoints)
            val ivDelete: ImageView = view.findViewById(R.id.ivDelete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_half_sangam_bid, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val bid = bids[position]
            holder.tvSession.text = bid.session
            holder.tvDigit.text = bid.digit
            holder.tvPanna.text = bid.panna
            holder.tvPoints.text = bid.points.toString()
            // The index is the one at bind time; it stays correct only because every list change
            // rebinds all rows.
            holder.ivDelete.setOnClickListener { onDeleteClick(position) }
        }

        override fun getItemCount(): Int = bids.size
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onFinish from showing a toast and calling finish after the screen is
        // gone.
        countDownTimer?.cancel()
    }
}
