package androidx.media3.exoplayer.ima

import android.content.Context
import android.net.Uri
import androidx.media3.common.AdPlaybackState
import androidx.media3.common.AdViewProvider
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import java.io.IOException

/**
 * Stand-in for media3's IMA extension (media3-exoplayer-ima), which no registry serves: a plain
 * ads loader that plays no ad and fetches nothing. It keeps the ad tag it is started with, reports
 * an ad playback state without ads so the content plays, and holds the listeners it is built with,
 * to which the IMA ad events and errors it is given go.
 */
class ImaAdsLoader private constructor(
    val adEventListener: AdEvent.AdEventListener?,
    val adErrorListener: AdErrorEvent.AdErrorListener?
) : AdsLoader {

    /** The ad tag of the last start. */
    var adTagUri: Uri? = null
        private set

    override fun setPlayer(player: Player?) {}

    override fun release() {}

    override fun setSupportedContentTypes(vararg contentTypes: Int) {}

    override fun start(
        adsMediaSource: AdsMediaSource,
        adTagDataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: AdsLoader.EventListener
    ) {
        adTagUri = adTagDataSpec.uri
        eventListener.onAdPlaybackState(AdPlaybackState(adsId))
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {}

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {}

    override fun handlePrepareError(
        adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int, exception: IOException
    ) {}

    class Builder(context: Context) {
        private var adEventListener: AdEvent.AdEventListener? = null
        private var adErrorListener: AdErrorEvent.AdErrorListener? = null

        fun setAdEventListener(adEventListener: AdEvent.AdEventListener) = apply { this.adEventListener = adEventListener }

        fun setAdErrorListener(adErrorListener: AdErrorEvent.AdErrorListener) = apply { this.adErrorListener = adErrorListener }

        fun build() = ImaAdsLoader(adEventListener, adErrorListener)
    }
}
