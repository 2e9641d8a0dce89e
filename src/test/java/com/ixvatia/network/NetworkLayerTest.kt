package com.ixvatia.network

import com.ixvatia.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own network layer (RetrofitClient, ApiService, the models) against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {

    private val api get() = RetrofitClient.apiService

    @Before
    fun setUp() {
        TestBackend.reset()
    }

    @Test
    fun registerThenLoginChecksThePin() = runBlocking {
        val registered = api.register(
            mapOf("name" to "Asha", "mobile" to "9000011111", "password" to "4321", "firebase_token" to "")
        ).body()!!
        assertTrue(registered.message, registered.success)

        val login = api.login(LoginRequest(mobile = "9000011111", password = "4321")).body()!!
        assertTrue(login.success)
        assertEquals("Asha", login.data!!.name)
        assertTrue(login.data!!.userId > 0)

        val wrongPin = api.login(LoginRequest(mobile = "9000011111", password = "0000")).body()!!
        assertFalse(wrongPin.success)
        assertTrue(!wrongPin.message.isNullOrBlank())

        val again = api.register(
            mapOf("name" to "Asha", "mobile" to "9000011111", "password" to "1111", "firebase_token" to "")
        ).body()!!
        assertFalse(again.success)
        assertTrue(again.message!!.contains("already", ignoreCase = true))
    }

    @Test
    fun bidIsDebitedAndListedAndABidOverTheBalanceIsRefused() = runBlocking {
        val mobile = "9876543210"
        val market = api.getGames(mapOf("market_type" to "Market")).body()!!.data.games!!.first().gameName!!
        val before = balanceOf(mobile)

        val placed = api.placeBid(
            mapOf("mobile" to mobile, "game_name" to market, "game_type" to "1", "amount" to 20,
                "session" to "open", "open_digit" to "7")
        )
        assertEquals(true, (placed.body() as Map<*, *>)["success"])
        assertEquals(before - 20, balanceOf(mobile), 0.001)

        val latest = api.getWalletHistory(mapOf("mobile" to mobile, "limit" to 100)).body()!!.data!!.items!!.first()
        assertEquals("bid", latest.mode)
        assertEquals(20.0, latest.amount.toDouble(), 0.001)
        assertEquals("Game $market (Open)", latest.getRemark())

        val refused = api.placeBid(
            mapOf("mobile" to mobile, "game_name" to market, "game_type" to "1", "amount" to 1_000_000,
                "session" to "open", "open_digit" to "3")
        ).body() as Map<*, *>
        assertEquals(false, refused["success"])
        assertEquals(before - 20, balanceOf(mobile), 0.001)
    }

    private suspend fun balanceOf(mobile: String): Double =
        api.getWalletBalance(mapOf("mobile" to mobile)).body()!!.data!!.getBalance()!!.replace(",", "").toDouble()
}
