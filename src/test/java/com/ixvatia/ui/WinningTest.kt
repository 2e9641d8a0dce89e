/*
 * Robolectric test of WinningActivity's bid list. Three bids are placed through RetrofitClient for
 * mobile 9876543210, and the page must list their digits newest first and narrow them to one game
 * through the spGame spinner. It must also keep that filtered list when a pull-to-refresh fails.
 * The failure comes from saving an unknown mobile in PreferenceManager before the refresh.
 */
package com.ixvatia.ui

import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvatia.R
import com.ixvatia.TestBackend
import com.ixvatia.network.RetrofitClient
import com.ixvatia.pullToRefresh
import com.ixvatia.utils.PreferenceManager
import com.ixvatia.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Job 34: "My Bids" lists the bids placed, newest first, with its filters. */
@RunWith(RobolectricTestRunner::class)
class WinningTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun bid(game: String, digit: String) = runBlocking {
        RetrofitClient.apiService.placeBid(
            mapOf("mobile" to "9876543210", "game_name" to game, "game_type" to "1", "amount" to 10,
                "session" to "open", "open_digit" to digit)
        )
        // Bids are recorded to the second; a pause keeps their order certain.
        Thread.sleep(1100)
    }

    @Test
    fun listsBidsNewestFirstFiltersByGameAndKeepsTheListWhenACallFails() {
        TestBackend.reset()
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
        // The digits 1, 2 and 3 go in placement order, so newest first reads 3, 2, 1, and the Noon
        // Star filter leaves only 2.
        bid("Sunrise", "1")
        bid("Noon Star", "2")
        bid("Sunrise", "3")

        val page = Robolectric.buildActivity(WinningActivity::class.java).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.rvTransactions)
        fun numbers() = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tvBidNumber).text.toString()
        }
        waitUntil { list.childCount == 3 }
        assertEquals(listOf("3", "2", "1"), numbers())

        val games = page.findViewById<Spinner>(R.id.spGame)
        // Finds the position by the item's text rather than a fixed index; first throws
        // NoSuchElementException if Noon Star is not offered.
        games.setSelection((0 until games.count).first { games.getItemAtPosition(it) == "Noon Star" })
        waitUntil { list.childCount == 1 }
        assertEquals(listOf("2"), numbers())

        // A history call the backend refuses keeps what was listed and says why.
        PreferenceManager(app).saveUserData("Ravi", "9000000000", 1, "0")
        pullToRefresh(page.findViewById(R.id.swipeRefresh))
        // Waits for the refresh to end and for rows to be present, since the failed call must not
        // clear the list.
        waitUntil { !page.isRefreshing && list.childCount > 0 }
        assertEquals("User not found", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("2"), numbers())
    }
}
