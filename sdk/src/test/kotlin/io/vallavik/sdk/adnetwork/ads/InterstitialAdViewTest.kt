/*
 * Checks InterstitialAdView, which shows a loaded ad in a dialog whose content is the ad's
 * WebView. Each test runs startApp, loads the demo-container and builds a plain Activity to host
 * the view. The interstitial helper sets only the unit and the listener. The show helper loads the
 * ad, waits for a result and takes the latest dialog along with its WebView. As in the banner
 * tests, allowClick decides what the listener answers for a click, and loaded and failures collect
 * the load results.
 */
package io.vallavik.sdk.adnetwork.ads

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import io.vallavik.sdk.initializeAdNetwork
import io.vallavik.sdk.linkClick
import io.vallavik.sdk.startApp
import io.vallavik.sdk.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class InterstitialAdViewTest {
    private val server = StubServer()
    private val loaded = mutableListOf<Int>()
    private val failures = mutableListOf<String>()
    private var allowClick = true
    private val listener = object : AdListener {
        override fun onAdLoaded(adUnitID: Int) { loaded += adUnitID }
        override fun onAdFailedToLoad(adUnitID: Int, error: String) { failures += "$adUnitID: $error" }
        override fun shouldOverrideOnAdClicked(view: BaseAdView, uri: Uri?) = allowClick
    }
    /**
     * It is lateinit because the activity can only be built after startApp has run in start.
     */
    private lateinit var activity: Activity

    @Before
    fun start() {
        // startApp is called here rather than in a field initializer, so the activity below is
        // built in the fresh process state.
        startApp()
        initializeAdNetwork("demo-container")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stop() = server.close()

    /** Only the unit id is set: the size stays at its default. */
    private fun interstitial(unitId: Int) = InterstitialAdView(activity).apply {
        this.unitId = unitId
        adListener = listener
    }

    /** Loads [unitId]'s ad and returns the dialog it shows with the ad's WebView. */
    private fun show(unitId: Int): Pair<Dialog, WebView> {
        interstitial(unitId).loadAd(AdRequest.Builder().build())
        waitUntil { loaded.isNotEmpty() || failures.isNotEmpty() }
        val dialog = ShadowDialog.getLatestDialog()
        // The ad's WebView is the first child of the dialog's content frame.
        return dialog to dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    @Test
    fun theAdShowsInADialog() {
        val (dialog, webView) = show(101)

        assertEquals(listOf(101), loaded)
        assertTrue(dialog.isShowing)
        // an app window: current platforms refuse a toast window to an app
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, dialog.window!!.attributes.type)
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("dsp-one.example banner 101"))
    }

    @Test
    fun aFailedOrCancelledLoadReachesTheListener() {
        interstitial(999).loadAd(AdRequest.Builder().build())
        waitUntil { failures.size == 1 }
        // The cancel call comes right after loadAd starts, so the listener gets the cancellation
        // message and no dialog is shown.
        interstitial(101).apply { loadAd(AdRequest.Builder().build()) }.cancel()
        waitUntil { failures.size == 2 }

        assertEquals(
            listOf("999: Load Ad failed: Couldn't find any inventory",
                "101: InterstitialAd has been cancelled"),
            failures
        )
        assertTrue(loaded.isEmpty())
        // No dialog was shown at any point in this test.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aMessageFromTheAdPageClosesTheDialog() {
        val (dialog, webView) = show(101)

        // Finishing the page loads script that forwards the page's messages to the Android
        // interface.
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("Android.onReceiveMessage(event.data)"))
        (shadowOf(webView).getJavascriptInterface("Android") as InterstitialPopupAdView).onReceiveMessage("close")
        // The close message, passed to the InterstitialPopupAdView registered as Android,
        // dismisses the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aClickAsksTheListenerThenOpensTheBrowser() {
        val (dialog, webView) = show(101)
        val client = shadowOf(webView).webViewClient
        val request = linkClick("https://ads.example/landing")

        allowClick = false
        assertTrue(client.shouldOverrideUrlLoading(webView, request))
        // A refused click starts nothing and leaves the dialog showing.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(dialog.isShowing)

        allowClick = true
        assertTrue(client.shouldOverrideUrlLoading(webView, request))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://ads.example/landing", intent.dataString)
        // The browser intent carries FLAG_ACTIVITY_NEW_TASK, and the accepted click also closes
        // the dialog.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertFalse(dialog.isShowing)
    }
}
