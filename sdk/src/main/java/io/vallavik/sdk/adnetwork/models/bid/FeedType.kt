package io.vallavik.sdk.adnetwork.models.bid

/**
 * value is the numeric code, starting at 1, unlike the ordinal.
 */
enum class FeedType (val value: Int) {
    MUSIC_SERVICE(1),   // Feed directly from the music service provider
    BROADCAST(2),       // Feed from on-air audio broadcast
    PODCAST(3)          // Generic podcast feed
}
