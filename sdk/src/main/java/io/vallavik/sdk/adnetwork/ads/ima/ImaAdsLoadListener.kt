/*
 * Callbacks PlayerView uses to report ad loading and to forward IMA errors and events; the event
 * methods default to no-ops.
 */
package io.vallavik.sdk.adnetwork.ads.ima

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent

interface ImaAdsLoadListener {
    fun onImaAdsLoaded(adUnitID: Int, vastTagUrl: String)
    fun onImaAdsFailedToLoad(adUnitID: Int, error: String)
    fun onAdErrorEvent(adErrorEvent: AdErrorEvent?) {}
    fun onAdEvent(adEvent: AdEvent?) {}
}
