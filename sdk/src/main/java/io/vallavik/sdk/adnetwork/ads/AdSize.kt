package io.vallavik.sdk.adnetwork.ads

enum class AdSize(
    var width: Int,
    var height: Int
) {

    BANNER(320, 50),
    FULL_BANNER(468, 60),
    LARGE_BANNER(320, 100),
    RECTANGLE(250, 250),
    MEDIUM_RECTANGLE(300, 250),
    VIDEO(480, 360),
    TEST(400,100),
    CUSTOM_VIDEO(480, 360),
    CUSTOM_BANNER(320, 50);

    companion object {
        /**
         * A width or height of zero or less falls back to 480×360. The size is kept in
         * CUSTOM_VIDEO, so VIDEO stays as it is.
         */
        fun forCustomVideo(width: Int, height: Int): AdSize {
            val size = CUSTOM_VIDEO
            size.width = if (width > 0) width else 480
            size.height = if (height > 0) height else 360
            return size
        }

        /**
         * A width or height of zero or less falls back to 320×50. The size is kept in
         * CUSTOM_BANNER, so BANNER stays as it is.
         */
        fun forCustomBanner(width: Int, height: Int): AdSize {
            val size = CUSTOM_BANNER
            size.width = if(width > 0) width else 320
            size.height = if(height > 0) height else 50
            return size
        }
    }


}
