/*
 * Places pana and sangam bids through each of their screens, opened from a market's bet-type
 * screen, and checks toasts, the screen's counts and the backend's bid history and balance. setUp
 * sets the test clock and builds four markets from it. It then resets the backend with only three
 * of them listed, so the fourth looks open to the screens but is refused by the server. Shared
 * bodies run the same cases for Single and Double Pana Bulk; the other screens have their own
 * tests for success, session rules, a short balance, the server's refusal and a refusal mid-batch.
 */
package com.ixvatia.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.ixvatia.Clock
import com.ixvatia.Clock.markets
import com.ixvatia.R
import com.ixvatia.TestBackend
import com.ixvatia.network.BidItem
import com.ixvatia.network.RetrofitClient
import com.ixvatia.submitRemovingSecondAndRunningDry
import com.ixvatia.utils.PreferenceManager
import com.ixvatia.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 20-25: Single and Double Pana Bulk, SP/DP/TP, SP/DP Motor, Half and Full Sangam. Each screen
 * is opened from the bet-type screen of a market, with the extras Home gives for it.
 */
@RunWith(RobolectricTestRunner::class)
class BettingPanaTest {

    /** A market as Home hands it on; close_session_only is what Home sets between open and close. */
    private class Market(val name: String, val open: String, val close: String, val closeSessionOnly: Boolean = false,
        val starline: Boolean = false)

    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * lateinit because the markets' times can be made only after setUp has set the clock.
     */
    private lateinit var beforeOpen: Market
    private lateinit var betweenOpenAndClose: Market
    private lateinit var afterClose: Market
    /** Before its open time, but no longer on the server's list: its bids are refused there. */
    private lateinit var unlisted: Market

    @Before
    fun setUp() {
        Clock.middayClock()
        // Open in 60 minutes and close in 120: both sessions take bids.
        beforeOpen = Market("Sunrise", Clock.inMinutes(60), Clock.inMinutes(120))
        // Open passed, close ahead; closeSessionOnly is set as Home sets it in that window.
        betweenOpenAndClose = Market("Noon Star", Clock.inMinutes(-60), Clock.inMinutes(60), closeSessionOnly = true)
        // Both times are past, so no session takes bids.
        afterClose = Market("Night Crown", Clock.inMinutes(-120), Clock.inMinutes(-60))
        // Same times as beforeOpen but left off the backend's list, so only the server refuses it.
        unlisted = Market("Old Mill", Clock.inMinutes(60), Clock.inMinutes(120))
        // The backend is given exactly the three listed markets by name and times.
        TestBackend.reset(TestBackend.dataWith {
            markets(*listOf(beforeOpen, betweenOpenAndClose, afterClose)
                .map { Triple(it.name, it.open, it.close) }.toTypedArray())
        })
        // A stored user whose mobile the history and balance are read for; the backend's balance
        // is 1000.00.
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
    }

    @After
    fun tearDown() = Clock.restoreClock()

    /** The bet-type screen of [market] as Home opens it, and the screen its [card] opens. */
    private fun <T : Activity> open(market: Market, card: Int, type: Class<T>): T {
        // Every market uses game id 100 here, so the markets differ only in name and times.
        val gamePlay = Robolectric.buildActivity(GamePlayActivity::class.java,
            Intent(app, GamePlayActivity::class.java)
                .putExtra("game_id", 100).putExtra("game_name", market.name)
                .putExtra("open_time", market.open).putExtra("close_time", market.close)
                .putExtra("close_session_only", market.closeSessionOnly)
                .putExtra("is_starline", market.starline)
        ).setup().get()
        gamePlay.findViewById<View>(card).performClick()
        // Read without waiting, so the card must start its screen during the click; a null fails
        // the test.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps submit and lets its requests run until the button is given back or the screen closes. */
    private fun Activity.submit() {
        val button = findViewById<View>(R.id.btnSubmit)
        button.performClick()
        // The wait ends when the screen gives the button back after its requests, or when it
        // closes after success; the callers' toasts tell which one happened.
        waitUntil { button.isEnabled || isFinishing }
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Reversed so the list runs in the order the bids were placed, which the ordered comparisons
     * below rely on.
     */
    private fun bids(): List<BidItem> = runBlocking {
        RetrofitClient.apiService.getBidHistory(mapOf("mobile" to "9876543210"))
    }.body()!!.data!!.bids!!.reversed()

    private fun balance() = runBlocking {
        RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to "9876543210"))
    }.body()!!.data!!.balance

