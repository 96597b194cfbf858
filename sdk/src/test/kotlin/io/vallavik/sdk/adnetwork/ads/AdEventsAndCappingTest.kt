/*
 * Checks the ad network's own event reports and its client blacklist through banner loads against
 * a stub server. The load helper builds a banner AdView for a unit and starts its load. The
 * listener appends one line per load result to results, so tests wait on the size of that list.
 * The ids of core bid requests identify auctions, and sentWith finds the tags upload whose body
 * mentions a given id, returning the body together with its batch events.
 */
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

    /**
     * Returns the ids in request order, one for each auction that reached the core bid endpoint.
     */
    private fun requestIds() = server.requestsTo("core-api.example", "/bid").map { it.json().get("id").asString }

    /** The events of the send that holds [requestId]'s (earlier tests' controllers may still send theirs). */
    private fun sentWith(requestId: String) = server.await("tags.vallavik.io", "/v1/b") { it.body.contains(requestId) }
        .single().json().let { sent -> sent to sent.getAsJsonArray("batch").map { it.asJsonObject } }

    @Test
    fun eachAuctionsEventsReachTheTagsServerUntilItTakesThem() {
        initializeAdNetwork("demo-container")
        load(101)
        waitUntil { results.size == 1 }
        load(104)
        waitUntil { results.size == 2 }
        // Unit 101 loads, while unit 104 gets no bid and fails with the no-ads message.
        assertEquals(listOf("101 loaded", "104 Load Ad failed: No available ads"), results)

        val requestIds = requestIds()
        // sent once, 5 s after the last event
        val (sent, events) = sentWith(requestIds[1])
        assertEquals("demo-container@android", sent.get("writeKey").asString)
        assertEquals("adnetwork", sent.get("typeSDK").asString)
        // 101: core and dsp-one asked and both answered; 104: core asked, no bid
        assertEquals(
            listOf("bidRequest", "bidResponse", "bidRequest", "bidResponse", "bidWinner", "bidRequest", "bidError"),
            events.map { it.get("name").asString }
        )
        val adData = events.map { it.getAsJsonObject("context").get("adData") }
        // Winner and error events carry only the request id as adData. Bid request events carry
        // the whole request object, including its id.
        assertEquals(requestIds[0], adData[4].asString)
        assertEquals(requestIds[1], adData[6].asString)
        assertEquals(requestIds[0], adData[0].asJsonObject.get("id").asString)

        // the events taken are not sent again; those of a failed send go with the next
        Thread.sleep(500) // the controller reads the answer
        // While the tags host fails, the third auction's upload holds only that auction's two
        // events.
        server.fail("tags.vallavik.io", "/v1/b", 503)
        load(104)
        waitUntil { results.size == 3 }
        assertEquals(2, sentWith(requestIds()[2]).second.size)
        Thread.sleep(500)
        server.succeed()
        load(104)
        waitUntil { results.size == 4 }
        // Once the host accepts again, the fourth upload carries the two unaccepted events plus
        // its own two, which makes four.
        assertEquals(4, sentWith(requestIds()[3]).second.size)
    }

    @Test
    fun aBlacklistedClientGetsNoAdAndAsksNoBid() {
        // With the blocked-container key, the load fails with the blacklist message and no bid
        // request reaches core.
        initializeAdNetwork("blocked-container")
        load(101)
        waitUntil { results.isNotEmpty() }

        assertEquals(listOf("101 Load Ad failed: Client is in blacklist"), results)
        assertTrue(server.requestsTo("core-api.example", "/bid").isEmpty())
    }
}
