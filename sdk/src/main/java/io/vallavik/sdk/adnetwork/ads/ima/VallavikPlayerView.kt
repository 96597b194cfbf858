/*
 * Plays the video at contentUri in a media3 player and can insert client-side IMA ads from a VAST
 * tag. initializePlayer must run first, because the player it builds is what prepare needs. The
 * player's media source factory asks this view for an ads loader whenever a media item carries an
 * ads configuration. requestAd fetches a tag, then prepares playback with or without it. IMA
 * events and errors go to listener, and releasePlayer frees both the loader and the player while
 * saving the position.
 */
package io.vallavik.sdk.adnetwork.ads.ima

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import io.vallavik.sdk.adnetwork.ads.AdRequest
import io.vallavik.sdk.adnetwork.ads.AdSize
import io.vallavik.sdk.adnetwork.ads.VideoAdListener
import io.vallavik.sdk.adnetwork.ads.VideoAdLoader

@OptIn(UnstableApi::class)
class VallavikPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PlayerView(context, attrs, defStyleAttr), AdsLoader.Provider,
    AdEvent.AdEventListener,
    AdErrorEvent.AdErrorListener,
    com.google.ads.interactivemedia.v3.api.AdsLoader.AdsLoadedListener {

    var listener: VallavikPlayerViewListener? = null
    /**
     * Must be set before requestAd. While it is empty, requestAd returns without loading anything.
     */
    var contentUri: String = ""

    private var clientSideAdsLoader: AdsLoader? = null

    /**
     * releasePlayer stores these three values and prepare reads them back, so a fresh player
     * resumes at the same item and position. The first run starts at item 0, position 0.
     */
    private var currentItem: Int = 0
    private var playbackPosition: Long = 0
    private var playWhenReady = true

    fun initializePlayer() {
        // The view is passed as the ads loader provider and as the ad view provider, so ad
        // overlays are drawn in this PlayerView.
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setLocalAdInsertionComponents(this, this)

        val player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        setPlayer(player)
    }

    private fun prepare(vastTagUrl : String? = null) {
        // If initializePlayer has not run or the player was released, nothing is prepared.
        val player = this.player ?: return
        val mediaItemBuilder = MediaItem.Builder()
            .setUri(contentUri)
        // With a null or empty tag the item plays as content only, and getAdsLoader is not called.
        if (!vastTagUrl.isNullOrEmpty()) {
            mediaItemBuilder.setAdsConfiguration(MediaItem.AdsConfiguration.Builder(
                Uri.parse(
                    vastTagUrl
                )
            ).build())
        }

        player.apply {
            setMediaItem(mediaItemBuilder.build())
            setPlayWhenReady(this@VallavikPlayerView.playWhenReady)
            // The seek happens before prepare, so playback starts at the saved index and position.
            seekTo(currentItem, playbackPosition)
            prepare()
        }
    }

    fun requestAd(adUnitID: Int, adRequest: AdRequest, adSize: AdSize?) {
        if (contentUri.isEmpty()) return

        val videoAdLoader = VideoAdLoader.Builder(context, adUnitID, adSize).build()

        videoAdLoader.loadAd(adRequest)
        // Both outcomes prepare playback. A failed ad load still plays the content, just without
        // ads.
        videoAdLoader.listener = object : VideoAdListener {
            override fun onVideoAdLoaded(adUnitID: Int, vastTagUrl: String) {
                prepare(vastTagUrl)
                listener?.onImaAdsLoaded(adUnitID, vastTagUrl)
            }

            override fun onVideoAdFailedToLoad(adUnitID: Int, error: String) {
                prepare(null)
                listener?.onImaAdsFailedToLoad(adUnitID, error)
            }
        }
    }

    fun releasePlayer() {
        // The ads loader is detached from the player and released before the player itself is
        // released.
        clientSideAdsLoader?.apply {
            setPlayer(null)
            release()
        }
        clientSideAdsLoader = null

        player?.run {
            playbackPosition = this.currentPosition
            currentItem = this.currentMediaItemIndex
            this@VallavikPlayerView.playWhenReady = this.playWhenReady
            release()
        }
        player = null
    }
    /**
     * Each call builds a new IMA loader and releases the one before it. Only the latest is kept,
     * so releasePlayer can free it.
     */
    override fun getAdsLoader(adsConfiguration: MediaItem.AdsConfiguration): AdsLoader? {
        return ImaAdsLoader.Builder(context).setAdEventListener(this).setAdErrorListener(this)
                .build().apply {
                    // The new loader is tied to whichever player the view holds at this moment.
                    setPlayer(player)
                    clientSideAdsLoader?.release()
                    clientSideAdsLoader = this
                }
    }

    /**
     * Nothing is done here; ad playback is handled by ImaAdsLoader.
     */
    override fun onAdsManagerLoaded(adsManagerLoaderEvent: AdsManagerLoadedEvent?) {

    }

    override fun onAdEvent(adEvent: AdEvent?) {
        listener?.onAdEvent(adEvent)
    }

    override fun onAdError(adErrorEvent: AdErrorEvent?) {
        listener?.onAdErrorEvent(adErrorEvent)
    }

}
