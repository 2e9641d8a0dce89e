/*
 * Screen for building and sending a batch of Full Sangam bids against a market whose open time
 * arrives in the launching intent. Each bid is an open panna, a close panna and a point amount.
 * onCreate reads the intent and binds the views, then closes the screen at once if the open time
 * has passed or cannot be parsed; otherwise it starts a countdown to that time and loads the
 * wallet balance in the background. Bids collect in bidsList, which the inner adapter reads
 * directly, and every add, delete or submit result goes through updateDisplay to refresh the
 * totals. Submitting asks for confirmation, checks the total against the last loaded balance, then
 * posts each bid as its own request and removes the ones that were placed.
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

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.ixvatia.R
import com.ixvatia.network.RetrofitClient
import com.ixvatia.utils.PreferenceManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Response

class FullSangamActivity : BaseLocaleActivity() {
    
    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvMarketName: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var etOpenPanna: EditText
    private lateinit var etClosePanna: EditText
    private lateinit var etPoints: EditText
    private lateinit var btnAdd: Button
    private lateinit var rvBids: RecyclerView
    private lateinit var tvEmptyBids: TextView
    private lateinit var tvTotalBids: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var tvBalance: TextView
    private lateinit var btnSubmit: Button
    
    private lateinit var bidsAdapter: FullSangamBidsAdapter
    
    private var gameId: Int = 0
    private var gameName: String = ""
    private var marketName: String = ""
    private var openTime: String = ""
    private var closeTime: String = ""
    /**
     * Whole rupees from the last successful wallet fetch. It stays 0 until fetchBalance succeeds,
     * so until then any bid total counts as over balance in updateDisplay and submitBids.
     */
    private var currentBalance: Int = 0
    /**
     * The adapter holds this same list, so every change made here must be followed by
     * notifyDataSetChanged to keep the rows in step.
     */
    private val bidsList = ArrayList<FullSangamBid>()
    /**
     * Kept so startCountdown can cancel an earlier timer and onDestroy can stop it before its
     * onFinish calls finish().
     */
    private var countDownTimer: CountDownTimer? = null
    
    /**
     * As a data class, two bids with the same pannas and points are equal, so submitBids matches
     * placed bids by reference, not by equality.
     */
    data class FullSangamBid(
        val openPanna: String,
        val closePanna: String,
        val points: Int
    )
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_sangam)
        
        /**
         * Missing extras fall back to defaults. A missing or empty open_time makes
         * isOpenSessionAvailable return false, which closes the screen in checkMarketAvailability.
         */
        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_type") ?: "Full Sangam"
        marketName = intent.getStringExtra("game_name") ?: "Market"
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""
        
        initViews()
        setupToolbar()
        setupRecyclerView()
        setupClickListeners()
        /**
         * finish() inside this check does not end onCreate, so the countdown and balance fetch
         * below still start; startCountdown then shows 00:00:00 because the deadline has passed or
         * failed to parse.
         */
        checkMarketAvailability()
        startCountdown()
        fetchBalance()
    }
    
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvGameName = findViewById(R.id.tvGameName)
        tvMarketName = findViewById(R.id.tvMarketName)
        tvTimer = findViewById(R.id.tvTimer)
        tvDate = findViewById(R.id.tvDate)
        etOpenPanna = findViewById(R.id.etOpenPanna)
        etClosePanna = findViewById(R.id.etClosePanna)
        etPoints = findViewById(R.id.etPoints)
        btnAdd = findViewById(R.id.btnAdd)
        rvBids = findViewById(R.id.rvBids)
        tvEmptyBids = findViewById(R.id.tvEmptyBids)
        tvTotalBids = findViewById(R.id.tvTotalBids)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        tvBalance = findViewById(R.id.tvBalance)
        btnSubmit = findViewById(R.id.btnSubmit)
        
        tvGameName.text = gameName
        tvMarketName.text = marketName
        
        // Shows today's device date; the month abbreviation follows the device locale.
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = dateFormat.format(Date())
    }
    
    private fun setupToolbar() {
        btnBack.setOnClickListener { finish() }
    }
    
    private fun setupRecyclerView() {
        // A delete removes the row at the position bound to it. notifyDataSetChanged then rebinds
        // every row, so the positions captured by the other rows match the list again.
        bidsAdapter = FullSangamBidsAdapter(bidsList) { position ->
            bidsList.removeAt(position)
            bidsAdapter.notifyDataSetChanged()
            updateDisplay()
        }
        rvBids.layoutManager = NonScrollingLinearLayoutManager(this)
        rvBids.adapter = bidsAdapter
    }
    
    private fun setupClickListeners() {
        btnAdd.setOnClickListener { addBid() }
        btnSubmit.setOnClickListener { onSubmitClicked() }
    }
    
    private fun addBid() {
        val openPanna = etOpenPanna.text.toString().trim()
        val closePanna = etClosePanna.text.toString().trim()
        val pointsStr = etPoints.text.toString().trim()
        
        // Checks run in order and stop at the first failure, so only one message shows. Each panna
        // must be exactly three characters after trimming, e.g. "123".
        when {
            openPanna.isEmpty() -> {
                Toast.makeText(this, "Please enter open panna", Toast.LENGTH_SHORT).show()
                return
            }
            openPanna.length != 3 -> {
                Toast.makeText(this, "Open panna must be 3 digits", Toast.LENGTH_SHORT).show()
                return
            }
            closePanna.isEmpty() -> {
                Toast.makeText(this, "Please enter close panna", Toast.LENGTH_SHORT).show()
                return
            }
            closePanna.length != 3 -> {
                Toast.makeText(this, "Close panna must be 3 digits", Toast.LENGTH_SHORT).show()
                return
            }
            pointsStr.isEmpty() -> {
                Toast.makeText(this, "Please enter points", Toast.LENGTH_SHORT).show()
                return
            }
        }
        
        // toIntOrNull returns null for decimals and for values beyond Int range, so both "12.5"
        // and "9999999999" are reported here as invalid points.
        val points = pointsStr.toIntOrNull()
        if (points == null || points < 1) {
            Toast.makeText(this, "Please enter valid points", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Check if open session is still available
        if (!isOpenSessionAvailable()) {
            Toast.makeText(this, "Open session is closed. Cannot place Full Sangam bid.", Toast.LENGTH_SHORT).show()
            return
        }
        
        // The checked bid is appended, then the adapter and totals are refreshed before the inputs
        // are cleared for the next entry.
        bidsList.add(FullSangamBid(openPanna, closePanna, points))
        bidsAdapter.notifyDataSetChanged()
        updateDisplay()
        
        etOpenPanna.text.clear()
        etClosePanna.text.clear()
        etPoints.text.clear()
        
        Toast.makeText(this, "Bid added!", Toast.LENGTH_SHORT).show()
    }
    
    private fun checkMarketAvailability() {
        if (!isOpenSessionAvailable()) {
            Toast.makeText(this, "Full Sangam requires Open session. Market is closed for Full Sangam.", 
                Toast.LENGTH_LONG).show()
            finish()
        }
    }
    
    /**
     * Parses openTime as a 12-hour time in English after uppercasing it, so "09:30 pm" reads as
     * 09:30 PM, and compares it with the device's time of day only. Any parse failure, including
     * an empty string, returns false, which blocks adding bids and closes the screen.
     */
    private fun isOpenSessionAvailable(): Boolean {
        return try {
            val timeFormat = java.time.format.DateTimeFormatter.ofPattern("hh:mm a", java.util.Locale.ENGLISH)
            val now = java.time.LocalTime.now()
            val openDeadline = java.time.LocalTime.parse(openTime.uppercase(), timeFormat)
            now.isBefore(openDeadline)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
    
    private fun startCountdown() {
        countDownTimer?.cancel()
        
        try {
            val timeFormat = java.time.format.DateTimeFormatter.ofPattern("hh:mm a", java.util.Locale.ENGLISH)
            val now = java.time.LocalTime.now()
            val openDeadline = java.time.LocalTime.parse(openTime.uppercase(), timeFormat)
            
            // LocalTime carries no date, so a deadline earlier in the day than now gives a
            // negative duration instead of wrapping to the next day.
            val duration = java.time.Duration.between(now, openDeadline)
            
            if (duration.isNegative) {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
                return
            }
            
            val totalMillis = duration.toMillis()
            
            countDownTimer = object : CountDownTimer(totalMillis, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Example: 3,725,000 ms left gives 1 hour; the 125,000 ms remainder gives 2
                    // minutes and the last 5,000 ms gives 5 seconds, shown as 01:02:05.
                    val hours = millisUntilFinished / (1000 * 60 * 60)
                    val minutes = (millisUntilFinished % (1000 * 60 * 60)) / (1000 * 60)
                    val seconds = (millisUntilFinished % (1000 * 60)) / 1000
                    
                    tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                    
                    // Below 300,000 ms, the last five minutes, the timer switches to the error
                    // colour.
                    val isLastFiveMin = millisUntilFinished < 5 * 60 * 1000
                    val timerColor = if (isLastFiveMin) R.color.error else R.color.primary
                    tvTimer.setTextColor(ContextCompat.getColor(this@FullSangamActivity, timerColor))
                }
                
                // Reaching the deadline closes the screen, and any bids not yet sent are discarded
                // with it.
                override fun onFinish() {
                    tvTimer.text = "00:00:00"
                    tvTimer.setTextColor(ContextCompat.getColor(this@FullSangamActivity, R.color.error))
                    Toast.makeText(this@FullSangamActivity, "Open session closed! Full Sangam is no longer available.", 
                        Toast.LENGTH_LONG).show()
                    finish()
                }
            }.start()
        } catch (e: Exception) {
            // On a parse failure no timer is started and only the display is reset.
            e.printStackTrace()
            tvTimer.text = "00:00:00"
        }
    }
    
    private fun fetchBalance() {
        // Without a stored mobile number the fetch is skipped and currentBalance keeps its
        // previous value.
        val mobile = PreferenceManager(this).getUserMobile()?.trim() ?: return
        
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val apiService = RetrofitClient.apiService
                val body = mapOf("mobile" to mobile)
                val resp = apiService.getWalletBalance(body)
                if (resp.isSuccessful) {
                    val walletResponse = resp.body()
                    if (walletResponse?.success == true) {
                        // Commas are stripped and the fraction is dropped: "1,250.75" becomes
                        // 1250.75 and then 1250. An unparsable value becomes 0.
                        val balanceStr = walletResponse.data?.balance?.replace(",", "")
                        currentBalance = (balanceStr?.toDoubleOrNull() ?: 0.0).toInt()
                        withContext(Dispatchers.Main) {
                            tvBalance.text = "₹$currentBalance"
                        }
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

    /**
     * With an empty list but text in any field, the fields are first tried as a bid, so a single
     * tap can both add and submit.
     */
    private fun onSubmitClicked() {
        if (bidsList.isEmpty()) {
            val openPanna = etOpenPanna.text.toString().trim()
            val closePanna = etClosePanna.text.toString().trim()
            val pointsStr = etPoints.text.toString().trim()
            
            if (openPanna.isEmpty() && closePanna.isEmpty() && pointsStr.isEmpty()) {
                Toast.makeText(this, "Please add at least one bid", Toast.LENGTH_SHORT).show()
                return
            }
            
            addBid()
            // The list is checked again 250 ms later on the main thread. Confirmation opens only
            // if addBid accepted the input; otherwise this message follows addBid's own one.
            btnSubmit.postDelayed({
                if (bidsList.isNotEmpty()) {
                    showSubmitConfirmation()
                } else {
                    Toast.makeText(this, "Please add at least one valid bid", Toast.LENGTH_SHORT).show()
                }
            }, 250)
            return
        }
        
        showSubmitConfirmation()
    }
    
    private fun showSubmitConfirmation() {
        // Totals are taken when the dialog opens. Edit only dismisses it, and on Confirm
        // submitBids recomputes the total from the list.
        val totalBids = bidsList.size
        val totalPoints = bidsList.sumOf { it.points }
        
        AlertDialog.Builder(this)
            .setTitle("Confirm Bid Submission")
            .setMessage("You are about to submit $totalBids bid(s) for ₹$totalPoints. Continue?")
            .setNegativeButton("Edit", null)
            .setPositiveButton("Confirm") { _, _ ->
                submitBids()
            }
            .show()
    }
    
    private fun submitBids() {
        if (bidsList.isEmpty()) {
            Toast.makeText(this, "Please add at least one bid", Toast.LENGTH_SHORT).show()
            return
        }
        
        val totalPoints = bidsList.sumOf { it.points }
        // Compared with the balance last loaded; while that is still 0, every batch is refused
        // here.
        if (totalPoints > currentBalance) {
            Toast.makeText(this, "Insufficient balance! Need ₹$totalPoints but have ₹$currentBalance", 
                Toast.LENGTH_LONG).show()
            return
        }
        
        val mobile = PreferenceManager(this).getUserMobile()?.trim()
        if (mobile.isNullOrEmpty()) {
            Toast.makeText(this, "Missing user mobile, please re-login", Toast.LENGTH_SHORT).show()
            return
        }
        
        // The button stays disabled until every request in the batch has returned, so a second tap
        // cannot send the batch twice.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)
        // The batch is fixed here, on the main thread, so edits made while it is sent change
        // neither what is sent nor the total checked above.
        val batch = bidsList.toList()
        
        // Requests go out one at a time, in list order, on the IO dispatcher. A rejected bid or an
        // exception is counted as a failure and the loop moves on to the next bid.
        CoroutineScope(Dispatchers.IO).launch {
            var successCount = 0
            var failCount = 0
            val placed = mutableListOf<FullSangamBid>()
            
            // Submit each bid separately
            for (bid in batch) {
                try {
                    // session is always sent as open and game_type as the fixed string shown;
                    // amount is the bid's integer points.
                    val json = mapOf(
                        "mobile" to mobile,
                        "game_name" to marketName,
                        "game_type" to "7",
                        "amount" to bid.points,
                        "session" to "open",
                        "open_panna" to bid.openPanna,
                        "close_panna" to bid.closePanna
                    )
                    
                    val rawResp = RetrofitClient.apiService.placeBid(json)
                    val parsed = parseResult(rawResp)
                    
                    if (parsed.first) {
                        successCount++
                        placed.add(bid)
                    } else {
                        failCount++
                    }
                } catch (e: Exception) {
                    failCount++
                    e.printStackTrace()
                }
            }
            
            withContext(Dispatchers.Main) {
                btnSubmit.isEnabled = true
                btnSubmit.text = getString(R.string.bet_submit_bids)
                
                if (failCount == 0) {
                    Toast.makeText(this@FullSangamActivity, "All $successCount bids placed successfully!", Toast.LENGTH_LONG).show()
                    // The list is cleared only when every bid succeeded. After a partial failure
                    // only the bids already placed leave it.
                    bidsList.clear()
                    bidsAdapter.notifyDataSetChanged()
                    updateDisplay()
                    fetchBalance()
                } else if (successCount > 0) {
                    Toast.makeText(this@FullSangamActivity, "$successCount bids placed, $failCount failed", Toast.LENGTH_LONG).show()
                    // Matching with === removes exactly the objects that were sent and placed. An
                    // equal bid that was not placed, or one added while the batch was sending, is
                    // a different object and stays.
                    bidsList.removeAll { bid -> placed.any { it === bid } }
                    bidsAdapter.notifyDataSetChanged()
                    updateDisplay()
                    fetchBalance()
                } else {
                    Toast.makeText(this@FullSangamActivity, "Failed to place bids. Please try again.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    
    /**
     * An HTTP error counts as a failure and carries the status code. For a 2xx reply, success is
     * read from a Boolean "success" key; when the body is not a map or lacks that key, the bid
     * counts as placed.
     */
    private fun parseResult(resp: Response<Any>): Pair<Boolean, String?> {
        if (!resp.isSuccessful) return Pair(false, "Failed: ${resp.code()}")
        val map = resp.body() as? Map<*, *>
        val success = (map?.get("success") as? Boolean) ?: true
        val message = map?.get("message") as? String
        return Pair(success, message)
    }
    
    /**
     * Called after every list change. Total points turn red when they exceed currentBalance, e.g.
     * 500 points against a balance of 400, and the empty message and the list swap visibility.
     */
    private fun updateDisplay() {
        tvTotalBids.text = bidsList.size.toString()
        val totalPoints = bidsList.sumOf { it.points }
        tvTotalPoints.text = "₹$totalPoints"
        
        val balanceColor = if (totalPoints > currentBalance) {
            resources.getColor(android.R.color.holo_red_dark, null)
        } else {
            resources.getColor(R.color.primary, null)
        }
        tvTotalPoints.setTextColor(balanceColor)
        
        tvEmptyBids.visibility = if (bidsList.isEmpty()) View.VISIBLE else View.GONE
        rvBids.visibility = if (bidsList.isEmpty()) View.GONE else View.VISIBLE
    }
    
    /**
     * Inner class built with the activity's list and delete callback. It keeps a reference to
     * bidsList itself, so the activity's changes show after each notify.
     */
    inner class FullSangamBidsAdapter(
        private val bids: List<FullSangamBid>,
        private val onDeleteClick: (Int) -> Unit
    ) : RecyclerView.Adapter<FullSangamBidsAdapter.ViewHolder>() {
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_full_sangam_bid, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val bid = bids[position]
            holder.tvOpenPanna.text = bid.openPanna
            holder.tvClosePanna.text = bid.closePanna
            holder.tvPoints.text = bid.points.toString()
            // The listener captures the position at bind time. It stays accurate because every
            // change to the list is followed by notifyDataSetChanged, which rebinds all rows.
            holder.ivDelete.setOnClickListener { onDeleteClick(position) }
        }
        
        override fun getItemCount() = bids.size
        
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvOpenPanna: TextView = view.findViewById(R.id.tvOpenPanna)
            val tvClosePanna: TextView = view.findViewById(R.id.tvClosePanna)
            val tvPoints: TextView = view.findViewById(R.id.tvPoints)
            val ivDelete: ImageView = view.findViewById(R.id.ivDelete)
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops a later onFinish from showing a toast and calling finish on a
        // destroyed activity.
        countDownTimer?.cancel()
    }
}
