/*
 * Integer placement codes numbered 1 to 5, matching the Int type of Video.placement.
 */
package io.vallavik.sdk.adnetwork.models.bid

/**
 * Indicates the different ad placements.
 */
internal class VideoPlacement {

    companion object {
        const val IN_STREAM = 1
        const val IN_BANNER = 2
        const val IN_ARTICLE = 3
        const val IN_FEED = 4
        const val FLOATING = 5
    }
}
