package io.vallavik.sdk.adnetwork.models.bid

/**
 * value is the numeric code, starting at 1. Ordinals start at 0, so use value, not ordinal().
 */
enum class DeliveryMethod (val value: Int) {

    /***
     * Streaming delivery
     */
    STREAMING(1),

    /***
     * Progressive delivery
     */
    PROGRESSIVE(2),

    /***
     * Download delivery
     */
    DOWNLOAD(3)
}
