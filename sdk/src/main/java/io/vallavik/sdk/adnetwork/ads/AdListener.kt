package io.vallavik.sdk.adnetwork.ads

import android.net.Uri

interface AdListener {

    /**
     * Listener interface for responding to the loading state of ads.
     */

    fun onAdLoaded(adUnitID: Int)

    fun onAdFailedToLoad(adUnitID: Int, error: String)

    /**
     * Called when an ad is clicked. Do not override this using a lambda function, instead use the
     * full anonymous interface.
     *
     * @return True if should allow AdView default to handle response by opening a Uri, or false to handle yourself
     */
    fun shouldOverrideOnAdClicked(view: BaseAdView, uri: Uri?): Boolean {
        return true
    }

}
