package io.vallavik.sdk.adnetwork.ads

import androidx.media3.exoplayer.ima.ImaAdsLoader
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent

/** The IMA ads loader that a player view's provider built last (its private clientSideAdsLoader). */
fun imaAdsLoaderOf(view: Any) = view.javaClass.getDeclaredField("clientSideAdsLoader")
    .apply { isAccessible = true }.get(view) as ImaAdsLoader

/** Raises a STARTED ad event and a LOAD ad error through [adsLoader]'s listeners, as the IMA SDK does. */
fun raiseImaEvents(adsLoader: ImaAdsLoader) {
    adsLoader.adEventListener!!.onAdEvent(object : AdEvent {
        override fun getAd(): Ad? = null
        override fun getType() = AdEvent.AdEventType.STARTED
        override fun getAdData(): Map<String, String>? = null
    })
    adsLoader.adErrorListener!!.onAdError(object : AdErrorEvent {
        override fun getError() = AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_LOAD_TIMEOUT, "timeout")
        override fun getUserRequestContext(): Any? = null
    })
}
