/*
 * Checks that VallavikPlayerView plays its content with an IMA video ad when a bid returns one,
 * and plays the content alone when a request fails. It also checks that the playback position
 * survives releasePlayer followed by initializePlayer. The listener turns each callback into a
 * string in results. The stub ImaAdsLoader records the ad tag that the player's media item starts
 * it with, and the StubServer counts the bid requests.
 */
package io.vallavik.sdk.adnetwork.ads.ima

import android.net.Uri
import androidx.media3.exoplayer.ExoPlayer
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.ads.imaAdsLoaderOf
import io.vallavik.sdk.adnetwork.ads.raiseImaEvents
import io.vallavik.sdk.initializeAdNetwork
import io.vallavik.sdk.startApp
import io.vallavik.sdk.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class VallavikPlayerViewTest {
    private val server = StubServer()
    private val context = startApp()

    @Before
    fun start() {
        initializeAdNetwork("demo-container")
    }

    @After
    fun stop() = server.close()

    @Test
    fun playsTheContentWithTheVideoAdOrAloneAndResumesAfterRelease() {
        val results = mutableListOf<String>()
        val view = VallavikPlayerView(context)
        // Each callback appends one entry, so the size of results counts the callbacks received;
        // errors are recorded by their IMA error type's name.
        view.listener = object : VallavikPlayerViewListener {
            override fun onImaAdsLoaded(adUnitID: Int, vastTagUrl: String) { results += "$adUnitID $vastTagUrl" }
            override fun onImaAdsFailedToLoad(adUnitID: Int, error: String) { results += "$adUnitID $error" }
            override fun onAdEvent(adEvent: AdEvent?) { results += adEvent!!.type.name }
            override fun onAdErrorEvent(adErrorEvent: AdErrorEvent?) { results += adErrorEvent!!.error.errorType.name }
        }
        view.initializePlayer()
        // Sent before contentUri is set; the bid count at the end shows it reached no bidder.
        view.requestAd(201, AdRequest.Builder().build(), AdSize.VIDEO)
        view.contentUri = "https://ads.example/content.mp4"
        view.requestAd(201, AdRequest.Builder().build(), AdSize.VIDEO)
        waitUntil { results.isNotEmpty() }
        val adsLoader = imaAdsLoaderOf(view)
        // The loader only records its tag when the player starts it, after the media item is set,
        // so the test waits for that.
        waitUntil { adsLoader.adTagUri != null }
        val vastTag = Uri.parse("https://ads.example/vast/201.xml")
        // The VAST URL reported to the listener becomes the media item's ad tag.
        assertEquals(vastTag, view.player!!.currentMediaItem!!.localConfiguration!!.adsConfiguration!!.adTagUri)
        assertEquals(vastTag, adsLoader.adTagUri)
        // The listener receives these events as STARTED and LOAD, the second and third results.
        raiseImaEvents(adsLoader)

        val player = view.player as ExoPlayer
        player.seekTo(5_000)
        // Releasing must keep the 5000 ms position for the next player.
        view.releasePlayer()
        assertTrue(player.isReleased)
        view.initializePlayer()
        // Unit 101 fails with its inventory's format error, the fourth result; the new player then
        // gets content with no ads configuration.
        view.requestAd(101, AdRequest.Builder().build(), null)
        waitUntil { results.size == 4 }

        assertNull(view.player!!.currentMediaItem!!.localConfiguration!!.adsConfiguration)
        // The new player resumes at the 5000 ms saved before the release.
        assertEquals(5_000, view.player!!.currentPosition)
        assertEquals(
            listOf("201 https://ads.example/vast/201.xml", "STARTED", "LOAD",
                "101 Load Ad failed: Inventory not support this format: video"),
            results
        )
        // the request without content asked for no ad
        assertEquals(1, server.requestsTo("core-api.example", "/bid").size)
    }
}
