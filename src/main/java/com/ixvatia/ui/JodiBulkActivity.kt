/*
 * Collects two-digit jodi numbers (00–99) into a list without duplicates, shown as removable
 * chips, and multiplies the count by one points value per jodi to preview a total against the
 * wallet balance. onCreate reads the game fields from the intent, then binds views, the chip
 * adapter and text watchers. Every change to selectedJodis goes through addJodi, removeJodi or
 * clearAllJodis, which notify the adapter and refresh the totals. When the open time parses and is
 * still ahead, a countdown closes the screen as it runs out. Submission rechecks the balance on
 * the server, sends one bid per jodi in order, stops at the first failure and drops only the
 * placed jodis from the list.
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

class JodiBulkActivity : BaseLocaleActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvGameName: TextView
    private lateinit var tvGameType: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvDate: TextView
    private lateinit var etJodi: EditText
    private lateinit var btnAddJodi: Button
    private lateinit var rvJodis: RecyclerView
    private lateinit var tvEmptyJodis: TextView
    private lateinit var tvJodiCount: TextView
    private lateinit var btnClearAll: TextView
    private lateinit var etPoints: EditText
    private lateinit var tvTotalPreview: TextView
    private lateinit var tvBalance: TextView
    private lateinit var tvTotalJodis: TextView
    private lateinit var tvTotalPoints: TextView
    private lateinit var btnSubmit: Button

    private lateinit var jodiAdapter: JodiChipAdapter
    private lateinit var prefManager: PreferenceManager

    /**
     * Shared by reference with JodiChipAdapter, so each mutation must be followed by the matching
     * notify call. addJodi keeps every entry a two-character, zero-padded string with no
     * duplicates.
     */
    private val selectedJodis = mutableListOf<String>()
    private var countDownTimer: CountDownTimer? = null
    /**
     * Written by fetchBalance's IO coroutine and read only to colour the total in updateDisplay.
     * Until that fetch finishes it is 0.0, so any positive total shows red; submitBids fetches its
     * own fresh balance instead.
     */
    private var currentBalance = 0.0

    private var gameId: Int = 0
    private var gameName: String = ""
    private var gameType: String = ""
    private var gtype: Int = 2  // Jodi game type
    private var openTime: String = ""
    private var closeTime: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jodi_bulk)

        // Must exist before initViews, because initViews calls fetchBalance, which reads the
        // stored mobile number.
        prefManager = PreferenceManager(this)

        gameId = intent.getIntExtra("game_id", 0)
        gameName = intent.getStringExtra("game_name") ?: "KALYAN"
        gameType = intent.getStringExtra("game_type") ?: "Jodi Bulk"
        gtype = intent.getIntExtra("gtype", 2)
        openTime = intent.getStringExtra("open_time") ?: ""
        closeTime = intent.getStringExtra("close_time") ?: ""

        initViews()
        setupRecyclerView()
        setupClickListeners()
        setupJodiInputWatcher()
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
        etJodi = findViewById(R.id.etJodi)
        btnAddJodi = findViewById(R.id.btnAddJodi)
        rvJodis = findViewById(R.id.rvJodis)
        tvEmptyJodis = findViewById(R.id.tvEmptyJodis)
        tvJodiCount = findViewById(R.id.tvJodiCount)
        btnClearAll = findViewById(R.id.btnClearAll)
        etPoints = findViewById(R.id.etPoints)
        tvTotalPreview = findViewById(R.id.tvTotalPreview)
        tvBalance = findViewById(R.id.tvBalance)
        tvTotalJodis = findViewById(R.id.tvTotalJodis)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        btnSubmit = findViewById(R.id.btnSubmit)

        // Runs after every view is bound, since its coroutine later writes tvBalance.
        fetchBalance()

        tvGameName.text = "$gameName - $gameType"
        tvGameType.text = "Enter Jodi numbers to place bulk bid"

        val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        tvDate.text = sdf.format(Date())
    }

    private fun setupRecyclerView() {
        jodiAdapter = JodiChipAdapter(selectedJodis) { jodi ->
            removeJodi(jodi)
        }
        rvJodis.layoutManager = GridLayoutManager(this, 5)
        rvJodis.adapter = jodiAdapter
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        btnAddJodi.setOnClickListener {
            val jodi = etJodi.text.toString().trim()
            if (jodi.isNotEmpty()) {
                // A single digit is zero-padded, so "7" becomes "07"; three or more characters
                // give null and are dropped without a message.
                val finalJodi: String? = when (jodi.length) {
                    1 -> "0$jodi"
                    2 -> jodi
                    else -> null
                }
                if (finalJodi != null) {
                    addJodi(finalJodi)
                }
            } else {
                showToast("Please enter a Jodi number")
            }
        }

        btnClearAll.setOnClickListener { clearAllJodis() }

        btnSubmit.setOnClickListener { submitBids() }
    }

    private fun setupJodiInputWatcher() {
        etJodi.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Typing a second character adds the jodi without the button. addJodi then clears the
            // field, which fires this watcher again with empty text, and that call does nothing. A
            // pair such as "ab" is rejected and cleared by addJodi.
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                if (text.length == 2) {
                    addJodi(text)
                }
            }
        })
    }

    private fun setupPointsWatcher() {
        etPoints.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateDisplay()
            }
        })
    }

    private fun addJodi(jodi: String) {
        // A sign can pass the length check, so "-1" reaches here and is refused by the range test.
        val num = jodi.toIntOrNull()
        if (num == null || num < 0 || num > 99) {
            showToast("Invalid Jodi. Enter 00-99")
            etJodi.text.clear()
            return
        }

        // Locale.ENGLISH keeps ASCII digits whatever the device locale, so the duplicate check and
        // the bid request always compare and send the same form.
        val formatted = "%02d".format(Locale.ENGLISH, num)
        if (selectedJodis.contains(formatted)) {
            showToast("Jodi $formatted already added")
            etJodi.text.clear()
            return
        }

        selectedJodis.add(formatted)
        jodiAdapter.notifyItemInserted(selectedJodis.size - 1)
        etJodi.text.clear()
        updateDisplay()
        showToast("Jodi $formatted added")
    }

    private fun removeJodi(jodi: String) {
        // Since addJodi refuses duplicates, the first match is the only one.
        val index = selectedJodis.indexOf(jodi)
        if (index != -1) {
            selectedJodis.removeAt(index)
            jodiAdapter.notifyItemRemoved(index)
            updateDisplay()
        }
    }

    private fun clearAllJodis() {
        selectedJodis.clear()
        jodiAdapter.notifyDataSetChanged()
        updateDisplay()
    }

    /**
     * Refreshes every figure that depends on the list or the points field. Empty or non-numeric
     * points count as 0. For example, 3 jodis at 10 points give ₹30, shown red when that exceeds
     * currentBalance and in the primary colour otherwise.
     */
    private fun updateDisplay() {
        val count = selectedJodis.size

        if (count == 0) {
            tvEmptyJodis.visibility = View.VISIBLE
            rvJodis.visibility = View.GONE
        } else {
            tvEmptyJodis.visibility = View.GONE
            rvJodis.visibility = View.VISIBLE
        }

        tvJodiCount.text = "$count Jodis"
        tvTotalJodis.text = count.toString()

        updateTotalPreview()

        val points = etPoints.text.toString().toIntOrNull() ?: 0
        val total = count * points
        tvTotalPoints.text = "₹$total"

        if (total.toDouble() > currentBalance) {
            tvTotalPoints.setTextColor(0xFFF44336.toInt())
        } else {
            tvTotalPoints.setTextColor(resources.getColor(R.color.primary, null))
        }
    }

    /**
     * Repeats updateDisplay's product for the preview line, e.g. "4 Jodis x ₹25 = ₹100".
     */
    private fun updateTotalPreview() {
        val points = etPoints.text.toString().toIntOrNull() ?: 0
        val count = selectedJodis.size
        val total = count * points
        tvTotalPreview.text = "$count Jodis x ₹$points = ₹$total"
    }

    private fun fetchBalance() {
        // With no stored mobile, no request is made and the balance stays 0.0.
        val mobile = prefManager.getUserMobile()?.trim() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobile))
                if (response.isSuccessful && response.body()?.success == true) {
                    // Thousands separators are stripped before parsing, so "1,250.75" becomes
                    // 1250.75; a missing or unparseable value becomes 0.0.
                    val cleanedBalance = response.body()?.data?.balance?.replace(",", "") ?: "0"
                    currentBalance = cleanedBalance.toDoubleOrNull() ?: 0.0
                    withContext(Dispatchers.Main) {
                        // "%.0f" rounds to whole rupees, so 1250.75 shows as "₹1251".
                        tvBalance.text = "₹" + String.format("%.0f", currentBalance)
                    }
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * Tries the patterns in order and returns the first that parses, or null if none does.
     * Uppercasing lets "10:30 am" match the AM/PM marker. A 24-hour value such as "21:15" fails
     * both AM/PM patterns and is read by "H:mm".
     */
    private fun parseTimeString(timeStr: String): LocalTime? {
        try {
            val cleanTime = timeStr.trim().uppercase(Locale.ENGLISH)
            val formatters = listOf(
                DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("H:mm", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
            )
            for (formatter in formatters) {
                try {
                    return LocalTime.parse(cleanTime, formatter)
                } catch (e: Exception) {
                    // Try next format
                }
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Counts down only to today's open time, comparing clock times with no date. If the open time
     * is absent, unparseable or already past, it shows 00:00:00 in the error colour, starts no
     * timer and leaves the screen usable. For example, 14:00:30 against a 15:00 opening gives 3570
     * s, or 3,570,000 ms.
     */
    private fun startCountdown() {
        // Cancelling first keeps a repeated call from leaving two timers running.
        countDownTimer?.cancel()
        var millisInFuture = 0L

        val now = LocalTime.now()
        val openTimeLocal = parseTimeString(openTime)

        if (openTimeLocal != null) {
            if (now.isBefore(openTimeLocal)) {
                val duration = Duration.between(now, openTimeLocal)
                if (duration.seconds > 0) {
                    millisInFuture = duration.seconds * 1000
                }
            }
        }

        if (millisInFuture <= 0) {
            millisInFuture = 0
            tvTimer.text = "00:00:00"
            tvTimer.setTextColor(ContextCompat.getColor(this, R.color.error))
            return
        }

        countDownTimer = object : CountDownTimer(millisInFuture, 1000) {
            // Ticks about once a second. 3,725,000 ms left gives 3725 s, shown as "01:02:05".
            // Below 300 s the text turns to the error colour.
            override fun onTick(millisUntilFinished: Long) {
                val totalSeconds = millisUntilFinished / 1000
                val hours = totalSeconds / 3600
                val minutes = (totalSeconds % 3600) / 60
                val secs = totalSeconds % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, secs)

                val color = if (totalSeconds < 300) R.color.error else R.color.primary
                tvTimer.setTextColor(ContextCompat.getColor(this@JodiBulkActivity, color))
            }

            // Closes the screen once the open time is reached, so no bids are entered after it.
            override fun onFinish() {
                tvTimer.text = "00:00:00"
                tvTimer.setTextColor(ContextCompat.getColor(this@JodiBulkActivity, R.color.error))
                showToast("Jodi betting is now closed!")
                finish()
            }
        }.start()
    }

    /**
     * Checks run in order: a non-empty list, then a positive whole number of points, then a stored
     * mobile number. Any failure shows a toast and sends nothing.
     */
    private fun submitBids() {
        if (selectedJodis.isEmpty()) {
            showToast("Please add at least one Jodi")
            return
        }

        val pointsStr = etPoints.text.toString().trim()
        val points = pointsStr.toIntOrNull()

        if (pointsStr.isEmpty() || points == null || points <= 0) {
            showToast(getString(R.string.bet_please_enter_valid_points))
            return
        }

        val mobileNumber = prefManager.getUserMobile()?.trim().orEmpty()
        if (mobileNumber.isEmpty()) {
            showToast(getString(R.string.bet_missing_mobile))
            return
        }

        // The batch is fixed here, on the main thread, so edits made while it is sent change
        // neither what is sent nor the total checked against the balance.
        val jodis = selectedJodis.toList()
        val totalAmount = points * jodis.size

        // Disabling the button blocks a second submission while one is in flight; each exit path
        // below enables it again.
        btnSubmit.isEnabled = false
        btnSubmit.text = getString(R.string.bet_submitting)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // First fetch balance to verify
                val walletResponse = RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to mobileNumber))
                // A failed or unsuccessful balance response leaves this at 0.0, so any positive
                // total is then refused as insufficient.
                var currentBal = 0.0
                if (walletResponse.isSuccessful && walletResponse.body()?.success == true) {
                    val cleanedBalance = walletResponse.body()?.data?.balance?.replace(",", "") ?: "0"
                    currentBal = cleanedBalance.toDoubleOrNull() ?: 0.0
                }

                // Checked against the server balance just fetched, not currentBalance. For
                // example, 5 jodis at 20 points need 100.
                if (currentBal < totalAmount) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.bet_submit_bids)
                        showToast("Insufficient balance. Available: ₹${String.format("%.2f", currentBal)}")
                    }
                    return@launch
                }

                var successCount = 0
                var errorMessage: String? = null

                // Each bid is awaited before the next is sent. On the first failure the loop
                // breaks, so later jodis are never sent. The jodi travels as "open_digit" with
                // session "open".
                for (jodi in jodis) {
                    val bidResponse = RetrofitClient.apiService.placeBid(
                        mapOf(
                            "mobile" to mobileNumber,
                            "game_name" to gameName,
                            "game_type" to gtype.toString(),
                            "amount" to points,
                            "session" to "open",
                            "open_digit" to jodi
                        )
                    )

                    val (ok, msg) = parseResult(bidResponse)

                    if (ok) {
                        successCount++
                    } else {
                        errorMessage = msg ?: "Failed to place bid"
                        break
                    }
                }

                withContext(Dispatchers.Main) {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.bet_submit_bids)

                    // With no error, everything was placed and the screen closes. After a partial
                    // success the placed jodis leave the list.
                    if (errorMessage == null) {
                        showToast("$successCount bids placed successfully!")
                        finish()
                    } else if (successCount > 0) {
                        // Bids go in list order and stop at the first failure, so the first
                        // successCount entries are exactly the placed ones. With 5 jodis and a
                        // failure on the third, the first two are removed and the failed and
                        // unsent ones stay. Removal is by value, so this holds even if the list
                        // changed during the send.
                        jodis.take(successCount).forEach(::removeJodi)
                        showToast("$successCount bids placed. Error: $errorMessage")
                    } else {
                        showToast(errorMessage)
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
     * A non-2xx response fails with its status, e.g. "Failed: 500". For a 2xx response the body is
     * read as a map, and a missing or non-Boolean "success", or a body that is not a map, counts
     * as success. "message" is passed on only when it is a string.
     */
    private fun parseResult(response: Response<Any>): Pair<Boolean, String?> {
        if (!response.isSuccessful) {
            return Pair(false, "Failed: ${response.code()}")
        }

        val body = response.body() as? Map<*, *>
        val ok = (body?.get("success") as? Boolean) ?: true
        val msg = body?.get("message") as? String
        return Pair(ok, msg)
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops onFinish from toasting and calling finish after the activity is
        // gone.
        countDownTimer?.cancel()
    }

    // ──────────── Adapter ────────────

    class JodiChipAdapter(
        private val jodis: List<String>,
        private val onRemove: (String) -> Unit
    ) : RecyclerView.Adapter<JodiChipAdapter.ChipViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_jodi_chip, parent, false)
            return ChipViewHolder(view)
        }

        override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
            // Reads the activity's list directly, so positions match only while each change is
            // notified.
            holder.bind(jodis[position])
        }

        /**
         * Reflects the shared list's current size, which the activity changes before each notify
         * call.
         */
        override fun getItemCount(): Int = jodis.size

        inner class ChipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvJodiNumber: TextView = itemView.findViewById(R.id.tvJodiNumber)
            private val btnRemove: ImageView = itemView.findViewById(R.id.btnRemove)

            fun bind(jodi: String) {
                tvJodiNumber.text = jodi
                // The listener captures the jodi value rather than its position, so after earlier
                // removals shift positions, each chip still removes its own number through
                // removeJodi.
                btnRemove.setOnClickListener { onRemove(jodi) }
            }
        }
    }
}
