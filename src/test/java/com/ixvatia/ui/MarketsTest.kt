/*
 * Robolectric tests of the Starline and Gali Disawar slot lists and of GamePlayActivity's bet-type
 * cards, each run against TestBackend data whose markets and results the test rewrites. setUp
 * fixes the clock at midday and tearDown restores it, so every time made with Clock.inMinutes is
 * an offset from a known now. Each test builds its data and opens a page, either through a Home
 * button with fromHome or through a Home row. It then waits for the RecyclerView to bind and
 * checks the row texts and the Intent that a play button or card starts. The extras of that Intent
 * carry the game's id, name, times and session flags on to the next screen.
 */
package com.ixvatia.ui

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 12-14: the Starline and Gali Disawar slots, and the bet types a market offers. */
@RunWith(RobolectricTestRunner::class)
class MarketsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The clock must be fixed before any test calls Clock.inMinutes, or the slot times would
        // not sit where the assertions expect them.
        Clock.middayClock()
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
    }

    @After
    fun tearDown() = Clock.restoreClock()

    /** Replaces the data's markets with ones of [type], each (name, open, close). */
    private fun JsonObject.slots(type: String, vararg slots: Triple<String, String, String>) {
        // Ids start at 200 and follow the argument order, so the third slot gets 202, which the
        // Starline test expects as game_id.
        add("markets", JsonArray().apply {
            slots.forEachIndexed { i, (name, open, close) ->
                add(JsonObject().apply {
                    addProperty("id", 200 + i)
                    addProperty("name", name)
                    addProperty("open_time", open)
                    addProperty("close_time", close)
                    addProperty("market_type", type)
                })
            }
        })
    }

    /**
     * Replaces the results array with exactly the given rows; passing no rows leaves an empty
     * array.
     */
    private fun JsonObject.results(vararg rows: JsonObject) = add("results", JsonArray().apply { rows.forEach(::add) })

    private fun result(game: String, daysAgo: Int, vararg fields: Pair<String, String>) = JsonObject().apply {
        addProperty("game_name", game)
        // In the Gali test, days_ago 0 feeds the Today column and days_ago 1 feeds Yesterday,
        // while larger values appear in neither.
        addProperty("days_ago", daysAgo)
        fields.forEach { (k, v) -> addProperty(k, v) }
    }

    /** The page that Home's [button] opens. */
    private fun <T : android.app.Activity> fromHome(button: Int, type: Class<T>): T {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(button).performClick()
        // Read once with no wait, so the click must start its Intent straight away. That Intent
        // then builds the target, so the target gets the extras exactly as the app sent them.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * The row-th child is the bound row only once every row is laid out, which each test waits for
     * before reading.
     */
    private fun RecyclerView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id).text.toString()

    private fun gone(activity: android.app.Activity, vararg ids: Int) =
        ids.all { activity.findViewById<View>(it).visibility == View.GONE }

    @Test
    fun starlineSlotsShowResultsAndStateAndARunningSlotOpensItsBetTypes() {
        // A Starline slot has the same open and close time. Here one has passed an hour ago and
        // two are still ahead.
        val passed = Clock.inMinutes(-60)
        val declared = Clock.inMinutes(60)
        val running = Clock.inMinutes(120)
        TestBackend.reset(TestBackend.dataWith {
            slots("starline", Triple("Slot A", passed, passed), Triple("Slot B", declared, declared),
                Triple("Slot C", running, running))
            // Only Slot B has a result for today. It shows as panna-digit, 137-1, and counts as
            // closed even though its time is an hour ahead; slots with no result show ***-*.
            results(result("Slot B", 0, "open_panna" to "137", "open_digit" to "1"))
        })
        val page = fromHome(R.id.btnStarline, StarlineActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rvStarlineGames)
        // Waits for three children and for the first of them to hold the slot time view before
        // reading any row text.
        waitUntil { list.childCount == 3 && list.getChildAt(0).findViewById<View>(R.id.tvSlotTime) != null }

        assertEquals(listOf(passed, declared, running), (0..2).map { list.text(it, R.id.tvSlotTime) })
        assertEquals(listOf("***-*", "137-1", "***-*"), (0..2).map { list.text(it, R.id.tvSlotResult) })
        val closed = app.getString(R.string.market_status_closed)
        assertEquals(listOf(closed, closed, app.getString(R.string.market_is_running)),
            (0..2).map { list.text(it, R.id.tvSlotStatus) })

        // Slot B is closed, so its button must start nothing and show the closed toast instead.
        list.getChildAt(1).findViewById<View>(R.id.btnPlayGame).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.market_closed_toast), ShadowToast.getTextOfLatestToast())

        list.getChildAt(2).findViewById<View>(R.id.btnPlayGame).performClick()
        val play = shadowOf(app).nextStartedActivity
        assertEquals(GamePlayActivity::class.java.name, play.component!!.className)
        // 202 is the third slot's id from slots(), that is 200 + 2.
        assertEquals(202, play.getIntExtra("game_id", 0))
        assertEquals("Slot C", play.getStringExtra("game_name"))
        assertEquals(running, play.getStringExtra("close_time"))
        assertEquals(true, play.getBooleanExtra("is_starline", false))

        // A Starline game offers the digit and panna types only.
        val gamePlay = Robolectric.buildActivity(GamePlayActivity::class.java, play).setup().get()
        // Jodi, Sangam and Group are hidden for Starline, and the is_starline flag is passed on to
        // the digit screen the card opens.
        assertTrue(gone(gamePlay, R.id.rowJodi, R.id.rowSangam, R.id.rowGroup))
        gamePlay.findViewById<View>(R.id.btnSingleDigit).performClick()
        assertEquals(true, shadowOf(app).nextStartedActivity.getBooleanExtra("is_starline", false))
    }

    @Test
    fun galiSlotsShowTodayAndYesterdayAndARunningSlotOpensItsDigitCards() {
        val laterClose = Clock.inMinutes(120)
        TestBackend.reset(TestBackend.dataWith {
            slots("galidesawar",
                Triple("Lake Side", Clock.inMinutes(-60), laterClose),
                Triple("Old Bridge", Clock.inMinutes(-120), Clock.inMinutes(60)),
                Triple("River Gate", Clock.inMinutes(-180), Clock.inMinutes(-60)))
            results(
                result("Old Bridge", 0, "open_digit" to "4", "close_digit" to "7"),
                result("Old Bridge", 1, "open_digit" to "1", "close_digit" to "5"),
                result("Lake Side", 1, "open_digit" to "2", "close_digit" to "9"),
                result("Lake Side", 2, "open_digit" to "3", "close_digit" to "3"))
        })
        val page = fromHome(R.id.btnGaliDisawar, MainGaliDisawarActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rvGaliGames)
        waitUntil { list.childCount == 3 && list.getChildAt(0).findViewById<View>(R.id.tvGameName) != null }

        // Sorted by open time; today's jodi closes its slot, as does a passed close time.
        assertEquals(listOf("River Gate", "Old Bridge", "Lake Side"), (0..2).map { list.text(it, R.id.tvGameName) })
        // The Today cell joins the open and close digits, so Old Bridge's 4 and 7 give 47; rows
        // with no days_ago 0 result show **.
        assertEquals(listOf("**", "47", "**"), (0..2).map { list.text(it, R.id.tvSlotResultToday) })
        // Yesterday reads days_ago 1 rows only, so Lake Side shows 29 and its older 3 and 3 row is
        // never shown.
        assertEquals(listOf("**", "15", "29"), (0..2).map { list.text(it, R.id.tvSlotResultYesterday) })
        // River Gate is closed by its passed close time and Old Bridge by today's jodi, though it
        // closes in an hour; only Lake Side is open.
        val closed = app.getString(R.string.gali_status_closed)
        assertEquals(listOf(closed, closed, app.getString(R.string.gali_status_open)),
            (0..2).map { list.text(it, R.id.tvSlotStatus) })

        // Row 0 after sorting is River Gate, which is closed, so no Intent may be queued.
        list.getChildAt(0).findViewById<View>(R.id.btnPlayGame).performClick()
        assertNull(shadowOf(app).nextStartedActivity)

        list.getChildAt(2).findViewById<View>(R.id.btnPlayGame).performClick()
        val play = shadowOf(app).nextStartedActivity
        assertEquals(GamePlayActivity::class.java.name, play.component!!.className)
        assertEquals("Lake Side", play.getStringExtra("game_name"))
        // The extra carries the slot's own close time, 120 minutes ahead, not one taken from
        // another row.
        assertEquals(laterClose, play.getStringExtra("close_time"))
        assertEquals(true, play.getBooleanExtra("is_gali_disawar", false))

        // A Gali game offers Left/Right Digit and the Jodi cards only; Right Digit bids the close session.
        val gamePlay = Robolectric.buildActivity(GamePlayActivity::class.java, play).setup().get()
        assertTrue(gone(gamePlay, R.id.btnSinglePanna, R.id.btnDoublePanna, R.id.btnTriplePanna,
            R.id.btnSPDPTP, R.id.rowSangam, R.id.rowGroup))
        // The label is the second child of the card's first ViewGroup. For Gali the Single Digit
        // Bulk card is relabelled Right Digit.
        val right = (gamePlay.findViewById<CardView>(R.id.btnSingleDigitBulk).getChildAt(0) as android.view.ViewGroup)
            .getChildAt(1) as TextView
        assertEquals(app.getString(R.string.fp_gt_right_digit), right.text.toString())
        gamePlay.findViewById<View>(R.id.btnSingleDigitBulk).performClick()
        val digit = shadowOf(app).nextStartedActivity
        assertEquals(SingleDigitActivity::class.java.name, digit.component!!.className)
        // The Right Digit card sends force_close_session_only so that the digit screen bids only
        // the close session.
        assertEquals(true, digit.getBooleanExtra("force_close_session_only", false))
    }

    @Test
    fun betTypeCardsOpenTheirScreensAndACloseOnlyMarketRefusesOpenSessionTypes() {
        val alphaOpen = Clock.inMinutes(60)
        val alphaClose = Clock.inMinutes(120)
        TestBackend.reset(TestBackend.dataWith {
            // Alpha opens in an hour, so every session is still open; Beta opened an hour ago and
            // closes in an hour.
            markets(Triple("Alpha", alphaOpen, alphaClose), Triple("Beta", Clock.inMinutes(-60), Clock.inMinutes(60)))
        })
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.rvGames)
        // Home lists both markets before a row is clicked; rows follow the order Clock.markets
        // gives them.
        waitUntil { list.childCount == 2 }
        // Each call takes the Intent that the row's Play button queued and builds GamePlay from
        // it, leaving the queue empty for the card clicks that follow.
        fun gamePlay(row: Int): GamePlayActivity {
            list.getChildAt(row).findViewById<View>(R.id.btnPlay).performClick()
            return Robolectric.buildActivity(GamePlayActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        }

        val alpha = gamePlay(0)
        alpha.findViewById<View>(R.id.btnJodi).performClick()
        val jodi = shadowOf(app).nextStartedActivity
        assertEquals(JodiActivity::class.java.name, jodi.component!!.className)
        // 100 is the id the test expects Clock.markets to give Alpha, the first market it builds.
        assertEquals(100, jodi.getIntExtra("game_id", 0))
        assertEquals("Alpha", jodi.getStringExtra("game_name"))
        assertEquals("Jodi", jodi.getStringExtra("game_type"))
        assertEquals(2, jodi.getIntExtra("gtype", 0))
        assertEquals(alphaOpen, jodi.getStringExtra("open_time"))
        assertEquals(alphaClose, jodi.getStringExtra("close_time"))
        // The default of true makes the assertion fail if the extra is missing, and false is
        // expected since Alpha has not opened yet.
        assertEquals(false, jodi.getBooleanExtra("close_session_only", true))
        alpha.findViewById<View>(R.id.btnSingleDigitBulk).performClick()
        assertEquals(SingleDigitBulkActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Beta is past its open time: the open-session types are dimmed and refused, the rest open.
        val beta = gamePlay(1)
        val lastCard = beta.findViewById<View>(R.id.btnGroupPana)
        // Waiting for this card to reach full alpha and zero offset lets the entrance animation
        // end. The 0.4 alpha read next is then the dimmed state and not a frame of the animation.
        waitUntil { lastCard.alpha == 1f && lastCard.translationY == 0f }
        val refused = listOf(R.id.btnJodi to "Jodi", R.id.btnJodiBulk to "Jodi Bulk", R.id.btnFullSangam to "Full Sangam")
        for ((card, name) in refused) {
            assertEquals(0.4f, beta.findViewById<View>(card).alpha)
            beta.findViewById<View>(card).performClick()
            assertNull(shadowOf(app).nextStartedActivity)
            // The toast names the card's type and the market, so each refused card is told apart.
            assertEquals("$name is closed for Beta", ShadowToast.getTextOfLatestToast())
        }
        beta.findViewById<View>(R.id.btnSingleDigit).performClick()
        val single = shadowOf(app).nextStartedActivity
        assertEquals(SingleDigitActivity::class.java.name, single.component!!.className)
        // The default of false makes the assertion fail if the flag is missing; Beta's digit
        // screen must bid only the close session.
        assertEquals(true, single.getBooleanExtra("close_session_only", false))
    }
}
