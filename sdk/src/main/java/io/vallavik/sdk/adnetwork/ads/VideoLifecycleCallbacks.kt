package io.vallavik.sdk.adnetwork.ads

/**
 * Tells the app each step of the video that a NativeMediaView plays; times are in milliseconds.
 */
interface VideoLifecycleCallbacks {
    fun onVideoMute(isMuted: Boolean)
    fun onVideoResume()
    fun onVideoPause()
    /**
     * The video could not be played; the view has hidden itself.
     */
    fun onVideoError()
    fun onVideoEnd()
    fun onVideoStart(duration: Int)
    fun onVideoProgress(position: Int)
}
