/*
 * Lets the user build a list of two-digit Jodi bids for one game and send them to the server as a
 * batch. onCreate reads the game's data from the intent and refuses entry once the game's cutoff
 * has passed: open time, or close time for Gali/Disawar. It then wires the views, the list adapter
 * and a countdown to that cutoff. Adding a bid validates the input on the main thread, checks the
 * points against freshly fetched settings in a coroutine, and only then appends to the shared bids
 * list, which the adapter, the totals and submit all read. Submitting copies that list, checks it
 * against a fresh wallet balance, posts the bids one by one on an IO coroutine, and returns to the
 * main thread to update the screen.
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
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * The view fields are bound in initViews, which must run before any method touches them; when the
 * entry check fails, onCreate returns before that point, so no view is used.
 */
class JodiActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var etJodi: EditText
    private lateinit var etPoints: EditText
    private lateinit var btnAdd: Button
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    private lateinit var tvBalance: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var btnSubmit: Button

    private var gameId: Int = 0
    private var gameName = ""
    private var gameType = ""
    /**
     * Defaults to 2 when the intent has no extra; every placeBid request sends it as the game_type
     * string.
     */
    private var gtype = 2
    /**
     * Empty when the extra is missing; parseTimeString then returns null, so every time check lets
     * betting through and the countdown shows 00:00:00.
     */
    private var openTime = ""
    private var closeTime = ""
    /**
     * The adapter holds this same list instance, and updateDisplay and submitBids read it; it is
     * only changed on the main thread, by the add coroutine, deleteBid and the failure branch of
     * submit.
     */
    private val bids = mutableListOf<JodiBid>()
    private var countDownTimer: CountDownTimer? = null
    // The latest add, which a submit with filled fields waits for.
    private var pendingAdd: Job? = null
    /**
     * Filled by fetchBalance and used only to colour the points total; submitBids fetches its own
     * balance. It stays 0.0 until a fetch succeeds.
     */
    private var currentBalance = 0.0
    private lateinit var prefManager: PreferenceManager
    private lateinit var bidsAdapter: JodiBidsAdapter
    private lateinit var settingsManager: SettingsManager
    /**
     * Switches the entry check, the add and submit checks, and the countdown from open time to
     * close time.
     */
    private var isGaliDisawar = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jodi)
        
        prefManager = PreferenceManager(this)
        settingsManager = SettingsManager(this)
        Log.d("JodiActivity", "Using settings: minBid=${settingsManager.getMinBid()}, maxBid=${settingsManager.getMaxBid()}")
        
        // Get data from intent
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Jodi"
        gtype = intent.getIntExtra("gtype", 2)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        isGaliDisawar = intent.getBooleanExtra("is_gali_disawar", false)
        
        // Gali/Disawar: validate against close time (not open time)
        if (isGaliDisawar) {
            if (!isGaliJodiMarketOpen()) {
                showToast(getString(R.string.gali_jodi_closed))
                finish()
                return
            }
        } else if (!isMarketOpenForJodi()) {
            showToast("Jodi betting requires Open session. Market is closed.")
            finish()
            return
        }

        initViews()
        setupClickListeners()
        setupRecyclerView()
        startCountdown()
        updateDisplay()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvGameType = findViewById(R.id.tvGameType)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        etJodi = findViewById(R.id.etJodi)
        etPoints = findViewById(R.id.etPoints)
        btnAdd = findViewById(R.id.btnAdd)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = getString(R.string.bid_game_type_single)
        
        // Set current date
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())
        
        // Fetch wallet balance
        fetchBalance()
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnAdd.setOnClickListener {
            addBid()
        }

        btnSubmit.setOnClickListener {
            onSubmitClicked()
        }
    }

    /**
     * If the user already typed Jodi/Points but didn't tap "Add", the bid is added first
     * and the confirmation is shown shortly afterwards.
     */
    private fun onSubmitClicked() {
        // With bids already in the list, text typed into the fields but not added is ignored and
        // goes to neither the dialog nor the server.
        if (bids.isNotEmpty()) {
            showSubmitConfirmation()
            return
        }
        val jodi = etJodi.text.toString().trim()
        val points = etPoints.text.toString().trim()
        // If only one field is filled, addBid shows its own validation toast, and the check
        // below then shows the "add one" prompt as well.
        if (jodi.isEmpty() && points.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }
        addBid()
        // addBid appends only after the settings fetch in its coroutine returns, so the list is
        // checked once that add has finished.
        CoroutineScope(Dispatchers.Main).launch {
            pendingAdd?.join()
            if (bids.isNotEmpty()) showSubmitConfirmation()
            else showToast(getString(R.string.bet_please_add_one))
        }
    }

    /**
     * Checks run in order (market, empty jodi, range, points), and each failure toasts and returns
     * before any coroutine starts, leaving the fields as typed.
     */
    private fun addBid() {
        // Re-check market is still open before allowing bid
        if (!isMarketStillOpen()) return

        val jodiStr = etJodi.text.toString().trim()
        val pointsStr = etPoints.text.toString().trim()

        // Validate jodi
        if (jodiStr.isEmpty()) {
            showToast("Please enter Jodi")
            return
        }

        val jodiValue = jodiStr.toIntOrNull()
        // Example: "7" gives 7 and passes; "100" and "-3" fail, as does non-numeric text, which
        // yields null.
        if (jodiValue == null || jodiValue < 0 || jodiValue > 99) {
            showToast("Please enter valid Jodi (00-99)")
            return
        }

        // Validate points
        if (pointsStr.isEmpty() || pointsStr.toIntOrNull() == null || pointsStr.toInt() <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        val points = pointsStr.toInt()
        // Pads single digits so that "5" is stored and sent as "05", matching two-digit entries.
        val formattedJodi = String.format(Locale.ENGLISH, "%02d", jodiValue)

        // Validate bet against freshly fetched settings
        pendingAdd = CoroutineScope(Dispatchers.Main).launch {
            settingsManager.fetchSettings(true)
            val validationResult = settingsManager.validateBid(points)
            
            if (!validationResult.isValid) {
                showToast(validationResult.message)
                return@launch
            }

            // deleteBid looks bids up by this id, not by position.
            val bid = JodiBid(
                id = System.currentTimeMillis().toString(),
                jodi = formattedJodi,
                points = points
            )

            bids.add(bid)
            // The bid was appended, so its position is the last index.
            bidsAdapter.notifyItemInserted(bids.size - 1)
            etJodi.text.clear()
            etPoints.text.clear()
            updateDisplay()
            showToast(getString(R.string.bid_added))
        }
    }


    private fun deleteBid(bidId: String) {
        // Returns -1 when no bid matches, for example after a repeated tap, and then nothing
        // changes.
        val index = bids.indexOfFirst { it.id == bidId }
        if (index != -1) {
            bids.removeAt(index)
            bidsAdapter.notifyItemRemoved(index)
            updateDisplay()
            showToast(getString(R.string.bid_removed))
        }
    }

    private fun setupRecyclerView() {
        // The adapter receives the activity's own list, so adds and removals show once the
        // matching notify call runs.
        bidsAdapter = JodiBidsAdapter(bids) { bidId ->
            deleteBid(bidId)
        }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }

    private fun showSubmitConfirmation() {
        val totalBids = bids.size
        // Totals are taken when the dialog is built; "Edit" only dismisses it and leaves the list
        // as it is.
        val totalPoints = bids.sumOf { it.points }

        AlertDialog.Builder(this)
            .setTitle("Confirm Bid Submission")
            .setMessage("You are about to submit $totalBids bid(s) for ₹$totalPoints. Continue?")
            .setPositiveButton("Confirm") { _, _ ->
                submitBids()
            }
            .setNegativeButton("Edit", null)
            .show()
    }

    /**
     * Order: empty check, market check, mobile check, then the button is locked, the balance is
     * fetched and the bids are posted; every early exit before the lock leaves the button
     * untouched.
     */
    private fun submitBids() {
        // Check if there are bids to submit
        if (bids.isEmpty()) {
            showToast(getString(R.string.bet_please_add_one))
            return
        }

        // Re-check market is still open before submitting bids
        if (!isMarketStillOpen()) return
        
        // Check mobile number
        val mobile = prefManager.getUserMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }
        
        // Calculate total points of the batch, fixed here on the main thread so edits made while
        // it is sent change neither what is sent nor the total checked against the balance
        val batch = bids.toList()
        // Example: bids of 10, 20 and 50 points give 80.0, which is compared with the fetched
        // balance.
        val totalPoints = batch.sumOf { it.points }.toDouble()
        
        // Disable submit button
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)
        
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Fetch fresh wallet balance
                val balanceResponse = RetrofitClient.apiService.getWalletBalance(
                    mapOf("mobile" to mobile)
                )
                
                // Stays 0.0 when the request fails or the balance cannot be parsed, so any
                // positive total is then refused.
                var walletBalance = 0.0
                if (balanceResponse.isSuccessful && balanceResponse.body()?.success == true) {
                    // Commas are stripped before parsing: "1,250.50" becomes 1250.5.
                    walletBalance = balanceResponse.body()?.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                }
                
                // Validate balance
                if (walletBalance < totalPoints) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", walletBalance)}")
                    }
                    return@launch
                }
                
                // Submit each bid; the jodi digits are sent as open_digit
                var errorMessage: String? = null
                val placed = mutableListOf<JodiBid>()
                
                // Bids are sent one request at a time and the loop stops at the first failure.
                // Requests sent before that are not undone here; they leave the list, so
                // submitting again sends only the rest.
                for (bid in batch) {
                    // Every request uses the open session, with the points sent as a Double
                    // amount.
                    val betData = mapOf<String, Any>(
                        "mobile" to mobile,
                        "game_name" to gameName,
                        "game_type" to gtype.toString(),
                        "amount" to bid.points.toDouble(),
                        "session" to "open",
                        "open_digit" to bid.jodi
                    )
                    
                    val response = RetrofitClient.apiService.placeBid(betData)
                    val result = parseResult(response)
                    
                    if (!result.first) {
                        errorMessage = result.second ?: "Failed to place bid"
                        break
                    }
                    placed.add(bid)
                }
                
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    
                    // On full success the screen closes without clearing the list.
                    if (errorMessage == null) {
                        showToast(getString(R.string.bet_placed_success))
                        finish()
                    } else {
                        // Removes the accepted bids from the shown list, leaving the failed one
                        // and any after it. The positions removed can vary, so the whole list is
                        // rebound.
                        bids.removeAll(placed)
                        bidsAdapter.notifyDataSetChanged()
                        updateDisplay()
                        showToast(errorMessage)
                    }
                }
            } catch (e: Exception) {
                // Any exception from the network calls or parsing ends here; the button is
                // restored and the exception message is shown.
                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)
                    showToast("Error: ${e.message}")
                }
            }
        }
    }

    /**
     * Called after every change to the list, so the empty view, the count and the points total
     * always match it.
     */
    private fun updateDisplay() {
        // Update bids list visibility
        if (bids.isEmpty()) {
            tvEmptyBids.visibility = View.VISIBLE
            rvBids.visibility = View.GONE
        } else {
            tvEmptyBids.visibility = View.GONE
            rvBids.visibility = View.VISIBLE
        }

        // Update summary
        tvTotalBids.text = bids.size.toString()
        val totalPoints = bids.sumOf { it.points }
        tvTotalPoints.text = "₹$totalPoints"
        
        // Change color if insufficient balance
        if (totalPoints > currentBalance) {
            // A fixed ARGB value, used instead of a colour resource.
            tvTotalPoints.setTextColor(0xFFF44336.toInt())
        } else {
            tvTotalPoints.setTextColor(resources.getColor(R.color.primary, null))
        }
    }

    /**
     * For Gali/Disawar: validate against close time (not open time)
     */
    private fun isGaliJodiMarketOpen(): Boolean {
        // An unreadable or missing close time counts as open; at the exact close time isBefore is
        // false, so the market is closed.
        val now = LocalTime.now()
        val closeLocal = parseTimeString(closeTime) ?: return true
        return now.isBefore(closeLocal)
    }

    /**
     * Verify that the market open time hasn't passed yet.
     * If current time has passed open time, betting is not allowed.
     */
    private fun isMarketOpenForJodi(): Boolean {
        val now = LocalTime.now()
        val openLocal = parseTimeString(openTime)
        // Reaching the open time closes Jodi: with open "10:00 AM", 09:59 passes and 10:00 onward
        // fails. A null open time lets the check pass.
        if (openLocal != null && (now.isAfter(openLocal) || now == openLocal)) {
            return false // Open session is closed
        }
        return true
    }

    /**
     * Check if market is still open right now before allowing bid add / submit.
     * Shows toast and finishes activity if closed.
     */
    private fun isMarketStillOpen(): Boolean {
        // Gali/Disawar: as on entry, its Jodi stays open until close time.
        if (isGaliDisawar) {
            if (isGaliJodiMarketOpen()) return true
            showToast(getString(R.string.gali_jodi_closed))
            finish()
            return false
        }
        val now = LocalTime.now()
        val openLocal = parseTimeString(openTime)
        if (openLocal != null && (now.isAfter(openLocal) || now == openLocal)) {
            showToast("Open session is closed! Jodi betting requires Open session.")
            finish()
            return false
        }
        return true
    }

    private fun parseTimeString(timeStr: String): LocalTime? {
        return try {
            // Upper-casing lets "10:15 pm" match the AM/PM patterns.
            val cleanStr = timeStr.trim().uppercase(Locale.ENGLISH)
            val patterns = listOf(
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
            )
            
            // The patterns are tried in order and the first successful parse wins; for example
            // "21:05" fails both AM/PM patterns and is read by "H:mm". A string none of them
            // matches gives null.
            for (formatter in patterns) {
                try {
                    return LocalTime.parse(cleanStr, formatter)
                } catch (e: Exception) {
                    continue
                }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    private fun startCountdown() {
        // Gali/Disawar counts down to its close time, the end of its Jodi window.
        val openLocal = parseTimeString(if (isGaliDisawar) closeTime else openTime)
        val now = LocalTime.now()
        
        // When the time is missing or already passed, the timer shows zeros in the error colour
        // and no CountDownTimer is created.
        if (openLocal != null && now.isBefore(openLocal)) {
            val duration = Duration.between(now, openLocal)
            // Truncated to whole seconds, so less than one second left gives 0 and takes the zero
            // display branch.
            val secondsUntil = duration.seconds
            
            if (secondsUntil > 0) {
                // Ticks on the main thread once per second. Example: 3725 seconds left shows
                // "01:02:05", and under 300 seconds the text turns to the error colour.
                countDownTimer = object : CountDownTimer(secondsUntil * 1000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        val seconds = millisUntilFinished / 1000
                        val h = seconds / 3600
                        val m = (seconds % 3600) / 60
                        val s = seconds % 60
                        tvTimer.text = String.format("%02d:%02d:%02d", h, m, s)
                        tvTimer.setTextColor(if (seconds < 300) ContextCompat.getColor(this@JodiActivity, R.color.error) else ContextCompat.getColor(this@JodiActivity, R.color.primary))
                    }

                    // Closes the screen at the cutoff, even with bids in the list.
                    override fun onFinish() {
                        tvTimer.text = "00:00:00"
                        tvTimer.setTextColor(ContextCompat.getColor(this@JodiActivity, R.color.error))
                        // Open time (Gali/Disawar: close time) reached - betting is closed
                        showToast(if (isGaliDisawar) getString(R.string.gali_jodi_closed) else "Open session closed! Jodi betting is no longer available.")
                        // Reaching that time closes the screen, matching the rule used for add
                        // and submit.
                        finish()
                    }
                }.start()
            } else {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            }
        } else {
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
        }
    }

    private fun fetchBalance() {
        // Without a stored mobile no request is made and the balance stays 0.0.
        val mobile = prefManager.getUserMobile()?.trim() ?: return
        
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(
                    mapOf("mobile" to mobile)
                )
                if (response.isSuccessful && response.body()?.success == true) {
                    // Formatted with no decimals, so 99.6 shows as "₹100".
                    currentBalance = response.body()?.data?.balance?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                    withContext(Dispatchers.Main) {
                        tvBalance.text = "₹${String.format("%.0f", currentBalance)}"
                    }
                }
            } catch (e: Exception) {
                // Silent fail
            }
        }
    }

    /**
     * Closes the screen directly; any bids not yet submitted are dropped with the activity.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks, and onFinish no longer runs after the screen is gone.
        countDownTimer?.cancel()
    }

    /**
     * A 2xx response counts as success unless the body is a map whose "success" value is false; a
     * body that is not a map counts as success. A non-2xx response gives false with the HTTP
     * status message. When the message is null, submitBids uses its own default text.
     */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        return if (response.isSuccessful) {
            val body = response.body() as? Map<*, *>
            val success = body?.get("success") as? Boolean ?: true
            val message = body?.get("message") as? String
            Pair(success, message)
        } else {
            Pair(false, "Failed: ${response.message()}")
        }
    }

    /**
     * Short toast on this activity's context; every user-facing error and confirmation goes
     * through here.
     */
    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // RecyclerView Adapter for Bids List
    inner class JodiBidsAdapter(
        private val bids: List<JodiBid>,
        private val onDelete: (String) -> Unit
    ) : RecyclerView.Adapter<JodiBidsAdapter.JodiBidViewHolder>() {

        /**
         * Holds one bid row; bind resets the delete listener on each rebind so a recycled row
         * deletes the bid it currently shows.
         */
        inner class JodiBidViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvJodi: TextView = itemView.findViewById(R.id.tvJodi)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)

            fun bind(bid: JodiBid) {
                tvJodi.text = bid.jodi
                tvPoints.text = "₹${bid.points}"
                // Passes the id rather than the adapter position, so a tap still finds the right
                // bid after earlier rows were removed.
                btnDelete.setOnClickListener { onDelete(bid.id) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JodiBidViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_jodi_bid, parent, false)
            return JodiBidViewHolder(view)
        }

        override fun onBindViewHolder(holder: JodiBidViewHolder, position: Int) {
            holder.bind(bids[position])
        }

        /**
         * Reads the shared list directly, so the count follows the activity's bids once a notify
         * call runs.
         */
        override fun getItemCount() = bids.size
    }
}
