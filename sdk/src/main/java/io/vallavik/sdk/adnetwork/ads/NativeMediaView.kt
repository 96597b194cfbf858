/*
 * Shows a native ad's media inside a FrameLayout. For video content it reads a MediaFile URL and
 * its size from the VAST XML, plays it with a MediaPlayer on a TextureView with play and mute
 * buttons and a remaining-time label, and reports VAST tracking URLs. For other content it loads
 * the main image with Glide. Assigning mediaContent starts the video path: it fills trackingList,
 * then setMediaFile prepares the player asynchronously, and the prepared listener starts playback
 * and the once-per-second progress coroutine. trackingList is shared state: its entries are
 * removed as they fire, cleared on completion and parsed again on replay.
 */
package io.vallavik.sdk.adnetwork.ads

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.Keep

import tracking.TrackingReporter

import com.bumptech.glide.Glide

import io.vallavik.sdk.R

import java.io.StringReader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import vast.VastParser

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Implements SurfaceTextureListener to hand each texture surface to the player, and
 * OnLayoutChangeListener to size the TextureView once this view and the media ratio are known.
 */
@Keep
class NativeMediaView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attributeSet, defStyle), TextureView.SurfaceTextureListener,
    View.OnLayoutChangeListener {

    private lateinit var textureView: TextureView
    /**
     * Written by mute and only read by unMute, which refreshes it when it is still 0; it never
     * changes the player's volume.
     */
    private var originalVolume = 0
    /**
     * Starts true and becomes false only in the prepared listener, so pause, resume and the
     * completion listener can tell whether prepare has succeeded.
     */
    private var hasError = true
    lateinit var nativeAd: NativeAd
    var videoLifecycleCallbacks: VideoLifecycleCallbacks? = null
    private lateinit var btnPlay: ImageView
    private lateinit var btnMute: ImageView
    private lateinit var mainImageView: ImageView
    private lateinit var mainImageUrl: String
    private lateinit var lnController: LinearLayout
    lateinit var durationView: TextView
    /**
     * Maps event keys read by this class (start, imp, pause, resume, mute, unmute, click,
     * complete, NotViewable and the three quartiles) to tracking URLs; quartile keys are removed
     * after they fire.
     */
    private var trackingList: HashMap<String, ArrayList<String>> = HashMap()
    private lateinit var vastParser: VastParser
    private var jobMediaPlayerOnSeekPosition: Job? = null
    var mScaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_XY
    /**
     * The setter touches lnController, which init assigns, so it can be set any time after
     * construction.
     */
    var showVideoController = false
        set(value) {
            lnController.visibility = if (value) View.VISIBLE else View.GONE
            field = value
        }
    var showDuration = false
    /**
     * Media height divided by media width, for example 360 / 640 = 0.5625; it stays 0 until
     * setMediaFile runs, and onLayoutChange skips while it is 0.
     */
    var ratio = 0f
    private val audioManager: AudioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    /**
     * A non-null value with video content takes the VAST path; anything else, including null,
     * takes the image path.
     */
    var mediaContent: NativeAd.MediaContent? = null
        set(value) {
            field = value
            if (field != null && field!!.hasVideoContent()) {
                vastParser = VastParser(field?.vastTag.toString())
                val xpp: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
                xpp.setInput(StringReader(vastParser.xml))
                var eventType: Int = xpp.eventType
                val map = LinkedHashMap<String, String>()
                var tagUrl = ""
                var tagWidth: Int
                var tagHeight: Int
                // Collects the MediaFile attributes and its URL from the VAST document
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (xpp.name == "MediaFile") {
                            // Every MediaFile writes into the same map, so with several MediaFile
                            // elements the last one's url wins, while an attribute that only an
                            // earlier element has is kept.
                            for (i in 0 until xpp.attributeCount) {
                                val nameAtt = xpp.getAttributeName(i)
                                val valueAtt = xpp.getAttributeValue(i)
                                map[nameAtt] = valueAtt
                            }
                            // Steps to the text event right after the start tag and treats its
                            // trimmed text as the media URL.
                            xpp.next()
                            tagUrl = xpp.text.trim()
                            map["url"] = tagUrl
                        }
                    }
                    eventType = xpp.next()
                }
                tagUrl = if(map["url"] == null) "" else map["url"].toString()
                // A missing width or height becomes 0; a value that is not an integer makes toInt
                // throw out of this setter.
                tagWidth = if(map["width"] == null) 0 else map["width"]!!.toInt()
                tagHeight = if(map["height"] == null) 0 else map["height"]!!.toInt()
                // Trackers are parsed before setMediaFile so that its catch block can report
                // NotViewable.
                trackingList = vastParser.parseTrackers()
                setMediaFile(tagUrl, tagWidth, tagHeight)

                // A second pass reports the text of every Impression element with the request id
                // as soon as the content is assigned, separately from the imp trackers that fire
                // on prepare.
                val tagName = "Impression"
                val trackerList = ArrayList<String>()
                val parser = XmlPullParserFactory.newInstance().newPullParser()
                parser.setInput(StringReader(vastParser.xml))
                var eventTypeImp = parser.eventType
                while (eventTypeImp != XmlPullParser.END_DOCUMENT) {
                    if (eventTypeImp == XmlPullParser.START_TAG && parser.name == tagName) {
                        parser.next()
                        trackerList.add(parser.text.trim())
                    }
                    eventTypeImp = parser.next()
                }
                trackerList.forEach { url ->
                    TrackingReporter.getInstance(context)
                        .report(url, field?.requestId.toString())
                }

            } else {
                mainImageUrl = field?.mainImage.toString()
                // The image view handles clicks through nativeAd directly, so nativeAd must be
                // assigned before the user can tap it.
                mainImageView = ImageView(context).apply {
                    adjustViewBounds = true
                    this.scaleType = mScaleType
                    setOnClickListener {
                        nativeAd.performAdClicked(context) {}
                    }
                }
                // Fills this view, also when the content is set before the first layout.
                mainImageView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                addView(mainImageView)
                Glide.with(context).load(mainImageUrl)
                    .into(mainImageView)
            }
        }
    var currentTime = 0
        get() = mediaPlayer.currentPosition
    var mutedOnStart: Boolean = true
        set(value) {
            field = value
            if (value)
                mute()
            else
                unMute()
        }
    private lateinit var mediaPlayer: MediaPlayer
    private var isPlaying = false
    /**
     * Every play or pause goes through this setter: it notifies the callbacks, starts or pauses
     * the player, swaps the icon and reports resume or pause trackers, so a replay also counts as
     * a resume.
     */
    private set(value) {
        field = value
        if (value)
            videoLifecycleCallbacks?.onVideoResume()
        else
            videoLifecycleCallbacks?.onVideoPause()
        val events = if (value) {
            mediaPlayer.start()
            btnPlay.setImageResource(R.drawable.ic_pause)
            trackingList["resume"]
        } else {
            mediaPlayer.pause()
            btnPlay.setImageResource(R.drawable.ic_play)
            trackingList["pause"]
        }
        events?.forEach {
            TrackingReporter.getInstance(context).report(it)
        }
    }
    private var isCompleted: Boolean = false

    /**
     * initController and initDuration add their views themselves. removeAllViews and the re-adds
     * then set the drawing order to video, controls, label, and each child keeps the layout params
     * it was first added with.
     */
    init {
        initController()
        initMediaPlayer()
        initDuration()
        removeAllViews()
        addView(textureView)
        addView(lnController)
        addView(durationView)
        addOnLayoutChangeListener(this)
    }

    fun pause() {
        // After completion pause is ignored, so the replay icon stays; before prepare there is
        // nothing to pause.
        if (isCompleted || hasError) return
        isPlaying = false
    }

    fun resume() {
        // Re-attaches a surface built from the current texture in case the player lost it while
        // the view was paused.
        textureView.surfaceTexture?.let { mediaPlayer.setSurface(Surface(it)) }
        initJobOnSeekListener()
        try {
            // Before prepare the prepared listener starts playback.
            if (!isCompleted && !hasError) {
                isPlaying = true
            }
        } catch (_: Exception) {
        }
    }

    private fun mute() {
        btnMute.setImageResource(R.drawable.ic_mute)
        // Saves the stream volume before silencing the player.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        mediaPlayer.setVolume(0f, 0f)
        videoLifecycleCallbacks?.onVideoMute(true)
        trackingList["mute"]?.forEach {
            TrackingReporter.getInstance(context).report(it)
        }
    }

    private fun unMute() {
        btnMute.setImageResource(R.drawable.ic_unmute)
        // Only the first unmute with no saved volume reads the stream volume.
        if (originalVolume == 0)
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // The player's volume is a 0 to 1 gain on the stream volume, so full gain plays at the
        // stream volume.
        mediaPlayer.setVolume(1f, 1f)
        videoLifecycleCallbacks?.onVideoMute(false)
        trackingList["unmute"]?.forEach {
            TrackingReporter.getInstance(context).report(it)
        }
    }

    /**
     * The player is released and not recreated, so this view cannot play again after detaching.
     * The texture is released here because onSurfaceTextureDestroyed returns false, which leaves
     * its release to this class.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        textureView.surfaceTextureListener = null
        textureView.removeOnLayoutChangeListener(this)
        textureView.surfaceTexture?.release()
        jobMediaPlayerOnSeekPosition?.cancel()
        mediaPlayer.release()
    }

    private fun initMediaPlayer() {
        textureView = TextureView(context)
        textureView.surfaceTextureListener = this
        textureView.addOnLayoutChangeListener(this)
        // Clicks before nativeAd is assigned do nothing. Click trackers fire only while
        // trackingList still has entries, so clicks after completion report none.
        textureView.setOnClickListener {
            if (!this::nativeAd.isInitialized)
                return@setOnClickListener
            nativeAd.performAdClicked(context) {}
            if (trackingList.isEmpty())
                return@setOnClickListener
            trackingList["click"]?.forEach {
                TrackingReporter.getInstance(context).report(it)
            }
        }

        mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()
            )
        }
        // On a normal end this reports complete, then clears all trackers so that late quartiles
        // cannot fire. It also shows the replay icon, which the play button uses to restart.
        mediaPlayer.setOnCompletionListener {
            // Completion without a successful prepare means playback failed
            if (hasError) {
                videoLifecycleCallbacks?.onVideoError()
                visibility = View.GONE
                return@setOnCompletionListener
            }
            trackingList["complete"]?.forEach {
                TrackingReporter.getInstance(context).report(it)
            }
            trackingList.clear()
            btnPlay.setImageResource(R.drawable.ic_replay)
            isCompleted = true
            jobMediaPlayerOnSeekPosition?.cancel()
            videoLifecycleCallbacks?.onVideoEnd()
        }
        mediaPlayer.setOnPreparedListener {
            // Cleared first so that pause, resume and completion treat the player as prepared from
            // here on.
            hasError = false
            mediaPlayer.start()
            // handler is null while the view is detached; in that case the label stays hidden.
            handler?.postDelayed(
                { durationView.visibility = if (showDuration) VISIBLE else GONE }, 100
            )
            videoLifecycleCallbacks?.onVideoStart(mediaPlayer.duration)
            if (mutedOnStart)
                mute()
            else
                unMute()
            btnPlay.visibility = VISIBLE
            btnMute.visibility = VISIBLE
            trackingList["start"]?.forEach {
                TrackingReporter.getInstance(context).report(it)
            }
            trackingList["imp"]?.forEach {
                TrackingReporter.getInstance(context).report(it)
            }
            initJobOnSeekListener()
        }
        mediaPlayer.setOnErrorListener { _, _, _ ->
            trackingList["NotViewable"]?.forEach {
                TrackingReporter.getInstance(context).report(it)
            }
            // Returning false makes MediaPlayer call the completion listener next; if prepare
            // never succeeded, that listener hides this view and reports onVideoError.
            false
        }
    }


    private fun initDuration() {
        durationView = TextView(context).apply {
            visibility = GONE
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            setTextColor(0xffffffff.toInt())
            textSize = 16F
        }
        // These params replace the label's own params when it is added, placing it at the bottom
        // end with 20 px margins.
        val llp = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            bottomMargin = 20
            marginEnd = 20
        }
        addView(durationView, llp)
    }

    private fun initController() {
        // One 45 by 45 px params object is shared by both buttons, and they sit in a horizontal
        // row at the bottom start.
        val llp = LayoutParams(45, 45).apply { marginStart = 10 }
        btnPlay = ImageView(context).apply {
            layoutParams = llp
            visibility = GONE
            setOnClickListener {
                // After completion the trackers are parsed again and the player seeks to 0, so a
                // replay reports start-of-run events such as quartiles once more.
                if (isCompleted) {
                    // Replay: restore the trackers that were consumed during the last run
                    trackingList = vastParser.parseTrackers()
                    isCompleted = false
                    mediaPlayer.seekTo(0)
                    this.setImageResource(R.drawable.ic_pause)
                    isPlaying = true
                    initJobOnSeekListener()
                } else {
                    // Otherwise the button toggles against the player's real state, and only
                    // restarts the progress loop when playback resumes.
                    isPlaying = !mediaPlayer.isPlaying
                    if (isPlaying) initJobOnSeekListener()
                }
            }
            // Starts with the pause icon because playback begins on its own once prepared.
            this.setImageResource(R.drawable.ic_pause)
        }

        btnMute = ImageView(context).apply {
            layoutParams = llp
            visibility = GONE
            setOnClickListener {
                mutedOnStart = !mutedOnStart
            }
        }

        lnController = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM or Gravity.START
            addView(btnPlay)
            addView(btnMute)
        }

        val controllerParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
            marginStart = 10
            bottomMargin = 10
        }
        addView(lnController, controllerParams)
    }

    private fun processTrackers(progress: Int) {
        // Only the highest quartile reached fires, and its key is then removed. If a seek jumps
        // from 20% to 55%, midpoint fires; later at 75% thirdQuartile fires, and firstQuartile
        // never does.
        if (isCompleted) return
        val type = when {
            progress >= 75 -> "thirdQuartile"
            progress >= 50 -> "midpoint"
            progress >= 25 -> "firstQuartile"
            else -> ""
        }
        val events = trackingList[type] ?: ArrayList()
        events.forEach {
            TrackingReporter.getInstance(context).report(it)
        }
        trackingList.remove(type)
    }

    private fun setMediaFile(mediaFileUrl: String, width: Int, height: Int) {
        try {
            // This view's width may still be 0 before the first layout; onLayoutChange then
            // resizes the texture, for example 1080 px wide with a ratio of 0.5625 gives 607 px
            // high.
            ratio = height.toFloat() / width
            val w = this.width
            val h = w * ratio
            textureView.layoutParams = LayoutParams(w, h.toInt())
            // reset returns the player to its idle state so that setDataSource is accepted when
            // new content is assigned.
            mediaPlayer.reset()
            mediaPlayer.setDataSource(mediaFileUrl)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            trackingList["NotViewable"]?.forEach {
                TrackingReporter.getInstance(context).report(it)
            }
            videoLifecycleCallbacks?.onVideoError()
        }
    }

    private fun calculateProgressPercentage(): Int {
        val duration = mediaPlayer.duration
        // Returns 0 before the duration is known; otherwise the value is an integer percentage,
        // for example 7600 ms of 30000 ms gives 25.
        if (duration == 0) return 0
        val elapsed = mediaPlayer.currentPosition
        return (elapsed * 100 / duration)
    }

    private fun initJobOnSeekListener() {
        // The first pass only samples progress. Reporting happens after each one-second delay,
        // using the percentage taken before that delay. The loop stops once the player is not
        // playing, so resume, replay and the play button start a new one.
        jobMediaPlayerOnSeekPosition?.cancel()
        // Once per second while playing: report progress, update the remaining time and fire quartile trackers
        jobMediaPlayerOnSeekPosition = CoroutineScope(Dispatchers.Main).launch {
            var percent = 0
            var isSeekBeforeDelay = false
            while (true) {
                if (isSeekBeforeDelay) {
                    videoLifecycleCallbacks?.onVideoProgress(mediaPlayer.currentPosition)
                    try {
                        // Remaining milliseconds shown as minutes and seconds, for example 95000
                        // ms becomes 95 s, shown as 01:35.
                        val tm = mediaPlayer.duration - mediaPlayer.currentPosition
                        val timeSec = tm / 1000
                        val minutes = timeSec / 60
                        val seconds = timeSec % 60
                        durationView.text = String.format("%02d:%02d", minutes, seconds)
                    } catch (_: Exception) {
                    }
                    if (percent >= 25) processTrackers(percent)
                }
                if (isActive.not()) break
                if (mediaPlayer.isPlaying.not()) break
                percent = calculateProgressPercentage()
                delay(1000L)
                isSeekBeforeDelay = true
            }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Each callback wraps the texture in a new Surface for the player.
        mediaPlayer.setSurface(Surface(surface))
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        mediaPlayer.setSurface(Surface(surface))
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning false means the TextureView does not release the texture; onDetachedFromWindow
        // releases it.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        mediaPlayer.setSurface(Surface(surface))
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Runs for both this view and the TextureView. It only sizes the texture while this view
        // is visible, the ratio is known and the texture has no size yet, so it does not override
        // a size already set.
        if (visibility != VISIBLE || ratio == 0F || textureView.width != 0 || textureView.height != 0)
            return
        val w = this.width
        val h = w * ratio
        textureView.layoutParams = LayoutParams(w, h.toInt())
    }
}
