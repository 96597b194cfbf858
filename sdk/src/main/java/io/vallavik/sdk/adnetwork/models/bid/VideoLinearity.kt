package io.vallavik.sdk.adnetwork.models.bid

/**
 * Indicates the different linearities.
 */
internal class VideoLinearity {

    /**
     * These are plain Int constants rather than an enum, so they assign directly to
     * Video.linearity.
     */
    companion object {
        /**
         * video ad plays during consumption of host video
         */
        const val IN_STREAM = 1

        /**
         * text or product placement comes over existing video
         */
        const val OVERLAY = 2
    }
}
