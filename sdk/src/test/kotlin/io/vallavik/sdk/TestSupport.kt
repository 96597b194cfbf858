package io.vallavik.sdk

import android.Manifest
import android.app.Application
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.WebResourceRequest
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import io.vallavik.sdk.adnetwork.ads.AdViewController
import io.vallavik.sdk.adnetwork.api.BidRequestApiClient
import io.vallavik.sdk.adnetwork.api.CoreApiClient
import io.vallavik.sdk.adnetwork.models.bid.ApplicationInfo
import io.vallavik.sdk.adnetwork.models.bid.Device
import io.vallavik.sdk.internal.CappingManager
import io.vallavik.sdk.internal.Client
import iplookup.IpInfoProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tracking.TrackingReporter

/**
 * A new app process: Robolectric makes a new Application for each test, while the SDK's
 * singletons, App Startup's and the process lifecycle's live as long as the process, so they start
 * anew too. A device has an ANDROID_ID, and grants the INTERNET permission that the manifest asks.
 */
fun startApp(): Application {
    val instance = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
    listOf(
        Vallavik, AdNetwork, CappingManager, Client, CoreApiClient, BidRequestApiClient, AdViewController,
        Device, ApplicationInfo, TrackingReporter, IpInfoProvider
    ).forEach { instance.set(it, null) }
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    val processLifecycle = ProcessLifecycleOwner.get()
    ProcessLifecycleOwner::class.java.getDeclaredField("registry").apply { isAccessible = true }
        .set(processLifecycle, LifecycleRegistry(processLifecycle))
    val application = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
    shadowOf(application).grantPermissions(Manifest.permission.INTERNET)
    return application
}

/**
 * Runs the main looper (where the SDK hands its results) until [condition] holds, or fails after
 * [timeoutMillis].
 */
fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Loads the ad network's container for [writeKey] as an app's start does, and waits for it. */
fun initializeAdNetwork(writeKey: String): AdNetwork {
    val adNetwork = AdNetwork.getInstance(RuntimeEnvironment.getApplication())
    adNetwork.initialize(writeKey)
    waitUntil { adNetwork.container() != null }
    return adNetwork
}

/** The request a WebView gives its client when a link of the page is tapped. */
fun linkClick(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