    // ---- 20. Single Pana Bulk and 21. Double Pana Bulk: one screen shape, one test body each ----

    /** A digit's panas, every one placed on the open session of a market before its open time. */
    private fun bulkPlacesEveryPanaOfADigit(card: Int, type: Class<out Activity>, panas: List<String>, gameType: String) {
        val bulk = open(beforeOpen, card, type)
        // Selecting digit 1 selects all of its panas at once.
        bulk.tap(R.id.btnDigit1)
        bulk.type(R.id.etPoints, "10")
        // The preview is count × points; for n panas at 10 each it reads ₹10n.
        assertEquals("${panas.size} Panas x ₹10 = ₹${10 * panas.size}", bulk.text(R.id.tvTotalPreview))
        bulk.submit()

        assertTrue(bulk.isFinishing)
        assertEquals("${panas.size} bids placed successfully!", toast())
        val bids = bids()
        assertEquals(panas, bids.map { it.openPanna })
        // Open bids carry the pana in openPanna and leave closePanna null.
        assertTrue(bids.all { it.gameType == gameType && it.session == "open" && it.closePanna == null })
        // Formatted to two decimals to match the backend's balance string: 1000 − 10 × count.
        assertEquals("%.2f".format(1000.0 - 10 * panas.size), balance())
    }

    /** Between open and close, Open is refused and a digit's panas go on the close session. */
    private fun bulkAfterOpenTimeBidsOnTheCloseSession(card: Int, type: Class<out Activity>, digit: Int, panas: List<String>) {
        val bulk = open(betweenOpenAndClose, card, type)
        // Open is refused with the plain open-closed message, which names the open time.
        bulk.tap(R.id.btnOpenSession)
        assertEquals(app.getString(R.string.session_open_closed_fmt, betweenOpenAndClose.open), toast())
        // digit indexes the first four digit buttons, so callers may pass only 0 to 3.
        bulk.tap(listOf(R.id.btnDigit0, R.id.btnDigit1, R.id.btnDigit2, R.id.btnDigit3)[digit])
        bulk.type(R.id.etPoints, "5")
        bulk.submit()

        assertEquals("${panas.size} bids placed successfully!", toast())
        val bids = bids()
        // Close-session bids carry the pana in closePanna and leave openPanna null.
        assertEquals(panas, bids.map { it.closePanna })
        assertTrue(bids.all { it.session == "close" && it.openPanna == null })
        // 1000 − 5 × count.
        assertEquals("%.2f".format(1000.0 - 5 * panas.size), balance())
    }

    /** A closed market, points over the balance and the server's refusal each stop the bids. */
    private fun bulkRefusesAClosedMarketAShortBalanceAndTheServersNo(card: Int, type: Class<out Activity>, shortPoints: String) {
        val closed = open(afterClose, card, type)
        closed.tap(R.id.btnDigit1)
        closed.type(R.id.etPoints, "10")
        closed.submit()
        // Refused on submit with the exclaiming form of the open-closed message.
        assertEquals(app.getString(R.string.session_open_closed_exclaim_fmt, afterClose.open), toast())

        val short = open(beforeOpen, card, type)
        short.tap(R.id.btnDigit1)
        // shortPoints is picked per screen so that the digit's panas at that many points cost more
        // than the 1000 balance.
        short.type(R.id.etPoints, shortPoints)
        short.submit()
        // The balance check runs before any request, naming the balance to two decimals.
        assertEquals("Insufficient balance. Available: ₹1000.00", toast())

        val refused = open(unlisted, card, type)
        refused.tap(R.id.btnDigit1)
        refused.type(R.id.etPoints, "10")
        refused.submit()
        // The unlisted market passes the screen's own checks and is refused by the server.
        assertEquals("Unknown market", toast())
        // Nothing was placed in any of the three cases.
        assertTrue(bids().isEmpty())
        assertEquals("1000.00", balance())
    }

