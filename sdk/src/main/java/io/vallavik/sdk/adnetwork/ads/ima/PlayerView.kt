/*
 * ExoPlayer view that plays content from contentUri and can wrap it with an ad fetched through
 * VideoAdLoader, using the IMA extension. initializePlayer must run first: it creates the player,
 * the data source factory and the content source that ad insertion reuses. When requestAd gets a
 * VAST tag URL, appendMediaSourceWithAds wraps the content in an AdsMediaSource and re-prepares
 * the player from the start. IMA loader and manager callbacks come back to this view, which
 * forwards them to listener.
 */
package io.vallavik.sdk.adnetwork.ads.ima

import android.content.Context
import android.net.Uri
import android.util.AttributeSet

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.ads.VideoAdListener
import io.vallavik.sdk.adnetwork.ads.VideoAdLoader

open class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : com.google.android.exoplayer2.ui.PlayerView(context, attrs, defStyleAttr),
        AdsLoader.AdsLoadedListener,
        AdErrorEvent.AdErrorListener,
        AdEvent.AdEventListener,
        AdsMediaSource.MediaSourceFactory {

    /**
     * Replaced on every loaded ad; isInitialized guards each release.
     */
    private lateinit var imaAdsLoader: ImaAdsLoader
    /**
     * Set by initializePlayer and reused as the content of every ad-wrapped source.
     */
    private var contentMediaSource: MediaSource? = null
    /**
     * Assigned in initializePlayer; buildMediaSource reads it, so calling that earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dataSourceFactory: DataSource.Factory
    private var imaAdsManager: AdsManager? = null

    /**
     * If true, video will be auto played.
     */
    var autoPlay: Boolean = false
    /**
     * Read only by initializePlayer, so set it before calling that.
     */
    var contentUri: String? = null

    var listener: ImaAdsLoadListener? = null

    fun initializePlayer() {
        // The new player is attached to this view before the content source is built.
        val player = ExoPlayerFactory.newSimpleInstance(context)
        setPlayer(player)

        val contentUri = Uri.parse(contentUri)
        dataSourceFactory = DefaultDataSourceFactory(
            context,
            Util.getUserAgent(context, "VallavikAdNetwork")
        )

        contentMediaSource = buildMediaSource(contentUri)

        // Position and autoPlay are applied before prepare, so playback starts on its own only
        // when autoPlay is true.
        player.seekTo(0)
        player.playWhenReady = autoPlay
        player.prepare(contentMediaSource)
    }

    private fun appendMediaSourceWithAds(vastTagUrl: String) {
        // Released before the ad arrived: there is no player to show it in.
        val player = player as? SimpleExoPlayer ?: return
        val uri = Uri.parse(vastTagUrl)
        // Each loaded ad creates a new ImaAdsLoader and releases the previous one, and
        // releasePlayer releases the latest.
        if (::imaAdsLoader.isInitialized) {
            imaAdsLoader.release()
        }
        // The ads loader gets the player before the ad-wrapped source is prepared below.
        imaAdsLoader = ImaAdsLoader(context, uri)
        imaAdsLoader.setPlayer(player)

        val adsLoader = imaAdsLoader.adsLoader
        // The safe call skips registration when no IMA loader is exposed.
        adsLoader?.run {
            addAdsLoadedListener(this@PlayerView)
            addAdErrorListener(this@PlayerView)
        }

        // This view serves both as the factory for ad media, through createMediaSource, and as the
        // view in which the ad UI is shown.
        val mediaSourceWithAds = AdsMediaSource(
            contentMediaSource,
            this,
            imaAdsLoader,
            this
        )
        player.apply {
            // The new source replaces the content source, so playback restarts from zero.
            seekTo(0)
            playWhenReady = autoPlay
            prepare(mediaSourceWithAds)
        }
    }

    private fun buildMediaSource(uri: Uri?): MediaSource {
        // Type comes from the URI: a path ending in ".m3u8" gives TYPE_HLS, ".mpd" gives
        // TYPE_DASH, and a plain ".mp4" falls to TYPE_OTHER and progressive playback.
        val type = Util.inferContentType(uri)
        return when (type) {
            C.TYPE_DASH -> DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            C.TYPE_SS -> SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
            else -> error("Unsupported type: $type")
        }
    }

    fun requestAd(
        adUnitID: Int,
        adRequest: AdRequest,
        adSize: AdSize?
    ) {
        // Each request builds its own loader.
        val videoAdLoader = VideoAdLoader.Builder(context, adUnitID, adSize).build()
        videoAdLoader.loadAd(adRequest)
        // These callbacks only see results delivered after this assignment.
        videoAdLoader.listener = object : VideoAdListener {
            override fun onVideoAdLoaded(adUnitID: Int, vastTagUrl: String) {
                // The player is re-prepared with ads before the outside listener is told.
                appendMediaSourceWithAds(vastTagUrl)
                listener?.onImaAdsLoaded(adUnitID, vastTagUrl)
            }

            override fun onVideoAdFailedToLoad(adUnitID: Int, error: String) {
                listener?.onImaAdsFailedToLoad(adUnitID, error)
            }
        }
    }

    fun releasePlayer() {
        if (::imaAdsLoader.isInitialized) {
            // The ads loader is detached from the player and released first, then the player is
            // released and cleared from the view.
            imaAdsLoader.setPlayer(null)
            imaAdsLoader.release()
        }
        player?.apply {
            release()
        }
        setPlayer(null)
    }

    override fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent?) {
        imaAdsManager = adsManagerLoadedEvent?.adsManager
        // Registering for errors and events before init lets the ad session's callbacks reach
        // listener.
        imaAdsManager?.run {
            addAdErrorListener(this@PlayerView)
            addAdEventListener(this@PlayerView)
            init()
        }
    }

    override fun onAdError(adErrorEvent: AdErrorEvent?) {
        listener?.onAdErrorEvent(adErrorEvent)
    }

    override fun onAdEvent(adEvent: AdEvent?) {
        listener?.onAdEvent(adEvent)
    }

    override fun createMediaSource(uri: Uri?): MediaSource {
        // Ad media go through the same type inference as the content.
        return buildMediaSource(uri)
    }

    override fun getSupportedTypes(): IntArray {
        // Ad media may be DASH, HLS or other types; SmoothStreaming is not listed.
        return intArrayOf(C.TYPE_DASH, C.TYPE_HLS, C.TYPE_OTHER)
    }
}
