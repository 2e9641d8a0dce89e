/*
 * Places single-digit and jodi bids through each of their screens, opened from a market's bet-type
 * screen as Home would open it, and checks toasts, the listed bids, and the bid history and
 * balance the backend returns. setUp sets the test clock and derives two pairs of times from it
 * with Clock.inMinutes: one whose open and close are both ahead, and one whose open has passed and
 * whose close has not. It then resets the backend and stores a user; tearDown gives the clock
 * back. The refusal-mid-batch tests hand their submit to submitRemovingSecondAndRunningDry. After
 * it, one bid has been placed, one is still listed, and the toast reports insufficient balance.
 */
package com.ixvatia.ui

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ixvatia.Clock
import com.ixvatia.R
import com.ixvatia.TestBackend
import com.ixvatia.network.RetrofitClient
import com.ixvatia.submitRemovingSecondAndRunningDry
import com.ixvatia.utils.LanguageManager
import com.ixvatia.utils.PreferenceManager
import com.ixvatia.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.util.Locale

/** Jobs 15-18: Single digit (and Gali Left/Right Digit), Single digit bulk, Jodi and Jodi bulk. */
@RunWith(RobolectricTestRunner::class)
class BettingDigitTest {

    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * lateinit because the times can be made only after setUp has set the clock.
     */
    private lateinit var beforeOpen: Pair<String, String>
    private lateinit var betweenOpenAndClose: Pair<String, String>

    @Before
    fun setUp() {
        // Set first; the times below are computed from it.
        Clock.middayClock()
        // Open in 60 minutes and close in 120: both sessions still take bids.
        beforeOpen = Clock.inMinutes(60) to Clock.inMinutes(120)
        // Open 60 minutes ago and close in 60: only the close session still takes bids.
        betweenOpenAndClose = Clock.inMinutes(-60) to Clock.inMinutes(60)
        TestBackend.reset()
        // The stored user's mobile is the one bids and balance are read for below; the screens
        // show a balance of ₹1000.
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
    }

    @After
    fun tearDown() = Clock.restoreClock()

    /**
     * The bet-type screen with the extras Home gives a Market game (or the Gali page a Gali game),
     * and the screen its [card] opens.
     */
    private fun <T : android.app.Activity> open(
        card: Int, type: Class<T>, game: String = "Sunrise", times: Pair<String, String> = beforeOpen,
        closeSessionOnly: Boolean = false, gali: Boolean = false, starline: Boolean = false
    ): T {
        // Rebuilds the extras a bet-type screen reads; gali picks game_id 10, otherwise 1, and
        // close_session_only is passed as the caller says, not worked out from the times.
        val intent = Intent(app, GamePlayActivity::class.java)
            .putExtra("game_id", if (gali) 10 else 1).putExtra("game_name", game)
            .putExtra("open_time", times.first).putExtra("close_time", times.second)
            .putExtra("close_session_only", closeSessionOnly)
        // The Gali and Starline flags are added only when set, so a plain Market game has neither
        // extra.
        if (gali) intent.putExtra("is_gali_disawar", true)
        if (starline) intent.putExtra("is_starline", true)
        val gamePlay = Robolectric.buildActivity(GamePlayActivity::class.java, intent).setup().get()
        gamePlay.findViewById<View>(card).performClick()
        // Read without waiting, so the card must start its screen during the click; a null here
        // fails the test.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(type.name, next.component!!.className)
        // Built from that intent, so the screen receives the game extras passed on to it.
        return Robolectric.buildActivity(type, next).setup().get()
    }

    private fun android.app.Activity.type(field: Int, text: String) = findViewById<EditText>(field).setText(text)
    private fun android.app.Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun android.app.Activity.shown(id: Int) = findViewById<TextView>(id).text.toString()

    /** Types a bid and adds it: the screen says "added" once it has checked the points with the settings, or why not. */
    private fun android.app.Activity.add(field: Int, value: String, points: String) {
        // Counts toasts first, so the wait ends on a new toast even when its text equals the last
        // one.
        val toasts = ShadowToast.shownToastCount()
        type(field, value)
        type(R.id.etPoints, points)
        click(R.id.btnAdd)
        waitUntil { ShadowToast.shownToastCount() > toasts }
    }

    /**
     * Presses the positive button of the latest dialog, the confirmation these screens show after
     * Submit; the cast fails the test if it is not an AlertDialog.
     */
    private fun confirm() =
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * History for the stored user's mobile; a missing body, data or list fails the test through
     * !!.
     */
    private fun bids() = runBlocking { RetrofitClient.apiService.getBidHistory(mapOf("mobile" to "9876543210")) }
        .body()!!.data!!.bids!!

