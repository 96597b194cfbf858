/*
 * Checks banner AdViews end to end against a stub server: auction choice, XML attributes,
 * passback, failure messages and click handling. Before each test the demo-container is loaded
 * through initializeAdNetwork. The bannerView helper makes a view with a given unit and size. The
 * load helper starts the load, waits until either listener list changes and returns the HTML last
 * given to the view's first child WebView. The allowClick field is what the listener answers to
 * shouldOverrideOnAdClicked, so a test can flip it between two clicks.
 */
package io.vallavik.sdk.adnetwork.ads

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import io.vallavik.sdk.startApp
import io.vallavik.sdk.R
import io.vallavik.sdk.initializeAdNetwork
import io.vallavik.sdk.linkClick
import io.vallavik.sdk.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AdViewTest {
    private val server = StubServer()
    private val context: Application = startApp()
    private val loaded = mutableListOf<Int>()
    private val failures = mutableListOf<String>()
    /**
     * The listener reads this field when the click happens, not when the listener is built.
     */
    private var allowClick = true
    private val listener = object : AdListener {
        override fun onAdLoaded(adUnitID: Int) { loaded += adUnitID }
        override fun onAdFailedToLoad(adUnitID: Int, error: String) { failures += "$adUnitID: $error" }
        override fun shouldOverrideOnAdClicked(view: BaseAdView, uri: Uri?) = allowClick
    }

    @Before
    fun start() {
        initializeAdNetwork("demo-container")
    }

    @After
    fun stop() = server.close()

    private fun bannerView(unitId: Int?, size: AdSize?) = AdView(context).apply {
        this.unitId = unitId
        this.size = size
        adListener = listener
    }

    private fun load(view: AdView): String {
        view.loadAd(AdRequest.Builder().build())
        waitUntil { loaded.isNotEmpty() || failures.isNotEmpty() }
        // The ad's WebView is the view's first child, and lastLoadDataWithBaseURL is the shadow's
        // record of its last loadDataWithBaseURL call.
        return shadowOf(view.getChildAt(0) as WebView).lastLoadDataWithBaseURL.data
    }

    @Test
    fun bannerShowsTheHighestBidAboveTheFloor() {
        // a custom banner made before leaves the standard size as it is
        AdSize.forCustomBanner(728, 90)
        val view = bannerView(101, AdSize.BANNER)
        val html = load(view)

        assertEquals(listOf(101), loaded)
        // dsp-one bids 2.5, core 1.5: both pass the floor of 1.0, the higher wins
        assertTrue(html, html.contains("dsp-one.example banner 101"))
        // The request sent to dsp-one describes the standard banner width of 320 and carries
        // container_id 7 under ext.aicactusads.
        val bidRequest = server.requestsTo("dsp-one.example", "/bid").single().json()
        val banner = bidRequest.getAsJsonArray("imp")[0].asJsonObject.getAsJsonObject("banner")
        assertEquals(320, banner.get("w").asInt)
        assertEquals(7, bidRequest.getAsJsonArray("imp")[0].asJsonObject.getAsJsonObject("ext")
            .getAsJsonObject("aicactusads").get("container_id").asInt)

        // a new load replaces the ad shown
        loaded.clear()
        // Clearing loaded makes load wait for the second result. A single child shows that the old
        // WebView was replaced, not joined by a second one.
        load(view)
        assertEquals(1, view.childCount)
    }

    @Test
    fun bannerFromXmlTakesTheDirectDealFirst() {
        // The unit id and size come from the acAdUnitId and acAdSize attributes, with the size
        // given by its constant name.
        val attributes = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.acAdUnitId, "103")
            .addAttribute(R.attr.acAdSize, "MEDIUM_RECTANGLE")
            .build()
        val view = AdView(context, attributes).apply { adListener = listener }
        assertEquals(103, view.unitId)
        assertEquals(AdSize.MEDIUM_RECTANGLE, view.size)

        val html = load(view)

        // dsp-two has the direct deal: its 0.9 wins over dsp-one's 9.0; dsp-gone is in no
        // container platform, and is not asked
        assertTrue(html, html.contains("dsp-two.example banner 103"))
        assertEquals(listOf(103), loaded)
    }

    @Test
    fun aPassbackUrlIsFetchedAndShownInstead() {
        // Unit 102's winning bid is a passback URL. Its page is fetched once from ads.example and
        // shown in place of markup.
        val html = load(bannerView(102, AdSize.BANNER))

        assertTrue(html, html.contains("Passback ad 102"))
        assertEquals(1, server.requestsTo("ads.example", "/passback/102.html").size)
        assertEquals(listOf(102), loaded)
    }

    @Test
    fun failuresReachTheListenerWithTheirMessage() {
        // A missing unit or size fails at once, so no wait is needed, and a null unit is reported
        // as -1.
        bannerView(null, AdSize.BANNER).loadAd(AdRequest.Builder().build())
        bannerView(101, null).loadAd(AdRequest.Builder().build())
        assertEquals(
            listOf("-1: Load Ad failed: missing Ad unit ID or size", "101: Load Ad failed: missing Ad unit ID or size"),
            failures
        )
        failures.clear()

        // Unit 999 is in no inventory, and unit 201 does not support the banner format.
        bannerView(999, AdSize.BANNER).loadAd(AdRequest.Builder().build())
        waitUntil { failures.size == 1 }
        bannerView(201, AdSize.BANNER).loadAd(AdRequest.Builder().build())
        waitUntil { failures.size == 2 }
        // its only bid with markup, 4.99, is under the floor of 5.0: dsp-one's 6.0 has only a
        // notice link
        bannerView(105, AdSize.BANNER).loadAd(AdRequest.Builder().build())
        waitUntil { failures.size == 3 }

        assertEquals(
            listOf("999: Load Ad failed: Couldn't find any inventory",
                "201: Load Ad failed: Inventory not support this format: banner",
                "105: Load Ad failed: No available ads"),
            failures
        )
        assertTrue(loaded.isEmpty())
    }

    @Test
    fun aClickAsksTheListenerThenOpensTheUrl() {
        val view = bannerView(101, AdSize.BANNER)
        load(view)
        val webView = view.getChildAt(0) as WebView
        val client = shadowOf(webView).webViewClient
        val request = linkClick("https://ads.example/landing")

        allowClick = false
        // The client handles the link in both cases. While the listener answers false, no activity
        // is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request))
        assertNull(shadowOf(context).nextStartedActivity)

        allowClick = true
        assertTrue(client.shouldOverrideUrlLoading(webView, request))
        // Once the listener answers true, the view starts an ACTION_VIEW intent for the link.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://ads.example/landing", intent.dataString)
    }
}
