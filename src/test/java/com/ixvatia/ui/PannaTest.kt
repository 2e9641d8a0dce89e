/*
 * Robolectric tests of PannaActivity and MotorActivity, each opened from a GamePlayActivity that a
 * hand-made Intent builds for a market opening an hour after a fixed midday. setUp fixes the
 * clock, resets the backend and saves the user whose mobile the bid history and wallet queries
 * use, and tearDown restores the clock. Bids are entered through the pana and points fields and
 * the Add button. A submit is judged by its toast, by the bids left listed on the screen, and by
 * the backend's history and balance read through RetrofitClient.
 */
package com.ixvatia.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.ixvatia.Clock
import com.ixvatia.R
import com.ixvatia.TestBackend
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
import org.robolectric.shadows.ShadowToast

/** Job 19 (Single/Double/Triple Panna) and the pana sets SP/DP Motor (job 23) draw on. */
@RunWith(RobolectricTestRunner::class)
class PannaTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * lateinit because the times can only be made after setUp has fixed the clock.
     */
    private lateinit var openTime: String
    private lateinit var closeTime: String

    @Before
    fun setUp() {
        Clock.middayClock()
        openTime = Clock.inMinutes(60)
        closeTime = Clock.inMinutes(120)
        TestBackend.reset()
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
    }

    @After
    fun tearDown() = Clock.restoreClock()

    /** The bet-type screen of a Market game, as Home opens it, and the screen its card opens. */
    private fun <T : android.app.Activity> fromGamePlay(card: Int, type: Class<T>): T {
        // With the open time an hour ahead the open session is still available, so the panna cards
        // open their screens.
        val gamePlay = Robolectric.buildActivity(GamePlayActivity::class.java,
            Intent(app, GamePlayActivity::class.java)
                .putExtra("game_id", 1).putExtra("game_name", "Sunrise")
                .putExtra("open_time", openTime).putExtra("close_time", closeTime)
        ).setup().get()
        gamePlay.findViewById<View>(card).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Add validates at once with no wait, so the caller can check bids or the toast straight
     * after.
     */
    private fun PannaActivity.add(pana: String, points: String) {
        findViewById<EditText>(R.id.etPana).setText(pana)
        findViewById<EditText>(R.id.etPoints).setText(points)
        findViewById<View>(R.id.btnAdd).performClick()
    }

    @Test
    fun singlePannaBidsArePlacedAndDebited() {
        val panna = fromGamePlay(R.id.btnSinglePanna, PannaActivity::class.java)
        // Waits until the balance has loaded before adding and submitting.
        waitUntil { panna.tvBalance.text == "₹1000" }
        panna.add("128", "10")
        panna.add("190", "25")

        panna.findViewById<View>(R.id.btnSubmit).performClick()
        // The screen finishes after a successful submit, which marks the point when both bids have
        // been sent.
        waitUntil { panna.isFinishing }

        assertEquals(app.getString(R.string.bet_placed_success), ShadowToast.getTextOfLatestToast())
        val bids = runBlocking { RetrofitClient.apiService.getBidHistory(mapOf("mobile" to "9876543210")) }
            .body()!!.data!!.bids!!
        assertEquals(setOf("128", "190"), bids.map { it.openPanna }.toSet())
        // Every single panna bid is stored with game type "3" and the open session.
        assertTrue(bids.all { it.gameType == "3" && it.session == "open" })
        val balance = runBlocking { RetrofitClient.apiService.getWalletBalance(mapOf("mobile" to "9876543210")) }
            .body()!!.data!!.balance
        // 1000 minus the two bids of 10 and 25 leaves 965.00.
        assertEquals("965.00", balance)
    }

    /** Only the bids not yet placed stay listed after a refusal mid-batch, so a retry places none twice. */
    @Test
    fun singlePannaKeepsOnlyTheUnplacedBidsAfterARefusalMidBatch() {
        val panna = fromGamePlay(R.id.btnSinglePanna, PannaActivity::class.java)
        listOf("128", "137", "146").forEach { panna.add(it, "10") }
        // The helper deletes the second row's bid, 137, and the wallet runs dry after one
        // placement. So 128 is placed and 146 is refused and must stay listed.
        panna.submitRemovingSecondAndRunningDry(R.id.rvBids, R.id.btnDelete) { panna.btnSubmit.performClick() }

        assertEquals("Insufficient balance", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("146"), panna.bids.map { it.pana })
        val bids = runBlocking { RetrofitClient.apiService.getBidHistory(mapOf("mobile" to "9876543210")) }
            .body()!!.data!!.bids!!
        assertEquals(listOf("128"), bids.map { it.openPanna })
    }

    @Test
    fun aPanaOfAnotherKindAndEmptyPointsAreRefused() {
        val single = fromGamePlay(R.id.btnSinglePanna, PannaActivity::class.java)
        // 112 repeats a digit, so the single screen adds no bid for it.
        single.add("112", "10")
        assertTrue(single.bids.isEmpty())
        // A valid pana with blank points is refused too, and only this refusal shows the points
        // toast.
        single.add("128", "")
        assertTrue(single.bids.isEmpty())
        assertEquals(app.getString(R.string.bet_please_enter_valid_points), ShadowToast.getTextOfLatestToast())

        val triple = fromGamePlay(R.id.btnTriplePanna, PannaActivity::class.java)
        // The triple screen takes 999 and refuses 128, so only one bid is listed.
        triple.add("999", "10")
        triple.add("128", "10")
        assertEquals(listOf("999"), triple.bids.map { it.pana })
    }

    /** Motor offers every pana its digits make, and only those; a 0 included. */
    @Test
    fun motorOffersExactlyThePanasOfItsDigits() {
        fun offered(card: Int, digits: String): Set<String> {
            // Each call opens a fresh Motor screen, and the chips are read straight after setText,
            // so they must be rebuilt as the text changes.
            val motor = fromGamePlay(card, MotorActivity::class.java)
            motor.findViewById<EditText>(R.id.etDigits).setText(digits)
            val chips = motor.findViewById<ChipGroup>(R.id.chipGroupPanas)
            return (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() }.toSet()
        }
        // Four digits give 4 choose 3 = 4 panas, each written with its digits ascending, so 1290
        // offers 012, 019, 029 and 129.
        assertEquals(setOf("012", "019", "029", "129"), offered(R.id.btnSPMotor, "1290"))
        assertEquals(setOf("016", "017", "067", "167"), offered(R.id.btnSPMotor, "0167"))
    }
}
