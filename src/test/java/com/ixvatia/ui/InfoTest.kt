/*
 * Covers Home's secondary pages and links: game rates with their fallback and pull-to-refresh, the
 * notice board, the notification badge and marking as seen, the support sheet, the drawer's share,
 * video and charts rows, and a market's chart page. Pages are reached by clicking on a newly built
 * Home, then rebuilding the started activity from its captured Intent. External links are checked
 * only as the Intents that were started. Tests that need a settings link first wait until the
 * settings fetch has stored its timestamp. Each test resets TestBackend, sometimes with edited
 * data that forces a failure or removes fields.
 */
package com.ixvatia.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixvatia.R
import com.ixvatia.TestBackend
import com.ixvatia.pullToRefresh
import com.ixvatia.utils.PreferenceManager
import com.ixvatia.waitUntil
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
 * Jobs 35-42 and 45: game rates, notice board, notifications and their badge, the support sheet,
 * the drawer's share, video and charts rows, a market's chart, and a pull-down reload.
 */
@RunWith(RobolectricTestRunner::class)
class InfoTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        PreferenceManager(app).saveUserData("Ravi", "9876543210", 1, "1000.00")
    }

    /**
     * Each call builds a new Home, so separate calls never share an activity.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /** The page the last click started, built from the app's own Intent. */
    private fun <T : Activity> opened(page: Class<T>): T {
        // nextStartedActivity removes what it returns, so polling keeps the first Intent that
        // appears.
        var intent: Intent? = null
        waitUntil { intent = shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(page.name, intent!!.component!!.className)
        return Robolectric.buildActivity(page, intent).setup().get()
    }

    /** The page a drawer row of Home opens. */
    private fun <T : Activity> fromDrawer(row: Int, page: Class<T>): T {
        // The click goes to a row on a new Home, so any earlier drawer state does not matter.
        home().findViewById<View>(row).performClick()
        return opened(page)
    }

    /** The rates as shown, "name: bet - win", once [count] rows are listed. */
    private fun GameRatesActivity.rates(count: Int): List<String> {
        // Rows are added only after loading, so this waits for the exact count expected.
        val rows = findViewById<LinearLayout>(R.id.ratesContainer)
        waitUntil { rows.childCount == count }
        return (0 until count).map {
            val row = rows.getChildAt(it)
            row.findViewById<TextView>(R.id.tvGameName).text.toString() + ": " +
                row.findViewById<TextView>(R.id.tvRateRange).text
        }
    }

    /**
     * Only name and win vary; bet is always 10 and type main.
     */
    private fun rate(name: String, win: String) = JsonObject().apply {
        addProperty("name", name)
        addProperty("bet", "10")
        addProperty("win", win)
        addProperty("type", "main")
    }

    /** Home's drawer and market list once the settings (share link, website) have come. */
    private fun homeWithSettings(): HomeActivity = home().also { page ->
        waitUntil {
            // A stored last_fetch_time is taken as the sign that the settings response has been
            // saved; clicking share or charts before then would not find a link.
            page.getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE).contains("last_fetch_time")
        }
    }

    @Test
    fun gameRatesListTheBackendsRates() {
        TestBackend.reset()
        val page = fromDrawer(R.id.drawerRowGameRate, GameRatesActivity::class.java)
        // Eleven rows from the default backend data. Win amounts keep their grouped form, such as
        // 1,00,000, while the fallback list below has no separators.
        assertEquals(
            listOf(
                "Single: 10 - 100", "Jodi: 10 - 1,000", "Single Pana: 10 - 1,600", "Double Pana: 10 - 3,200",
                "Triple Pana: 10 - 10,000", "Half Sangam: 10 - 10,000", "Full Sangam: 10 - 1,00,000",
                "Jodi: 10 - 1,000", "Single: 10 - 95", "Single Pana: 10 - 1,500", "Jodi: 10 - 950"
            ),
            page.rates(11)
        )
    }

    @Test
    fun gameRatesFallBackToTheDefaultsWhenTheCallFails() {
        // A rates list the backend cannot read makes it answer with a failure.
        TestBackend.reset(TestBackend.dataWith { add("rates", JsonArray().apply { add("unreadable") }) })
        val page = fromDrawer(R.id.drawerRowGameRate, GameRatesActivity::class.java)
        // The fallback has seven rows with different values, so a screen still showing backend
        // data cannot pass.
        assertEquals(
            listOf(
                "Single: 10 - 95", "Jodi: 10 - 950", "Single Pana: 10 - 1500", "Double Pana: 10 - 3000",
                "Triple Pana: 10 - 9000", "Half Sangam: 10 - 12000", "Full Sangam: 10 - 100000"
            ),
            page.rates(7)
        )
        assertEquals("Failed to load game rates", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pullingDownReloadsThePage() {
        TestBackend.reset()
        val page = fromDrawer(R.id.drawerRowGameRate, GameRatesActivity::class.java)
        assertEquals("Single: 10 - 100", page.rates(11).first())

        // New data after the first load: two rates whose backend names are longer than the names
        // shown.
        TestBackend.reset(TestBackend.dataWith {
            add("rates", JsonArray().apply { add(rate("Single Digit", "110")); add(rate("Jodi Digit", "1,100")) })
        })
        // After the pull, "Single Digit" shows as Single, and 1,100 is kept as given.
        pullToRefresh(page.findViewById(R.id.swipeRefresh))
        assertEquals(listOf("Single: 10 - 110", "Jodi: 10 - 1,100"), page.rates(2))
    }

    @Test
    fun noticeBoardShowsTheContactsNotice() {
        TestBackend.reset()
        home().findViewById<View>(R.id.tvNoticeMarquee).performClick()
        val page = opened(NoticeBoardActivity::class.java)
        // The card becomes visible only once the notice has loaded, so the text is read after
        // that.
        waitUntil { page.findViewById<View>(R.id.noticeCard).visibility == View.VISIBLE }
        assertEquals(
            "Welcome!\nDeposits are credited instantly. Withdrawals are processed within 24 hours.",
            page.findViewById<TextView>(R.id.tvNoticeContent).text.toString()
        )
    }

    @Test
    fun theBadgeCountsTheUnreadAndOpeningTheListMarksThemSeen() {
        TestBackend.reset()
        // The controller is kept so Home can be paused and resumed around the visit to the list.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val badge = controller.get().findViewById<TextView>(R.id.tvNotificationBadge)
        waitUntil { badge.visibility == View.VISIBLE }
        // All three notifications count as unread at first.
        assertEquals("3", badge.text.toString())

        controller.get().findViewById<View>(R.id.notificationContainer).performClick()
        // Pauses Home as real navigation would, so that the later resume refreshes the badge.
        controller.pause()
        val page = opened(NotificationsActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rvNotifications)
        waitUntil { list.childCount == 3 }
        assertEquals(
            listOf("Maintenance", "New slots", "Welcome"),
            (0..2).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
        )
        // Opening the list stores 3 as the last seen notification id.
        assertEquals(3, PreferenceManager(app).lastSeenNotificationId)

        // Back on Home, nothing is unread any more.
        controller.resume()
        waitUntil { badge.visibility == View.GONE }
    }

    @Test
    fun theChatTabShowsTheSupportSheetThatCallsAndOpensWhatsApp() {
        TestBackend.reset()
        val page = home()
        page.findViewById<View>(R.id.bottomNavigation).findViewById<View>(R.id.bottom_chat).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val phone = sheet.findViewById<TextView>(R.id.tvSupportPhoneDisplay)!!
        // The displayed number includes the +91 prefix.
        waitUntil { phone.text.toString() == "+919000000000" }

        sheet.findViewById<View>(R.id.rowSupportCall)!!.performClick()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial Intent has the number without the +91 prefix.
        assertEquals("tel:9000000000", dial.dataString)

        sheet.findViewById<View>(R.id.rowSupportWhatsapp)!!.performClick()
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        // wa.me gets the digits with country code and no plus sign, and the message is
        // URL-encoded.
        assertEquals("https://wa.me/919000000000?text=Hi%2C%20I%20need%20help.", chat.dataString)
    }

    @Test
    fun shareSendsTheSettingsLinkThroughAChooser() {
        TestBackend.reset()
        homeWithSettings().findViewById<View>(R.id.drawerRowShare).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The ACTION_SEND Intent is wrapped inside the chooser's EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Only the ending is checked: a space, then the share link from settings.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(" https://example.invalid/app"))
    }

    @Test
    fun howToPlayOpensTheVideo() {
        TestBackend.reset()
        home().findViewById<View>(R.id.drawerRowYoutube).performClick()
        val video = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, video.action)
        // Compared with the app's default string resource; this test does not wait for settings.
        assertEquals(app.getString(R.string.drawer_youtube_default_url), video.dataString)
    }

    @Test
    fun chartsRowOpensTheSettingsWebsite() {
        TestBackend.reset()
        homeWithSettings().findViewById<View>(R.id.drawerRowCharts).performClick()
        val site = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        // The address is the website value from settings.
        assertEquals("https://example.invalid/charts", site.dataString)
    }

    @Test
    fun withoutALinkInTheSettingsShareAndChartsSaySo() {
        TestBackend.reset(TestBackend.dataWith {
            // Both links are removed so the share and charts rows have nothing to open.
            getAsJsonObject("settings").remove("share_link")
            getAsJsonObject("settings").remove("website")
        })
        val page = homeWithSettings()
        page.findViewById<View>(R.id.drawerRowShare).performClick()
        assertEquals("Share link not available yet", ShadowToast.getTextOfLatestToast())
        page.findViewById<View>(R.id.drawerRowCharts).performClick()
        assertEquals(app.getString(R.string.toast_open_charts_hint), ShadowToast.getTextOfLatestToast())
        // Neither click may start anything; each only shows its toast.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aMarketsChartButtonLoadsItsChartInTheWebView() {
        TestBackend.reset()
        val home = homeWithSettings()
        val list = home.findViewById<RecyclerView>(R.id.rvGames)
        waitUntil { list.childCount > 0 }
        list.getChildAt(0).findViewById<View>(R.id.btnChart).performClick()

        val chart = opened(ChartActivity::class.java)
        // The title and address come from the first market row and the settings website.
        assertEquals("Sunrise Panel Chart", chart.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("https://example.invalid/charts", shadowOf(chart.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        chart.findViewById<View>(R.id.btnBack).performClick()
        // Back closes the chart page.
        assertTrue(chart.isFinishing)
    }
}
