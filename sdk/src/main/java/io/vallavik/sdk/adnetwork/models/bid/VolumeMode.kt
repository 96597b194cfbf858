package io.vallavik.sdk.adnetwork.models.bid

/**
 * Modes for gathering volume.
 */
internal enum class VolumeMode(val value: Int) {

    /**
     * no data (default)
     */
    NONE(0),

    /**
     * based on arithmetic mean
     */
    AVERAGE(1),

    /**
     * based on highest pixel value
     */
    PEAK(2),

    /**
     * based on LUFS
     */
    LOUDNESS(3),

    /**
     * based on custom method
     */
    CUSTOM(4);
}
