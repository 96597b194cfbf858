/*
 * Hosts a media3 PlayerView that plays contentUri with client-side IMA ads. initializePlayer
 * builds an ExoPlayer whose media source factory gets an ImaAdsLoader through a provider.
 * requestAd then fetches a VAST tag through VideoAdLoader, and prepare attaches that tag to the
 * media item, or plays the content alone if the fetch fails. releasePlayer saves position, item
 * index and playWhenReady, and the next prepare restores them. prepare does nothing unless
 * initializePlayer has run first.
 */
package io.vallavik.sdk.adnetwork.ads

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.ui.PlayerView

class IMAPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val playerView: PlayerView = PlayerView(context)
    /**
     * Only releasePlayer writes these two fields, so the first prepare seeks to item 0 at position
     * 0.
     */
    private var currentItem: Int = 0
    private var playbackPosition: Long = 0L

    var contentUri: String = ""
    var playWhenReady: Boolean = true
    var listener: PlayerViewListener? = null

    private var clientSideAdsLoader: AdsLoader? = null

    init {
        playerView.layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)
        addView(playerView)
    }

    fun initializePlayer() {
        // Create an AdsLoader.
        val adsLoaderProvider = AdsLoader.Provider {
            // The loader forwards IMA event and error type names to the listener, and it is stored
            // so releasePlayer can detach and free it.
            val adsLoader = ImaAdsLoader.Builder(context).setAdEventListener { adEvent ->
                listener?.onAdEvent(adEvent?.type?.name)
            }.setAdErrorListener { adError ->
                listener?.onAdErrorEvent(adError.error.errorType.name)
            }.build()
            adsLoader.setPlayer(playerView.player)
            clientSideAdsLoader = adsLoader
            clientSideAdsLoader
        }

        // Set up a factory for media sources, passing the ads loader provider.
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setLocalAdInsertionComponents(adsLoaderProvider, playerView)

        val exoPlayer =
            ExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory).build()
        playerView.player = exoPlayer
    }

    fun requestAd(adUnitID: Int, adRequest: AdRequest, adSize: AdSize?) {
        // With no content to play, no ad is requested and no listener callback fires.
        if (contentUri.isEmpty()) return
        VideoAdLoader.Builder(context, adUnitID, adSize).build().apply {
            loadAd(adRequest)
            listener = object : VideoAdListener {
                override fun onVideoAdLoaded(adUnitID: Int, vastTagUrl: String) {
                    this@IMAPlayerView.prepare(vastTagUrl)
                    this@IMAPlayerView.listener?.onImaAdsLoaded(adUnitID, vastTagUrl)
                }

                // A failed ad load still calls prepare(null), so the content plays without ads.
                override fun onVideoAdFailedToLoad(adUnitID: Int, error: String) {
                    this@IMAPlayerView.prepare(null)
                    this@IMAPlayerView.listener?.onImaAdsFailedToLoad(adUnitID, error)
                }
            }
        }
    }

    private fun prepare(vastTagUrl: String? = null) {
        playerView.player?.let { player ->
            val mediaItemBuilder = MediaItem.Builder().setUri(contentUri)
            // A null or empty tag adds no ads configuration, and the item plays as plain content.
            if (!vastTagUrl.isNullOrEmpty()) {
                val adTagUri = Uri.parse(vastTagUrl)
                mediaItemBuilder.setAdsConfiguration(
                    MediaItem.AdsConfiguration.Builder(
                        adTagUri
                    ).build()
                )
            }

            Log.d("IMAPlayerView", "Prepare player")

            // Prepare the player with the source.
            player.setMediaItem(mediaItemBuilder.build())
            player.playWhenReady = playWhenReady
            // Seeking before prepare resumes from the state that releasePlayer saved.
            player.seekTo(currentItem, playbackPosition)
            player.prepare()
        }
    }

    fun releasePlayer() {
        // The loader is detached from the player before it is released, then cleared so a later
        // provider call can create a new one.
        clientSideAdsLoader?.let {
            it.setPlayer(null)
            it.release()
        }
        clientSideAdsLoader = null

        playerView.player?.apply {
            playbackPosition = currentPosition
            currentItem = currentMediaItemIndex
            this@IMAPlayerView.playWhenReady = this.playWhenReady
            release()
        }
        playerView.player = null
    }

    interface PlayerViewListener {
        fun onImaAdsLoaded(adUnitID: Int, vastTagUrl: String)
        fun onImaAdsFailedToLoad(adUnitID: Int, error: String)
        /**
         * Both methods have empty default bodies, so implementers may ignore these events.
         */
        fun onAdErrorEvent(errorTypeName: String?) {}
        fun onAdEvent(adEventName: String?) {}

    }
}
