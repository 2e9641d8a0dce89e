package com.ixvatia

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.StubBackend
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.firebase.provider.FirebaseInitProvider
import com.ixvatia.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.math.BigDecimal
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

/**
 * One backend replacement per test JVM (per Robolectric sandbox), started before RetrofitClient is
 * first used so the api.base.url setting points the app at it. Each test starts from a fresh load
 * of the data file.
 */
object TestBackend {
    val DATA: Path = Paths.get("stubs/backend/data.json")

    val server: StubBackend by lazy {
        StubBackend.start(0, DATA).also { System.setProperty("api.base.url", it.baseUrl()) }
    }

    /**
     * Fresh backend data for a test, and the host as a device would be: Android starts the app's
     * content providers with its process and Robolectric does not, so the Firebase init provider
     * the manifest declares is started here; and frames wait for the clock (as on a device)
     * instead of moving it, so that an endless animation (the login logo's pulse) lets the looper
     * go idle.
     */
    fun reset(data: Path = DATA): StubBackend {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.ixvatia.firebaseinitprovider")
        ShadowChoreographer.setPaused(true)
        return server.apply { load(data) }
    }

    /**
     * Sends a batch of bids with [submit]. Once the backend has recorded the first of them, it
     * empties the wallet there (as a spend from another device would, so the bids after it are
     * refused) and runs [meanwhile] on the main thread before it answers: the screen is then still
     * sending its batch.
     */
    fun firstBidThenEmptyWallet(submit: () -> Unit, meanwhile: () -> Unit) {
        val store = server.field("store").get(server)
        val recorded = CountDownLatch(1)
        val answer = CountDownLatch(1)
        val bids = store.field("bids")
        @Suppress("UNCHECKED_CAST")
        bids.set(store, object : ArrayList<Any?>(bids.get(store) as List<Any?>) {
            override fun add(element: Any?) = super.add(element).also {
                if (answer.count == 0L || recorded.count == 0L) return@also
                (store.field("accounts").get(store) as List<Any>).forEach { it.field("balance").set(it, BigDecimal.ZERO) }
                recorded.countDown()
                answer.await(10, TimeUnit.SECONDS)
            }
        })
        try {
            submit()
            check(recorded.await(10, TimeUnit.SECONDS)) { "no bid reached the backend" }
            meanwhile()
        } finally {
            answer.countDown()
        }
    }

    /** Dates the wallet entries the backend holds so far [days] days earlier, as if made then. */
    fun backdateWalletEntries(days: Long) {
        val store = server.field("store").get(server)
        (store.field("entries").get(store) as List<Any>).forEach { entry ->
            val date = entry.field("date")
            date.set(entry, LocalDate.parse(date.get(entry) as String).minusDays(days).toString())
        }
    }

    private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }

    /** A copy of the data file with [change] applied, for a test that needs other data. */
    fun dataWith(change: JsonObject.() -> Unit): Path {
        val json = JsonParser.parseString(Files.readString(DATA)).asJsonObject
        json.change()
        return Files.createTempFile("data", ".json").also { Files.writeString(it, json.toString()) }
    }
}

/**
 * Market times relative to the device clock. [middayClock] first moves the clock's zone so that
 * it is about noon, so that "an hour before now" and "an hour after" fall on the same day whenever
 * the test runs; [restoreClock] puts the zone back.
 */
object Clock {
    private val original: TimeZone = TimeZone.getDefault()

    fun middayClock() {
        val utcHour = ZonedDateTime.now(ZoneOffset.UTC).hour
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((12 - utcHour).coerceIn(-12, 12))))
    }

    fun restoreClock() = TimeZone.setDefault(original)

    /** The device time [minutes] from now, as the markets write it ("02:15 PM"). */
    fun inMinutes(minutes: Long): String =
        LocalTime.now().plusMinutes(minutes).format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH))

    /** Replaces the data's markets with one Market per (name, open, close). */
    fun JsonObject.markets(vararg markets: Triple<String, String, String>) {
        add("markets", JsonArray().apply {
            markets.forEachIndexed { i, (name, open, close) ->
                add(JsonObject().apply {
                    addProperty("id", 100 + i)
                    addProperty("name", name)
                    addProperty("open_time", open)
                    addProperty("close_time", close)
                    addProperty("market_type", "Market")
                })
            }
        })
    }
}

/**
 * Runs the main looper until [condition] holds, letting background network calls finish; the
 * looper's clock moves on 50 ms a round, so animations and posted delays run too.
 */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/**
 * Submits a screen's batch of bids with [submit]; while the first is answered, the second item of
 * its [list] is removed with its [button] (it was confirmed, so it is still sent) and the wallet
 * runs dry, so the backend refuses what follows. Returns once the submit button is given back.
 */
fun Activity.submitRemovingSecondAndRunningDry(list: Int, button: Int, submit: () -> Unit) {
    val items = findViewById<RecyclerView>(list)
    waitUntil { items.childCount >= 3 }
    TestBackend.firstBidThenEmptyWallet(submit) { items.getChildAt(1).findViewById<View>(button).performClick() }
    waitUntil { findViewById<View>(R.id.btnSubmit).isEnabled }
}

/** What a user's pull-down gesture ends in: the layout's refresh listener is told. */
fun pullToRefresh(layout: SwipeRefreshLayout) {
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    layout.isRefreshing = true
    (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}
