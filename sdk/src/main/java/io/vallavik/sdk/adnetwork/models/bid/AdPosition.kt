package io.vallavik.sdk.adnetwork.models.bid

/**
 * Ad position codes. value is the numeric code, starting at 0.
 */
enum class AdPosition (val value: Int) {
    UNKNOWN(0),
    ABOVE_THE_FOLD(1),
    DEPRECATED(2),      // May or may not be initially visible depending on screen size/resolution
    BELOW_THE_FOLD(3),
    HEADER(4),
    FOOTER(5),
    SIDEBAR(6),
    FULL_SCREEN(7)
}
