/*
 * Checks AdLoader for native ads and VideoAdLoader for video ads against a stub server loaded with
 * the demo-container. The native test reads the title, link, main image and request id from the
 * NativeAd handed to the forNativeAd callback. The video test records each VideoAdListener result
 * as a line and checks which units yield a VAST tag and which fail on format.
 */
package io.vallavik.sdk.adnetwork.ads

import io.vallavik.sdk.startApp
import io.vallavik.sdk.initializeAdNetwork
import io.vallavik.sdk.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class NativeAndVideoAdLoaderTest {
    private val server = StubServer()
    private val context = startApp()

    @Before
    fun start() {
        initializeAdNetwork("demo-container")
    }

    @After
    fun stop() = server.close()

    @Test
    fun nativeAdIsParsedFromTheWinningMarkup() {
        var nativeAd: NativeAd? = null
        // Unit 301 serves a native ad, and the callback receives the NativeAd parsed from the
        // winning markup.
        AdLoader.Builder(context, 301).forNativeAd { nativeAd = it }.build()
            .loadAd(AdRequest.Builder().build())
        waitUntil { nativeAd != null }

        val bidRequest = server.requestsTo("core-api.example", "/bid").single().json()
        val ad = nativeAd!!
        assertEquals("Fresh coffee", ad.assets!![0].title!!.text)
        assertEquals("https://ads.example/landing", ad.link!!.url)
        assertEquals("https://ads.example/img/main.png", ad.mediaContent.mainImage)
        // The media content's requestId matches the id of the single core bid request.
        assertEquals(bidRequest.get("id").asString, ad.mediaContent.requestId)
        assertEquals(false, ad.mediaContent.hasVideoContent())
    }

    @Test
    fun videoAdLoaderHandsTheVastTagOrTheFailureToItsListener() {
        val results = mutableListOf<String>()
        val listener = object : VideoAdListener {
            override fun onVideoAdLoaded(adUnitID: Int, vastTagUrl: String) { results += "$adUnitID $vastTagUrl" }
            override fun onVideoAdFailedToLoad(adUnitID: Int, error: String) { results += "$adUnitID $error" }
        }
        // a custom video size made before leaves the standard one as it is
        AdSize.forCustomVideo(1280, 720)
        // Builds the loader through the companion build function with an empty block, and sets the
        // listener before loadAd.
        VideoAdLoader.build(context, 201, AdSize.VIDEO) {}.apply { this.listener = listener }
            .loadAd(AdRequest.Builder().build())
        waitUntil { results.size == 1 }
        // With a null size, unit 101 fails with its video format message and sends no core bid
        // request, so only one bid request remains below.
        VideoAdLoader.Builder(context, 101, null).build().apply { this.listener = listener }
            .loadAd(AdRequest.Builder().build())
        waitUntil { results.size == 2 }

        assertEquals(
            listOf("201 https://ads.example/vast/201.xml",
                "101 Load Ad failed: Inventory not support this format: video"),
            results
        )
        val video = server.requestsTo("core-api.example", "/bid").single().json()
            .getAsJsonArray("imp")[0].asJsonObject.getAsJsonObject("video")
        // The video impression keeps the standard width of 480 despite the custom video size made
        // earlier.
        assertEquals(480, video.get("w").asInt)
    }
}
