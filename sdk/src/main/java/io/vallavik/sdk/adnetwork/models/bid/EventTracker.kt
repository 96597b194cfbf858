package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * event and methods are fixed at construction. event takes an EventType code, and methods takes
 * one or more EventMethod codes.
 */
class EventTracker(@SerializedName("event") private val eventType: Int, @SerializedName("methods") private val methods: Array<Int>) {

    @SerializedName("ext")
    var extension: Any? = null

    /**
     * These codes are plain Int constants rather than an enum, so they can go straight into the
     * Int eventType.
     */
    class EventType {
        /* impression
           “impression” must include fraction field when
           used with "ad" vxMethod.

           The vxMethod field (eventmethod) are ignored for
           this event
        */
        companion object {
            const val IMPRESSION = 1
            const val VIEWABLE_MRC_50 = 2 /* viewable_mrc50
                                             Viewable media >= 50% in view
                                             for continuous duration of two seconds
                                          */
            const val VIEWABLE_MRC_100 = 3 /* viewable_mrc100
                                              Viewable media == 100% in view
                                              for continuous duration of two seconds
                                           */
            const val VIEWABLE_VIDEO_50 = 4 /* viewable_video50
                                               Viewable video/audio >= 50% in view for
                                               the continuous duration of two seconds
                                            */
        }
    }

    /**
     * Codes for the methods array. One tracker can list several of them.
     */
    class EventMethod {
        companion object {
            const val IMAGE = 1 // Image-pixel tracking -- URL provided will contain the image pixel and tracking will occur at a time specified by the ad.
            const val JAVASCRIPT = 2 // Javascript-based tracking -- URL provided will contain a Javascript resource and tracking will occur using the custom extension
        }
    }
}
