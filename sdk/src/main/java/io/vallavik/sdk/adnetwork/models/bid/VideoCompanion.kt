package io.vallavik.sdk.adnetwork.models.bid

/**
 * Companion Type values in bid request.
 */
internal enum class VideoCompanion(val value: Int) {

    /**
     * Companion shown at the same time as the video
     */
    CONCURRENT(0),

    /**
     * Companion shown as an end card
     */
    END_CARD(1);
}