    /** Only the panas not yet placed stay listed after a refusal mid-batch, so a retry places none twice. */
    private fun bulkKeepsOnlyTheUnplacedPanasAfterARefusalMidBatch(card: Int, type: Class<out Activity>, panas: List<String>) {
        val bulk = open(beforeOpen, card, type)
        bulk.tap(R.id.btnDigit1)
        bulk.type(R.id.etPoints, "10")
        // Submit needs no confirmation here, so the block only taps it.
        bulk.submitRemovingSecondAndRunningDry(R.id.rvPanas, R.id.btnRemove) { bulk.tap(R.id.btnSubmit) }

        assertEquals("1 bids placed. Error: Insufficient balance", toast())
        // The first pana was placed and the second removed, so n − 2 remain listed.
        assertEquals("${panas.size - 2} Panas", bulk.text(R.id.tvPanaCount))
        assertEquals(listOf(panas[0]), bids().map { it.openPanna })
    }

    @Test
    fun singlePanaBulkPlacesEveryPanaOfADigitInTheOpenSession() =
        bulkPlacesEveryPanaOfADigit(R.id.btnSinglePannaBulk, SinglePanaBulkActivity::class.java,
            SinglePanaBulkActivity.SINGLE_PANA_MAP[1]!!, "3")

    @Test
    fun singlePanaBulkAfterOpenTimeBidsOnTheCloseSessionOnly() =
        bulkAfterOpenTimeBidsOnTheCloseSession(R.id.btnSinglePannaBulk, SinglePanaBulkActivity::class.java,
            2, SinglePanaBulkActivity.SINGLE_PANA_MAP[2]!!)

    @Test
    fun singlePanaBulkRefusesAClosedMarketAShortBalanceAndTheServersNo() =
        bulkRefusesAClosedMarketAShortBalanceAndTheServersNo(R.id.btnSinglePannaBulk, SinglePanaBulkActivity::class.java, "100")

    @Test
    fun singlePanaBulkKeepsOnlyTheUnplacedPanasAfterARefusalMidBatch() =
        bulkKeepsOnlyTheUnplacedPanasAfterARefusalMidBatch(R.id.btnSinglePannaBulk, SinglePanaBulkActivity::class.java,
            SinglePanaBulkActivity.SINGLE_PANA_MAP[1]!!)

    /** A digit's panas are the double panas (one digit twice) whose digits add up to it. */
    @Test
    fun doublePanaBulkPlacesEveryDoublePanaOfADigitInTheOpenSession() {
        // Checks the map itself first: each pana has exactly two distinct digits and a digit sum
        // ending in its key; for example 119 fits key 1, as 1 + 1 + 9 = 11.
        DoublePanaBulkActivity.DOUBLE_PANA_MAP.forEach { (digit, panas) ->
            assertTrue("$digit", panas.all { pana -> pana.toSet().size == 2 && pana.sumOf { it - '0' } % 10 == digit })
        }
        bulkPlacesEveryPanaOfADigit(R.id.btnDoublePannaBulk, DoublePanaBulkActivity::class.java,
            DoublePanaBulkActivity.DOUBLE_PANA_MAP[1]!!, "4")
    }

    @Test
    fun doublePanaBulkAfterOpenTimeBidsOnTheCloseSessionOnly() =
        bulkAfterOpenTimeBidsOnTheCloseSession(R.id.btnDoublePannaBulk, DoublePanaBulkActivity::class.java,
            3, DoublePanaBulkActivity.DOUBLE_PANA_MAP[3]!!)

    @Test
    fun doublePanaBulkRefusesAClosedMarketAShortBalanceAndTheServersNo() =
        bulkRefusesAClosedMarketAShortBalanceAndTheServersNo(R.id.btnDoublePannaBulk, DoublePanaBulkActivity::class.java, "200")

