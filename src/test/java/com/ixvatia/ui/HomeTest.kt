/*
 * Checks Home's market list against a pinned clock: three markets whose times fall before, around
 * and after the pinned moment, plus one result for the middle market. It asserts each row's name,
 * result mask and status text. It then clicks each Play button and checks either the started
 * Intent and its extras, or, for a closed market, a toast and no navigation. The clock is pinned
 * before the backend data is built because the market times are computed from it, and tearDown
 * restores it.
 */
package com.ixvatia.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixvatia.Clock
import com.ixvatia.Clock.markets
import com.ixvatia.R
import com.ixvatia.TestBackend
import com.ixvatia.utils.PreferenceManager
import com.ixvatia.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 11 and the way into job 14: Home's market list, its states and its Play buttons. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Kept so the test can check that the Play Intent carries Beta's close time unchanged.
     */
    private lateinit var betaClose: String

    @Before
    fun setUp() {
        // Must come first, because each inMinutes below is measured from the pinned time.
        Clock.middayClock()
        betaClose = Clock.inMinutes(60)
        TestBackend.reset(TestBackend.dataWith {
            // Alpha opens in 60 and closes in 120 minutes, so it is not open yet; Beta opened 60
            // minutes ago and closes in 60, so only its close is running; Gamma closed 60 minutes
            // ago.
            markets(
                Triple("Alpha", Clock.inMinutes(60), Clock.inMinutes(120)),
                Triple("Beta", Clock.inMinutes(-60), betaClose),
                Triple("Gamma", Clock.inMinutes(-120), Clock.inMinutes(-60))
            )
            // Beta's result for today has only its open part: panna 128 and digit 1.
            add("results", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("game_name", "Beta")
                    addProperty("days_ago", 0)
                    addProperty("open_panna", "128")
                    addProperty("open_digit", "1")
                })
            })
        })
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
    }

    /**
     * Restores the clock so later tests do not inherit the pinned time.
     */
    @After
    fun tearDown() = Clock.restoreClock()

    @Test
    fun listsMarketsWithResultsAndStatesAndOpensTheBetTypes() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.rvGames)
        fun row(i: Int, id: Int) = list.getChildAt(i).findViewById<TextView>(id).text.toString()
        // Waits for Beta's result as well as the row count, since rows can be listed before
        // results fill in; the open-only result shows as 128-1*-***.
        waitUntil { list.childCount == 3 && row(1, R.id.tvGameResult) == "128-1*-***" }

        assertEquals(listOf("Alpha", "Beta", "Gamma"), (0..2).map { row(it, R.id.tvGameName) })
        // Alpha has no result, so every place is masked.
        assertEquals("***-**-***", row(0, R.id.tvGameResult))
        assertEquals(
            listOf(R.string.market_is_running, R.string.market_running_close, R.string.market_status_closed)
                .map { home.getString(it) },
            (0..2).map { row(it, R.id.tvGameStatus) }
        )
        waitUntil { home.findViewById<TextView>(R.id.tvWalletBalance).text == "₹1000.00" }

        list.getChildAt(1).findViewById<android.view.View>(R.id.btnPlay).performClick()
        val play = shadowOf(app).nextStartedActivity
        assertEquals(GamePlayActivity::class.java.name, play.component!!.className)
        // The id comes from the backend data for Beta.
        assertEquals(101, play.getIntExtra("game_id", 0))
        assertEquals("Beta", play.getStringExtra("game_name"))
        assertEquals(betaClose, play.getStringExtra("close_time"))
        // Beta's open time has passed, so only the close session may be played.
        assertEquals(true, play.getBooleanExtra("close_session_only", false))

        list.getChildAt(0).findViewById<android.view.View>(R.id.btnPlay).performClick()
        // Alpha has not opened yet, so both sessions stay available.
        assertEquals(false, shadowOf(app).nextStartedActivity.getBooleanExtra("close_session_only", true))

        list.getChildAt(2).findViewById<android.view.View>(R.id.btnPlay).performClick()
        // Gamma is closed: nothing is started, only the toast.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(home.getString(R.string.market_closed_toast), ShadowToast.getTextOfLatestToast())
    }
}
