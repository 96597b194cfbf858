package io.vallavik.sdk.adnetwork.models.bid

/**
 * Indicates the different start delays.
 */
internal class VideoStartDelay {

    /**
     * Zero and negatives are position flags. MID_ROLL is an ordinary positive value, so it reads as
     * four seconds.
     */
    companion object {
        /**
         * pre-roll
         */
        const val PRE_ROLL = 0

        /**
         * generic mid-roll
         */
        const val GENERIC_MID_ROLL = -1

        /**
         * generic post-roll
         */
        const val GENERIC_POST_ROLL = -2

        /**
         * mid-roll
         * For any value greater than zero streams is then in seconds and implies maximum duration, while -1 and -2 imply an unknown stream length.
         */
        const val MID_ROLL = 4
    }
}