    @Test
    fun doublePanaBulkKeepsOnlyTheUnplacedPanasAfterARefusalMidBatch() =
        bulkKeepsOnlyTheUnplacedPanasAfterARefusalMidBatch(R.id.btnDoublePannaBulk, DoublePanaBulkActivity::class.java,
            DoublePanaBulkActivity.DOUBLE_PANA_MAP[1]!!)

    /** A Starline slot has only its open session, which takes bids until the slot's time. */
    @Test
    fun starlineSlotsTakeBidsOnThePanaBulkSpDpTpAndMotorScreens() {
        // One time for both open and close, an hour ahead.
        val slot = Market("Sunrise", Clock.inMinutes(60), Clock.inMinutes(60), starline = true)
        listOf(R.id.btnSinglePannaBulk to SinglePanaBulkActivity::class.java,
            R.id.btnDoublePannaBulk to DoublePanaBulkActivity::class.java).forEach { (card, type) ->
            open(slot, card, type).apply { tap(R.id.btnDigit1); type(R.id.etPoints, "10"); submit() }
        }
        open(slot, R.id.btnSPDPTP, SPDPTPActivity::class.java).apply {
            // Only triple panas are checked, so digit 1 fetches one pana, 777.
            findViewById<CheckBox>(R.id.cbTriplePana).isChecked = true
            type(R.id.etDigit, "1")
            tap(R.id.btnFetchPanas)
            type(R.id.etPoints, "10")
            submit()
        }
        open(slot, R.id.btnSPMotor, MotorActivity::class.java).apply {
            // All chips start selected; clicking every one but the first deselects them, leaving
            // 123.
            chips("1234").drop(1).forEach { it.performClick() }
            type(R.id.etPoints, "10")
            tap(R.id.btnAddAll)
            submit()
        }

        val bids = bids()
        // Placement order: single panas, double panas, then 777, then 123.
        assertEquals(SinglePanaBulkActivity.SINGLE_PANA_MAP[1]!! + DoublePanaBulkActivity.DOUBLE_PANA_MAP[1]!! +
            listOf("777", "123"), bids.map { it.openPanna })
        // Every bid, on all four screens, is on the open session.
        assertTrue(bids.all { it.session == "open" })
    }

    // ---- 22. SP/DP/TP ----

    @Test
    fun spDpTpPlacesEachPanaUnderItsOwnType() {
        val spdptp = open(beforeOpen, R.id.btnSPDPTP, SPDPTPActivity::class.java)
        // All three kinds are checked, so the fetch lists the single, double and triple panas of
        // the digit.
        listOf(R.id.cbSinglePana, R.id.cbDoublePana, R.id.cbTriplePana)
            .forEach { spdptp.findViewById<CheckBox>(it).isChecked = true }
        spdptp.type(R.id.etDigit, "1")
        spdptp.tap(R.id.btnFetchPanas)
        // Single, double and triple panas of digit 1 together: 22.
        assertEquals("22 panas added for digit 1", toast())
        spdptp.type(R.id.etPoints, "10")
        spdptp.submit()

        assertTrue(spdptp.isFinishing)
        assertEquals("22 bids placed successfully!", toast())
        val types = bids().associate { it.openPanna to it.gameType }
        // Each pana keeps its own type: single "3", double "4", triple 777 "5".
        assertEquals(SPDPTPActivity.SINGLE_PANA_MAP[1]!!.associateWith { "3" } +
            SPDPTPActivity.DOUBLE_PANA_MAP[1]!!.associateWith { "4" } + mapOf("777" to "5"), types)
        // 22 × 10 = 220, and 1000 − 220 = 780.
        assertEquals("780.00", balance())
    }

