package io.vallavik.sdk.adnetwork.models.bid

/**
 * Supported video protocols.
 */
class Protocol {
    /**
     * These are the integer codes sent on the wire. Their numbers do not follow version order
     * (VAST_4 = 7 comes after VAST_3_WRAPPER = 6), so never compare them by size.
     */
    companion object {
        /**
         * VAST 1.0
         */
        const val VAST_1 = 1

        /**
         * VAST 2.0
         */
        const val VAST_2 = 2

        /**
         * VAST 3.0
         */
        const val VAST_3 = 3

        /**
         * VAST 1.0 Wrapper
         */
        const val VAST_1_WRAPPER = 4

        /**
         * VAST 2.0 Wrapper
         */
        const val VAST_2_WRAPPER = 5

        /**
         * VAST 3.0 Wrapper
         */
        const val VAST_3_WRAPPER = 6

        /**
         * VAST 4.0
         */
        const val VAST_4 = 7

        /**
         * VAST 4.0 Wrapper
         */
        const val VAST_4_WRAPPER = 8

        /**
         * DAAST 1.0
         */
        const val DAAST_1 = 9

        /**
         * DAAST 1.0 Wrapper
         */
        const val DAAST_1_WRAPPER = 10
    }
}
