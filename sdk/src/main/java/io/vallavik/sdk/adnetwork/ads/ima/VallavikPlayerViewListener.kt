/*
 * Callbacks from VallavikPlayerView for the ad-tag result and for forwarded IMA events, where the
 * event methods default to doing nothing.
 */
package io.vallavik.sdk.adnetwork.ads.ima

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent

interface VallavikPlayerViewListener {
    fun onImaAdsLoaded(adUnitID : Int, vastTagUrl : String)
    fun onImaAdsFailedToLoad(adUnitID : Int, error: String)
    fun onAdErrorEvent(adErrorEvent: AdErrorEvent?) {}
    fun onAdEvent(adEvent: AdEvent?) {}
}