    @Test
    fun spDpTpAfterOpenTimeBidsOnTheCloseSessionOnly() {
        val spdptp = open(betweenOpenAndClose, R.id.btnSPDPTP, SPDPTPActivity::class.java)
        // Open is refused and the screen stays on the close session.
        spdptp.tap(R.id.btnOpenSession)
        assertEquals(app.getString(R.string.session_open_closed_fmt, betweenOpenAndClose.open), toast())
        spdptp.findViewById<CheckBox>(R.id.cbTriplePana).isChecked = true
        // With triple only, digit 3 fetches the single pana 111, since 1 + 1 + 1 = 3.
        spdptp.type(R.id.etDigit, "3")
        spdptp.tap(R.id.btnFetchPanas)
        spdptp.type(R.id.etPoints, "10")
        spdptp.submit()

        assertEquals("1 bids placed successfully!", toast())
        val bid = bids().single()
        // The one bid is a close bid: pana in closePanna, openPanna null, type "5".
        assertEquals(listOf("111", null, "5", "close"),
            listOf(bid.closePanna, bid.openPanna, bid.gameType, bid.session))
    }

    @Test
    fun spDpTpRefusesAClosedMarketAShortBalanceAndTheServersNo() {
        // A local extension, so each market gets the same single-pana steps with different points.
        fun SPDPTPActivity.fetchSinglePanas(points: String) {
            findViewById<CheckBox>(R.id.cbSinglePana).isChecked = true
            type(R.id.etDigit, "1")
            tap(R.id.btnFetchPanas)
            type(R.id.etPoints, points)
            submit()
        }
        open(afterClose, R.id.btnSPDPTP, SPDPTPActivity::class.java).fetchSinglePanas("10")
        // Refused on submit, with the exclaiming message that names the open time.
        assertEquals(app.getString(R.string.session_open_closed_exclaim_fmt, afterClose.open), toast())

        open(beforeOpen, R.id.btnSPDPTP, SPDPTPActivity::class.java).fetchSinglePanas("100")
        // 100 points × digit 1's single panas exceed the balance.
        assertEquals("Insufficient balance. Available: ₹1000.00", toast())

        open(unlisted, R.id.btnSPDPTP, SPDPTPActivity::class.java).fetchSinglePanas("10")
        // The server refuses the unlisted market; nothing is placed in any case.
        assertEquals("Unknown market", toast())
        assertTrue(bids().isEmpty())
        assertEquals("1000.00", balance())
    }

    @Test
    fun spDpTpKeepsOnlyTheUnplacedPanasAfterARefusalMidBatch() {
        val spdptp = open(beforeOpen, R.id.btnSPDPTP, SPDPTPActivity::class.java)
        spdptp.findViewById<CheckBox>(R.id.cbSinglePana).isChecked = true
        spdptp.type(R.id.etDigit, "1")
        spdptp.tap(R.id.btnFetchPanas)
        spdptp.type(R.id.etPoints, "10")
        spdptp.submitRemovingSecondAndRunningDry(R.id.rvPanas, R.id.btnRemove) { spdptp.tap(R.id.btnSubmit) }

        assertEquals("1 bids placed. Error: Insufficient balance", toast())
        // Ten panas remain listed after the first was placed and the second removed.
        assertEquals("10", spdptp.text(R.id.tvTotalPanas))
        // 128 is the first of digit 1's single panas, the only one placed.
        assertEquals(listOf("128"), bids().map { it.openPanna })
    }

    // ---- 23. SP/DP Motor ----

    /** Enters [digits] and gives back the pana chips they make, all selected. */
    private fun MotorActivity.chips(digits: String): List<Chip> {
        // Typing the digits fills the chip group straight away, with no button.
        type(R.id.etDigits, digits)
        val group = findViewById<ChipGroup>(R.id.chipGroupPanas)
        // Every child must be a Chip; anything else fails the cast.
        return (0 until group.childCount).map { group.getChildAt(it) as Chip }
    }

    @Test
    fun spMotorPlacesTheSelectedPanasOfItsDigits() {
        val motor = open(beforeOpen, R.id.btnSPMotor, MotorActivity::class.java)
        // Of the four SP panas of 1234 (123, 124, 134, 234), deselecting 234 leaves three.
        motor.chips("1234").single { it.text == "234" }.performClick()
        // The button's label counts the chips still selected.
        assertEquals("ADD 3 PANAS", motor.text(R.id.btnAddAll))
        motor.type(R.id.etPoints, "20")
        // One bid is added for each selected chip.
        motor.tap(R.id.btnAddAll)
        assertEquals("3 bids added!", toast())
        assertEquals("3", motor.text(R.id.tvTotalBids))
        motor.submit()

        assertTrue(motor.isFinishing)
        assertEquals(app.getString(R.string.bet_placed_success), toast())
        val bids = bids()
        assertEquals(setOf("123", "124", "134"), bids.map { it.openPanna }.toSet())
        assertTrue(bids.all { it.gameType == "3" && it.session == "open" && it.amount == "20.00" })
        // 3 × 20 = 60, and 1000 − 60 = 940.
        assertEquals("940.00", balance())
    }

