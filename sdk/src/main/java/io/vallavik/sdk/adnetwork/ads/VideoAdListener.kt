package io.vallavik.sdk.adnetwork.ads

/**
 *  Base listener for Video Ads
 */

interface VideoAdListener {

    /**
     * Called when VAST tag URL is successfully fetched
     * @param vastTagUrl VAST tag URL fetched.
     */
    fun onVideoAdLoaded(adUnitID: Int, vastTagUrl: String)

    /**
     * Failure counterpart of onVideoAdLoaded; the error arrives as plain text.
     */
    fun onVideoAdFailedToLoad(adUnitID: Int, error: String)
}
