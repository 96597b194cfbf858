/*
 * Tests AdIndexingLoader against a StubServer. setup fetches the content's indexing from the host
 * of the manifest's environment, with the write key as the query, and reports time codes or the
 * error. loadAd with a second inside a time code asks core-api for a bid with that code's keywords
 * and reports the ad and then its inventory as loaded. Each callback adds one string to events, so
 * the assertions check both which callbacks ran and their order.
 */
package io.vallavik.sdk

import io.vallavik.sdk.adnetwork.ads.AdListener
import io.vallavik.sdk.adnetwork.ads.NativeAd
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AdIndexingLoaderTest {
    private val server = StubServer()
    private val app = startApp()
    /**
     * Callbacks add to this list while the test thread reads it in waitUntil.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val setupListener = object : AdIndexingLoader.AdIndexingLoaderSetupListener {
        override fun onSetupSuccess(timeCodes: List<Int>) { events += "success $timeCodes" }
        override fun onSetupFailed(error: String) { events += "failed $error" }
        // A native ad is recorded by the title text of its first asset; any other ad, such as the
        // VAST tag of a video inventory, by its toString.
        override fun onAdLoad(ad: Any) { events += "ad ${(ad as? NativeAd)?.let { it.assets!![0].title!!.text } ?: ad}" }
    }
    private val adListener = object : AdListener {
        override fun onAdLoaded(adUnitID: Int) { events += "loaded $adUnitID" }
        override fun onAdFailedToLoad(adUnitID: Int, error: String) { events += "not loaded $adUnitID" }
    }

    @Before
    fun setUp() {
        // Vallavik is set up before each test, because the loaders are built on it; runBlocking
        // waits for the suspending setup.
        runBlocking { Vallavik.setup(app, Configuration.Builder(app).build()) }
    }

    @After
    fun stop() = server.close()

    /**
     * Returns only after setup has added one event, its success or failure callback.
     */
    private fun setup(contentId: String, inventoryId: Int) = AdIndexingLoader(app).also {
        val before = events.size
        it.setup(contentId, inventoryId, setupListener, adListener)
        waitUntil { events.size > before }
    }

    /**
     * The keywords of each bid request, read from the ext object of its JSON body.
     */
    private fun keywordsAsked() = server.requestsTo("core-api.example", "/bid")
        .map { it.json().getAsJsonObject("ext").get("keywords").asString }

    @Test
    fun aTimeCodeGetsANativeAdForItsKeywords() {
        val loader = setup("movie-1", 301)
        // 60-65 lasts under 11 s
        assertEquals(listOf("success [10, 25, 100]"), events)
        val indexing = server.requestsTo("indexing.example", "/sdk/v1/movie-1").single()
        // The indexing request carries the write key and nothing else in its query.
        assertEquals("writeKey=demo-write-key", indexing.query)

        loader.loadAd(12)
        // Three events: the setup success, the ad and its loaded callback.
        waitUntil { events.size == 3 }
        assertEquals(listOf("ad Fresh coffee", "loaded 301"), events.drop(1))
        assertEquals(listOf("coffee,morning"), keywordsAsked())
    }

    @Test
    fun eachTimeCodeIsAskedOnceAndOnlyInsideIt() {
        val loader = setup("movie-1", 301)
        listOf(12, 27, 32, 50, 110, 12, 33).forEach { loader.loadAd(it) }
        // Sorted, because the bids may finish in any order.
        waitUntil { events.count { it.startsWith("loaded") } == 3 }

        // 27 falls in 10-40 too, already asked; 50 in none; 12 and 33 again: asked
        assertEquals(listOf("breakfast", "coffee", "coffee,morning"), keywordsAsked().sorted())
    }

    @Test
    fun aVideoInventoryGetsAVastTagAnUnknownOneAsksNothingAndFailuresAreReported() {
        setup("movie-1", 999).loadAd(12)
        // Inventory 999 made no bid request at all.
        assertTrue(server.requestsTo("core-api.example", "/bid").isEmpty())
        setup("movie-1", 201).loadAd(12)
        // Four events: one setup callback for each of the two loaders, then the ad and its loaded
        // callback.
        waitUntil { events.size == 4 }
        assertEquals(listOf("ad https://ads.example/vast/201.xml", "loaded 201"), events.drop(2))
        assertEquals(listOf("coffee,morning"), keywordsAsked())

        events.clear()
        // Setting the manifest's environment to STAG moves the next indexing request to the
        // staging host.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("io.vallavik.sdk.ENVIRONMENT", "STAG")
        setup("unknown-movie", 301)
        // The setup failure is the only event, so no time codes were reported.
        assertEquals(listOf("failed Bad Request Unknown content"), events)
        assertEquals(1, server.requestsTo("staging-indexing.example", "/sdk/v1/unknown-movie").size)
    }
}