    @Test
    fun dpMotorAfterOpenTimeBidsOnTheCloseSessionOnly() {
        val motor = open(betweenOpenAndClose, R.id.btnDPMotor, MotorActivity::class.java)
        motor.tap(R.id.btnOpenSession)
        assertEquals(app.getString(R.string.session_open_closed_fmt, betweenOpenAndClose.open), toast())
        // Four digits give 12 DP chips, all selected.
        assertEquals(12, motor.chips("1234").size)
        motor.type(R.id.etPoints, "10")
        motor.tap(R.id.btnAddAll)
        motor.submit()

        assertEquals(app.getString(R.string.bet_placed_success), toast())
        val bids = bids()
        assertEquals(12, bids.mapNotNull { it.closePanna }.toSet().size)
        assertTrue(bids.all { it.gameType == "4" && it.session == "close" && it.openPanna == null })
        // 12 × 10 = 120, and 1000 − 120 = 880.
        assertEquals("880.00", balance())
    }

    @Test
    fun motorRefusesAClosedMarketAShortBalanceAndTheServersNo() {
        fun MotorActivity.addAll(points: String) {
            chips("1234")
            type(R.id.etPoints, points)
            tap(R.id.btnAddAll)
        }
        val closed = open(afterClose, R.id.btnSPMotor, MotorActivity::class.java)
        // On a closed market the refusal comes when adding, so no bids are listed.
        closed.addAll("10")
        assertEquals(app.getString(R.string.session_open_closed_exclaim_fmt, afterClose.open), toast())
        assertEquals("0", closed.text(R.id.tvTotalBids))

        val short = open(beforeOpen, R.id.btnSPMotor, MotorActivity::class.java)
        // Four SP chips at 300 each: 4 × 300 = 1200, more than 1000.
        short.addAll("300")
        short.submit()
        assertEquals("Insufficient balance. Available: ₹1000.00", toast())

        val refused = open(unlisted, R.id.btnSPMotor, MotorActivity::class.java)
        refused.addAll("10")
        // The bids are listed and pass the screen's checks; the server refuses them.
        refused.submit()
        assertEquals("Unknown market", toast())
        assertTrue(bids().isEmpty())
        assertEquals("1000.00", balance())
    }

    @Test
    fun motorKeepsOnlyTheUnplacedBidsAfterARefusalMidBatch() {
        val motor = open(beforeOpen, R.id.btnSPMotor, MotorActivity::class.java)
        // Four chips, all selected.
        motor.chips("1234")
        motor.type(R.id.etPoints, "20")
        motor.tap(R.id.btnAddAll)
        motor.submitRemovingSecondAndRunningDry(R.id.rvBids, R.id.btnDelete) { motor.tap(R.id.btnSubmit) }

        assertEquals("Insufficient balance", toast())
        // Two of four are still listed: the first was placed and the second removed.
        assertEquals("2", motor.text(R.id.tvTotalBids))
        assertEquals(1, bids().size)
    }

    // ---- 24. Half Sangam ----

    /** The screen once its balance has come in (its submit checks the balance it fetched). */
    private fun <T : Activity> T.withBalance(): T = apply { waitUntil { text(R.id.tvBalance) == "₹1000" } }