    private fun balance() = runBlocking { RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to "9876543210")) }
        .body()!!.data!!.balance

    @Test
    fun singleDigitBidsOfBothSessionsAndAGaliRightDigitArePlacedAndDebited() {
        val page = open(R.id.btnSingleDigit, SingleDigitActivity::class.java)
        // Waits until the screen shows the balance it fetched, before any bid is added.
        waitUntil { page.shown(R.id.tvBalance) == "₹1000" }
        page.add(R.id.etDigit, "3", "10")
        page.add(R.id.etDigit, "7", "20")
        // Bids added after this are close-session bids; the two added before stay Open, as the row
        // labels below show.
        page.click(R.id.btnCloseSession)
        page.add(R.id.etDigit, "5", "15")
        val rows = page.findViewById<RecyclerView>(R.id.rvBids)
        waitUntil { rows.childCount == 3 }
        assertEquals(listOf("Open", "Open", "Close"),
            (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvSession).text.toString() })
        page.click(R.id.btnSubmit)
        confirm()
        waitUntil { page.isFinishing }
        assertEquals(app.getString(R.string.bet_placed_success), ShadowToast.getTextOfLatestToast())

        // Gali's Right Digit card: the same screen, held to the close session.
        val right = open(R.id.btnSingleDigitBulk, SingleDigitActivity::class.java, "Old Bridge", betweenOpenAndClose,
            gali = true)
        // The open time has passed, but this bid is accepted because the Right Digit screen takes
        // only the close session.
        right.add(R.id.etDigit, "4", "10")
        right.click(R.id.btnSubmit)
        confirm()
        waitUntil { right.isFinishing }

        // Compared as a set over both games: a close bid carries its digit in closeDigit, hence
        // the elvis.
        assertEquals(
            setOf(Triple("Sunrise", "open", "3"), Triple("Sunrise", "open", "7"), Triple("Sunrise", "close", "5"),
                Triple("Old Bridge", "close", "4")),
            bids().map { Triple(it.gameName, it.session, it.openDigit ?: it.closeDigit) }.toSet()
        )
        // Every one of these bids, the Gali Right Digit included, has game type "1".
        assertTrue(bids().all { it.gameType == "1" })
        // 1000 − (10 + 20 + 15 + 10) = 945.
        assertEquals("945.00", balance())
    }

    /**
     * Only the bids not yet placed stay listed after a refusal mid-batch, so a retry places none
     * twice: the screen of [card] with a bid for each of [values] typed into [field].
     */
    private fun keepsOnlyTheUnplacedBidsAfterARefusalMidBatch(card: Int, type: Class<out android.app.Activity>,
        field: Int, values: List<String>) {
        val page = open(card, type)
        // Each value becomes a bid of 10 points.
        values.forEach { page.add(field, it, "10") }
        // The block is the submit being interrupted; it confirms and waits for the dialog to
        // close, so the batch has run before the checks.
        page.submitRemovingSecondAndRunningDry(R.id.rvBids, R.id.btnDelete) {
            page.click(R.id.btnSubmit)
            confirm()
            waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        }

        // Only the first value reached the backend, and one bid is still listed, so a retry would
        // place only that one.
        assertEquals("Insufficient balance", ShadowToast.getTextOfLatestToast())
        assertEquals("1", page.shown(R.id.tvTotalBids))
        assertEquals(values.take(1), bids().map { it.openDigit })
    }

    @Test
    fun singleDigitKeepsOnlyTheUnplacedBidsAfterARefusalMidBatch() =
        keepsOnlyTheUnplacedBidsAfterARefusalMidBatch(R.id.btnSingleDigit, SingleDigitActivity::class.java,
            R.id.etDigit, listOf("3", "7", "5"))

    @Test
    fun emptyPointsInsufficientBalanceAndClosedSessionsAreRefused() {
        val page = open(R.id.btnSingleDigit, SingleDigitActivity::class.java)
        // Empty points are refused when adding, and nothing is listed.
        page.add(R.id.etDigit, "4", "")
        assertEquals(app.getString(R.string.bet_please_enter_valid_points), ShadowToast.getTextOfLatestToast())
        assertEquals("0", page.shown(R.id.tvTotalBids))

        // 1500 points exceed the 1000 balance: the bid is added, but after confirming, submit is
        // refused and the screen stays open.
        page.add(R.id.etDigit, "4", "1500")
        page.click(R.id.btnSubmit)
        confirm()
        // Waits on the prefix, since the full text, with the balance to two decimals, is checked
        // next.
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("Insufficient") }
        assertEquals("Insufficient balance. Available: ₹1000.00", ShadowToast.getTextOfLatestToast())
        assertFalse(page.isFinishing)

        // Past the open time (Home then gives close_session_only) the open session is refused.
        val closeOnly = open(R.id.btnSingleDigit, SingleDigitActivity::class.java, times = betweenOpenAndClose,
            closeSessionOnly = true)
        // Past the open time the Open session button itself is refused, naming the open time.
        closeOnly.click(R.id.btnOpenSession)
        assertEquals("Open session closed at ${betweenOpenAndClose.first}", ShadowToast.getTextOfLatestToast())

        // Gali's Left Digit is the open session, so it closes at the open time.
        val left = open(R.id.btnSingleDigit, SingleDigitActivity::class.java, "Old Bridge", betweenOpenAndClose, gali = true)
        // Here the refusal comes when adding, with a "!" that the session-button message lacks,
        // and nothing is listed.
        left.add(R.id.etDigit, "4", "10")
        assertEquals("Open session closed at ${betweenOpenAndClose.first}!", ShadowToast.getTextOfLatestToast())
        assertEquals("0", left.shown(R.id.tvTotalBids))

        // Nothing reached the backend in any case, and the balance is unchanged.
        assertTrue(bids().isEmpty())
        assertEquals("1000.00", balance())
    }

    @Test
    fun singleDigitBulkBidsEachSelectedDigit() {
        val page = open(R.id.btnSingleDigitBulk, SingleDigitBulkActivity::class.java)
        page.type(R.id.etPoints, "10")
        // Add with no digit selected is refused.
        page.click(R.id.btnAdd)
        assertEquals("Please select at least one digit", ShadowToast.getTextOfLatestToast())

        listOf(R.id.btnDigit1, R.id.btnDigit2, R.id.btnDigit5).forEach { page.click(it) }
        // The preview is digit count × points: 3 × 10 = 30.
        assertEquals("3 digits x ₹10 = ₹30", page.shown(R.id.tvTotalPreview))
        page.click(R.id.btnAdd)
        // One Add makes a separate bid for each selected digit.
        assertEquals("3", page.shown(R.id.tvTotalBids))
        // This screen submits without a confirmation dialog, so the test only waits for it to
        // finish.
        page.click(R.id.btnSubmit)
        waitUntil { page.isFinishing }

        assertEquals(app.getString(R.string.bet_placed_success), ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("1", "2", "5"), bids().map { it.openDigit }.toSet())
        assertTrue(bids().all { it.gameType == "1" && it.session == "open" })
        // 1000 − 3 × 10 = 970.
        assertEquals("970.00", balance())
    }

    @Test
    fun singleDigitBulkKeepsOnlyTheUnplacedBidsAfterARefusalMidBatch() {
        val page = open(R.id.btnSingleDigitBulk, SingleDigitBulkActivity::class.java)
        listOf(R.id.btnDigit1, R.id.btnDigit2, R.id.btnDigit5).forEach { page.click(it) }
        page.type(R.id.etPoints, "10")
        page.click(R.id.btnAdd)
        // No confirmation here, so the block only taps Submit.
        page.submitRemovingSecondAndRunningDry(R.id.rvBids, R.id.btnDelete) { page.click(R.id.btnSubmit) }

        assertEquals("Insufficient balance", ShadowToast.getTextOfLatestToast())
        assertEquals("1", page.shown(R.id.tvTotalBids))
        assertEquals(listOf("1"), bids().map { it.openDigit })
    }

    /** A Starline slot has only its open session, which takes bids until the slot's time. */
    @Test
    fun singleDigitBulkTakesAStarlineSlotsBidsBeforeItsTime() {
        // Open and close are the same time, an hour ahead, since a Starline slot has one time.
        val slot = Clock.inMinutes(60) to Clock.inMinutes(60)
        val page = open(R.id.btnSingleDigitBulk, SingleDigitBulkActivity::class.java, times = slot, starline = true)
        page.click(R.id.btnDigit4)
        page.type(R.id.etPoints, "10")
        page.click(R.id.btnAdd)
        page.click(R.id.btnSubmit)
        waitUntil { page.isFinishing }

        assertEquals(app.getString(R.string.bet_placed_success), ShadowToast.getTextOfLatestToast())
        // One open-session bid for digit 4.
        assertEquals(listOf("open" to "4"), bids().map { it.session to it.openDigit })
    }

    @Test
    fun jodiBidsArePlacedAsTwoDigits() {
        val page = open(R.id.btnJodi, JodiActivity::class.java)
        // A one-digit jodi is padded when placed: 7 becomes 07.
        page.add(R.id.etJodi, "7", "10")
        page.add(R.id.etJodi, "45", "25")
        page.click(R.id.btnSubmit)
        confirm()
        waitUntil { page.isFinishing }

        assertEquals(app.getString(R.string.bet_placed_success), ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("07", "45"), bids().map { it.openDigit }.toSet())
        assertTrue(bids().all { it.gameType == "2" && it.session == "open" })
        // 1000 − (10 + 25) = 965.
        assertEquals("965.00", balance())
    }

    /** A jodi goes out in ASCII digits, also in a language that writes its own (Marathi). */
    @Test
    fun jodiBidsAreSentInAsciiDigitsWithTheAppInMarathi() {
        // Kept because setting the app language may change the JVM's default locale; it is
        // restored in finally so later tests see the old one.
        val locale = Locale.getDefault()
        LanguageManager.INSTANCE.set(app, "mr")
        try {
            val page = open(R.id.btnJodi, JodiActivity::class.java)
            page.add(R.id.etJodi, "7", "10")
            page.click(R.id.btnSubmit)
            confirm()
            waitUntil { page.isFinishing }
            assertEquals(listOf("07"), bids().map { it.openDigit })
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun jodiKeepsOnlyTheUnplacedBidsAfterARefusalMidBatch() =
        keepsOnlyTheUnplacedBidsAfterARefusalMidBatch(R.id.btnJodi, JodiActivity::class.java,
            R.id.etJodi, listOf("12", "34", "56"))

    /**
     * A Gali game's Jodi is its one result, so it stays open past the open time until close, and
     * its countdown runs to the close time.
     */
    @Test
    fun aGaliJodiIsTakenUntilTheCloseTime() {
        val page = open(R.id.btnJodi, JodiActivity::class.java, "Old Bridge", betweenOpenAndClose, gali = true)
        // The screen stays open although the open time has passed.
        assertFalse(page.isFinishing)
        page.add(R.id.etJodi, "38", "10")
        // The countdown runs to the close time, an hour away, so it reads 00:59:xx; the message
        // shows the actual text if the assertion fails.
        assertTrue(page.shown(R.id.tvTimer), page.shown(R.id.tvTimer).startsWith("00:59:"))
        page.click(R.id.btnSubmit)
        confirm()
        waitUntil { page.isFinishing }

        assertEquals(app.getString(R.string.bet_placed_success), ShadowToast.getTextOfLatestToast())
        // The Gali jodi is recorded under its own game name.
        assertEquals(listOf("Old Bridge" to "38"), bids().map { it.gameName to it.openDigit })
    }

    @Test
    fun jodiBulkBidsEachJodiChipAtThePoints() {
        val page = open(R.id.btnJodiBulk, JodiBulkActivity::class.java)
        // Submit with no jodi is refused.
        page.click(R.id.btnSubmit)
        assertEquals("Please add at least one Jodi", ShadowToast.getTextOfLatestToast())

        // Two digits are taken as typed; one digit is padded when Add is tapped.
        page.type(R.id.etJodi, "12")
        page.type(R.id.etJodi, "3")
        page.click(R.id.btnAddJodi)
        // Typing 12 again is refused as a duplicate as soon as it is typed, which shows that two
        // typed digits add a chip without Add.
        page.type(R.id.etJodi, "12")
        assertEquals("Jodi 12 already added", ShadowToast.getTextOfLatestToast())
        val chips = page.findViewById<RecyclerView>(R.id.rvJodis)
        waitUntil { chips.childCount == 2 }
        // Chips keep the order they were added in, with 3 padded to 03.
        assertEquals(listOf("12", "03"),
            (0 until chips.childCount).map { chips.getChildAt(it).findViewById<TextView>(R.id.tvJodiNumber).text.toString() })

        page.type(R.id.etPoints, "20")
        // 2 jodis × 20 = 40.
        assertEquals("2 Jodis x ₹20 = ₹40", page.shown(R.id.tvTotalPreview))
        page.click(R.id.btnSubmit)
        waitUntil { page.isFinishing }

        // This screen's success toast counts the bids placed, unlike the shared success string of
        // the other screens.
        assertEquals("2 bids placed successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("12", "03"), bids().map { it.openDigit }.toSet())
        assertTrue(bids().all { it.gameType == "2" && it.amount == "20.00" })
        // 1000 − 40 = 960.
        assertEquals("960.00", balance())
    }

    @Test
    fun jodiBulkKeepsOnlyTheUnplacedJodisAfterARefusalMidBatch() {
        val page = open(R.id.btnJodiBulk, JodiBulkActivity::class.java)
        // Each two-digit value adds its chip when typed; Add is not tapped.
        listOf("12", "34", "56").forEach { page.type(R.id.etJodi, it) }
        page.type(R.id.etPoints, "10")
        page.submitRemovingSecondAndRunningDry(R.id.rvJodis, R.id.btnRemove) { page.click(R.id.btnSubmit) }

        // The toast counts the bids placed before the refusal and carries the server's error.
        assertEquals("1 bids placed. Error: Insufficient balance", ShadowToast.getTextOfLatestToast())
        // One jodi is still listed, the one left after the first was placed and the second
        // removed.
        assertEquals("1", page.shown(R.id.tvTotalJodis))
        assertEquals(listOf("12"), bids().map { it.openDigit })
    }
}
