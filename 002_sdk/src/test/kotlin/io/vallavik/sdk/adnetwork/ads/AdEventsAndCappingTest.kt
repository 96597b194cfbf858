package io.vallavik.sdk.adnetwork.ads

import io.vallavik.sdk.initializeAdNetwork
import io.vallavik.sdk.startApp
import io.vallavik.sdk.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AdEventsAndCappingTest {
    private val server = StubServer()
    private val context = startApp()
    private val results = mutableListOf<String>()
    private val listener = object : AdListener {
        override fun onAdLoaded(adUnitID: Int) { results += "$adUnitID loaded" }
        override fun onAdFailedToLoad(adUnitID: Int, error: String) { results += "$adUnitID $error" }
    }

    @After
    fun stop() = server.close()

    private fun load(unitId: Int) = AdView(context).apply {
        this.unitId = unitId
        size = AdSize.BANNER
        adListener = listener
    }.loadAd(AdRequest.Builder().build())

    @Test
    fun eachAuctionsEventsReachTheTagsServer() {
        initializeAdNetwork("demo-container")
        load(101)
        waitUntil { results.size == 1 }
        load(104)
        waitUntil { results.size == 2 }
        assertEquals(listOf("101 loaded", "104 Load Ad failed: No available ads"), results)

        val requestIds = server.requestsTo("core-api.example", "/bid").map { it.json().get("id").asString }
        // sent once, 5 s after the last event (earlier tests' controllers may still send theirs)
        val sent = server.await("tags.vallavik.io", "/v1/b") { it.body.contains(requestIds[1]) }.single().json()
        assertEquals("demo-container@android", sent.get("writeKey").asString)
        assertEquals("adnetwork", sent.get("typeSDK").asString)
        val events = sent.getAsJsonArray("batch").map { it.asJsonObject }
        // 101: core and dsp-one asked and both answered; 104: core asked, no bid
        assertEquals(
            listOf("bidRequest", "bidResponse", "bidRequest", "bidResponse", "bidWinner", "bidRequest", "bidError"),
            events.map { it.get("name").asString }
        )
        val adData = events.map { it.getAsJsonObject("context").get("adData") }
        assertEquals(requestIds[0], adData[4].asString)
        assertEquals(requestIds[1], adData[6].asString)
        assertEquals(requestIds[0], adData[0].asJsonObject.get("id").asString)
    }

    @Test
    fun aBlacklistedClientGetsNoAdAndAsksNoBid() {
        initializeAdNetwork("blocked-container")
        load(101)
        waitUntil { results.isNotEmpty() }

        assertEquals(listOf("101 Load Ad failed: Client is in blacklist"), results)
        assertTrue(server.requestsTo("core-api.example", "/bid").isEmpty())
    }
}