    @Test
    fun halfSangamPlacesAnOpenFormAndACloseFormBid() {
        val sangam = open(beforeOpen, R.id.btnHalfSangam, HalfSangamActivity::class.java).withBalance()
        sangam.type(R.id.etOpenDigit, "5")
        sangam.type(R.id.etClosePanna, "140")
        sangam.type(R.id.etOpenPoints, "10")
        // Open form: an open digit with a close panna.
        sangam.tap(R.id.btnAddOpenBid)
        // Switching sessions shows the close form's own card.
        sangam.tap(R.id.btnCloseSession)
        assertEquals(View.VISIBLE, sangam.findViewById<View>(R.id.cardCloseSession).visibility)
        sangam.type(R.id.etOpenPanna, "128")
        sangam.type(R.id.etCloseDigit, "7")
        sangam.type(R.id.etClosePoints, "20")
        // Close form: an open panna with a close digit.
        sangam.tap(R.id.btnAddCloseBid)
        assertEquals("2", sangam.text(R.id.tvTotalBids))
        sangam.submit()

        // Success empties the list, and the screen stays open.
        assertEquals("All 2 bids placed successfully!", toast())
        assertEquals("0", sangam.text(R.id.tvTotalBids))
        // Destructured in placement order: the open form first.
        val (openForm, closeForm) = bids()
        // Fields a form does not use are left null.
        assertEquals(listOf("6", "open", "5", "140", null, null),
            with(openForm) { listOf(gameType, session, openDigit, closePanna, openPanna, closeDigit) })
        assertEquals(listOf("6", "close", "128", "7", null, null),
            with(closeForm) { listOf(gameType, session, openPanna, closeDigit, openDigit, closePanna) })
        // 1000 − (10 + 20) = 970.
        assertEquals("970.00", balance())
    }

    @Test
    fun halfSangamRefusesAShortPannaAShortBalanceTheServersNoAndAnOpenedMarket() {
        fun HalfSangamActivity.addOpenForm(panna: String, points: String) {
            type(R.id.etOpenDigit, "5")
            type(R.id.etClosePanna, panna)
            type(R.id.etOpenPoints, points)
            tap(R.id.btnAddOpenBid)
        }
        val sangam = open(beforeOpen, R.id.btnHalfSangam, HalfSangamActivity::class.java).withBalance()
        // A two-digit panna is refused when adding, and nothing is listed.
        sangam.addOpenForm("14", "10")
        assertEquals("Panna must be 3 digits", toast())
        assertEquals("0", sangam.text(R.id.tvTotalBids))
        sangam.addOpenForm("140", "2000")
        sangam.submit()
        // The bid is added, but submit compares its 2000 points with the fetched balance and
        // refuses.
        assertEquals("Insufficient balance! Need ₹2000 but have ₹1000", toast())

        val refused = open(unlisted, R.id.btnHalfSangam, HalfSangamActivity::class.java).withBalance()
        refused.addOpenForm("140", "10")
        refused.submit()
        assertEquals("Failed to place bids. Please try again.", toast())
        // After the server's refusal the bid stays listed, so it can be sent again.
        assertEquals("1", refused.text(R.id.tvTotalBids))

        val opened = open(betweenOpenAndClose, R.id.btnHalfSangam, HalfSangamActivity::class.java)
        // Once the open time has passed, the screen finishes as soon as it is opened.
        assertTrue(opened.isFinishing)
        assertEquals("Half Sangam betting is closed. Open session has ended.", toast())
        assertTrue(bids().isEmpty())
        // Nothing was placed in any case, and the balance is unchanged.
        assertEquals("1000.00", balance())
    }

    @Test
    fun halfSangamKeepsOnlyTheUnplacedBidsAfterARefusalMidBatch() {
        val sangam = open(beforeOpen, R.id.btnHalfSangam, HalfSangamActivity::class.java).withBalance()
        listOf("140", "150", "160").forEach {
            sangam.type(R.id.etOpenDigit, "5")
            sangam.type(R.id.etClosePanna, it)
            sangam.type(R.id.etOpenPoints, "10")
            sangam.tap(R.id.btnAddOpenBid)
        }
        sangam.submitRemovingSecondAndRunningDry(R.id.rvBids, R.id.ivDelete) { sangam.tap(R.id.btnSubmit) }

        // This screen's toast counts the bids placed and the bids that failed.
        assertEquals("1 bids placed, 2 failed", toast())
        assertEquals("1", sangam.text(R.id.tvTotalBids))
        // Only the first panna reached the backend.
        assertEquals(listOf("140"), bids().map { it.closePanna })
    }

