package io.vallavik.sdk

import android.app.Application
import android.os.Looper
import android.provider.Settings
import io.vallavik.sdk.adnetwork.ads.AdViewController
import io.vallavik.sdk.adnetwork.api.BidRequestApiClient
import io.vallavik.sdk.adnetwork.api.CoreApiClient
import io.vallavik.sdk.adnetwork.models.bid.ApplicationInfo
import io.vallavik.sdk.adnetwork.models.bid.Device
import io.vallavik.sdk.internal.CappingManager
import io.vallavik.sdk.internal.Client
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tracking.TrackingReporter

/**
 * The app as a device starts it: Robolectric makes a new Application for each test, while the
 * SDK's singletons live as long as the process, so they start anew too; a device has an ANDROID_ID.
 */
fun startApp(): Application {
    val instance = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
    listOf(
        AdNetwork, CappingManager, Client, CoreApiClient, BidRequestApiClient, AdViewController,
        Device, ApplicationInfo, TrackingReporter
    ).forEach { instance.set(it, null) }
    val application = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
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
