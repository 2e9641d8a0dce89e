package com.ixvatia

import android.os.Looper
import backend.StubBackend
import org.robolectric.Shadows.shadowOf
import java.nio.file.Path
import java.nio.file.Paths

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

    fun reset(data: Path = DATA): StubBackend = server.apply { load(data) }
}

/** Runs the main looper until [condition] holds, letting background network calls finish. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}