    // ---- 25. Full Sangam ----

    private fun FullSangamActivity.add(openPanna: String, closePanna: String, points: String) {
        type(R.id.etOpenPanna, openPanna)
        type(R.id.etClosePanna, closePanna)
        type(R.id.etPoints, points)
        // Add checks the two pannas and the points before listing the bid.
        tap(R.id.btnAdd)
    }

    /** Submit, then Confirm on the dialog that asks (its click is handed on through the looper). */
    private fun FullSangamActivity.submitConfirmed() {
        tap(R.id.btnSubmit)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The Confirm click only posts its work, so the looper is idled before the wait.
        shadowOf(Looper.getMainLooper()).idle()
        val button = findViewById<View>(R.id.btnSubmit)
        // Waits for the button alone, since this screen stays open after submit, even after
        // success.
        waitUntil { button.isEnabled }
    }

    @Test
    fun fullSangamPlacesAnOpenAndClosePannaBid() {
        val sangam = open(beforeOpen, R.id.btnFullSangam, FullSangamActivity::class.java).withBalance()
        sangam.add("128", "370", "50")
        assertEquals("1", sangam.text(R.id.tvTotalBids))
        sangam.submitConfirmed()

        assertEquals("All 1 bids placed successfully!", toast())
        assertEquals("0", sangam.text(R.id.tvTotalBids))
        val bid = bids().single()
        // One bid on the open session with both pannas and 50 points.
        assertEquals(listOf("7", "open", "128", "370", "50.00"),
            listOf(bid.gameType, bid.session, bid.openPanna, bid.closePanna, bid.amount))
        assertEquals("950.00", balance())
    }

    @Test
    fun fullSangamRefusesAShortPannaAShortBalanceTheServersNoAndAClosedMarket() {
        val sangam = open(beforeOpen, R.id.btnFullSangam, FullSangamActivity::class.java).withBalance()
        sangam.add("12", "370", "10")
        // A short open panna is refused when adding.
        assertEquals("Open panna must be 3 digits", toast())
        assertEquals("0", sangam.text(R.id.tvTotalBids))
        sangam.add("128", "370", "2000")
        sangam.submitConfirmed()
        // The balance check refuses 2000 points against the fetched 1000.
        assertEquals("Insufficient balance! Need ₹2000 but have ₹1000", toast())

        val refused = open(unlisted, R.id.btnFullSangam, FullSangamActivity::class.java).withBalance()
        refused.add("128", "370", "10")
        refused.submitConfirmed()
        // The unlisted market is refused by the server.
        assertEquals("Failed to place bids. Please try again.", toast())

        val closed = open(afterClose, R.id.btnFullSangam, FullSangamActivity::class.java)
        // After the close time the screen finishes as soon as it is opened.
        assertTrue(closed.isFinishing)
        assertEquals("Full Sangam requires Open session. Market is closed for Full Sangam.", toast())
        assertTrue(bids().isEmpty())
        assertEquals("1000.00", balance())
    }

    @Test
    fun fullSangamKeepsOnlyTheUnplacedBidsAfterARefusalMidBatch() {
        val sangam = open(beforeOpen, R.id.btnFullSangam, FullSangamActivity::class.java).withBalance()
        // Three bids share the open panna and differ in the close panna.
        listOf("370", "380", "390").forEach { sangam.add("128", it, "10") }
        sangam.submitRemovingSecondAndRunningDry(R.id.rvBids, R.id.ivDelete) {
            sangam.tap(R.id.btnSubmit)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Waits for the dialog to close so the batch has run before the checks.
            waitUntil { !dialog.isShowing }
        }

        // One bid placed, and the other two counted as failed.
        assertEquals("1 bids placed, 2 failed", toast())
        assertEquals("1", sangam.text(R.id.tvTotalBids))
        // Only the first close panna reached the backend, and one bid is still listed.
        assertEquals(listOf("370"), bids().map { it.closePanna })
    }
}
