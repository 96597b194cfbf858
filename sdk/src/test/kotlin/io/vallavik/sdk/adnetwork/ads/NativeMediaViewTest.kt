/*
 * Drives a NativeMediaView under Robolectric against the stub ad servers. Each test loads a native
 * ad through AdLoader, hands it to the view, and runs the main looper so the shadowed MediaPlayer
 * plays a 10-second file. Results are read from three places: the view's children and their icons,
 * the lifecycle callbacks recorded in events, and the tracker requests the StubServer receives.
 * Media info must be registered before the view gets the ad. Tracker reads wait for their count
 * because the requests arrive on server threads.
 */
package io.vallavik.sdk.adnetwork.ads

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import io.vallavik.sdk.R
import io.vallavik.sdk.initializeAdNetwork
import io.vallavik.sdk.startApp
import io.vallavik.sdk.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import stubs.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeMediaViewTest {
    /**
     * Closed in stop after each test; the requests it records are what every tracker and bid
     * assertion reads.
     */
    private val server = StubServer()
    private val context = startApp()
    /**
     * setup() takes the activity through create, start and resume, so a view set as its content is
     * attached and laid out once the looper runs.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * show registers media info under this key, so the ad's media file must resolve to this same
     * data source for the shadow player to prepare.
     */
    private val mediaFile = DataSource.toDataSource("https://ads.example/media/coffee.mp4")
    /**
     * Shared by the whole test; assertions usually drop the progress entries and check them by
     * count, since their values depend on the tick timing.
     */
    private val events = mutableListOf<String>()
    private val callbacks = object : VideoLifecycleCallbacks {
        override fun onVideoMute(isMuted: Boolean) { events += "mute $isMuted" }
        override fun onVideoResume() { events += "resume" }
        override fun onVideoPause() { events += "pause" }
        override fun onVideoError() { events += "error" }
        override fun onVideoEnd() { events += "end" }
        override fun onVideoStart(duration: Int) { events += "start $duration" }
        override fun onVideoProgress(position: Int) { events += "progress $position" }
    }

    @Before
    fun start() {
        initializeAdNetwork("demo-container")
    }

    @After
    fun stop() = server.close()

    /**
     * The callback fires after the bid and ad fetch complete off the test thread, so the helper
     * blocks in waitUntil until it has set ad.
     */
    private fun loadAd(unitId: Int): NativeAd {
        var ad: NativeAd? = null
        AdLoader.Builder(context, unitId).forNativeAd { ad = it }.build()
            .loadAd(AdRequest.Builder().build())
        waitUntil { ad != null }
        return ad!!
    }

    /** A view on screen, 640 wide, that gets the ad once it has loaded, as in an app. */
    private fun show(unitId: Int, media: MediaInfo = MediaInfo(10_000, 0)): NativeMediaView {
        // A MediaInfo of (10_000, 0) is a 10-second file that prepares at once.
        ShadowMediaPlayer.addMediaInfo(mediaFile, media)
        val view = NativeMediaView(activity)
        // Attached at 640×480 before the content arrives, so the view already has a width to scale
        // the video to.
        activity.setContentView(view, ViewGroup.LayoutParams(640, 480))
        val ad = loadAd(unitId)
        return view.apply {
            nativeAd = ad
            mediaContent = ad.mediaContent
            videoLifecycleCallbacks = callbacks
            showVideoController = true
            showDuration = true
            // mutedOnStart makes "mute true" the first recorded event and adds a /mute tracker in
            // every video test.
            mutedOnStart = true
        }
    }

    /** Runs the main looper, where the player and the view's progress loop run, for [millis]. */
    private fun play(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The controls are the view's second child, a group holding the play, pause and replay button
     * first and the mute button second; reordering the view's children breaks both accessors.
     */
    private val NativeMediaView.playButton get() = (getChildAt(1) as ViewGroup).getChildAt(0) as ImageView
    private val NativeMediaView.muteButton get() = (getChildAt(1) as ViewGroup).getChildAt(1) as ImageView
    /**
     * The resource id the drawable was created from, so icons compare directly to R.drawable ids.
     */
    private val ImageView.icon get() = shadowOf(drawable).createdFromResId

    /** The paths of the trackers received, once [count] have arrived. */
    private fun trackers(count: Int) = server.await("track.example", count = count).map { it.path }.sorted()

    @Test
    fun imageAdShowsItsMainImageAndOpensItsLinkOnTap() {
        val view = show(301)
        // The main image is the view's last child.
        val image = view.getChildAt(view.childCount - 1) as ImageView
        waitUntil { image.drawable is BitmapDrawable }
        image.performClick()

        // The image ad fetches only its main image from ads.example.
        assertEquals(listOf("/img/main.png"), server.requestsTo("ads.example").map { it.path })
        assertEquals(4, (image.drawable as BitmapDrawable).bitmap.width)
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://ads.example/landing", intent.dataString)
        // trackers(1) waits, since the click tracker is sent off the test thread.
        assertEquals(listOf("/click/301"), trackers(1))
    }

    @Test
    fun videoAdPlaysItsMediaFileAndReportsItsTrackers() {
        val view = show(302)
        // After 4 s of the 10 s file, 6 s remain, hence the "00:06" below.
        play(4000)
        // the texture takes the media file's 360/640 ratio; the duration counts down each second
        assertEquals(360, view.getChildAt(0).layoutParams.height)
        assertEquals(View.VISIBLE, view.durationView.visibility)
        assertEquals("00:06", view.durationView.text)
        assertEquals(R.drawable.ic_pause, view.playButton.icon)
        assertEquals(R.drawable.ic_mute, view.muteButton.icon)
        play(6000)

        assertEquals(R.drawable.ic_replay, view.playButton.icon)
        // A full play gives one start carrying the file's 10000 ms duration and one end.
        assertEquals(listOf("mute true", "start 10000", "mute true", "end"),
            events.filterNot { it.startsWith("progress") })
        assertEquals(9, events.count { it.startsWith("progress") })
        // Nine paths, sorted since they arrive in any order: the impression, viewable, start,
        // three quartiles, complete, and two mutes.
        assertEquals(
            listOf("/complete/302", "/firstQuartile/302", "/imp/302", "/midpoint/302", "/mute/302",
                "/mute/302", "/start/302", "/thirdQuartile/302", "/viewable/302"),
            trackers(9)
        )
        // The impression tracker must carry, as request_id, the id of the single bid request sent
        // to the core bidder.
        val requestId = server.requestsTo("core-api.example", "/bid").single().json().get("id").asString
        assertEquals("request_id=$requestId", server.requestsTo("track.example", "/imp/").single().query)
    }

    @Test
    fun buttonsPauseResumeMuteAndReplayWithTheirTrackers() {
        val view = show(302)
        play(2000)
        view.playButton.performClick()
        assertEquals(R.drawable.ic_play, view.playButton.icon)
        // paused past the progress loop's next tick, so playing again must start a new loop
        play(1500)
        view.playButton.performClick()
        assertEquals(R.drawable.ic_pause, view.playButton.icon)
        view.muteButton.performClick()
        assertEquals(R.drawable.ic_unmute, view.muteButton.icon)
        // The 2 s played before the pause plus these 8 s reach the 10 s end; the 1.5 s spent
        // paused does not count.
        play(8000)
        // once ended, pause is ignored and the play button replays, with the trackers read anew
        view.pause()
        assertEquals(R.drawable.ic_replay, view.playButton.icon)
        // The replay reports "resume" and plays the whole 10 s again, so the quartiles and
        // complete repeat while imp, start and viewable do not.
        view.playButton.performClick()
        play(10_000)

        assertEquals(
            listOf("mute true", "start 10000", "mute true", "pause", "resume", "mute false", "end", "resume",
                "end"),
            events.filterNot { it.startsWith("progress") }
        )
        // 17 = the 9 trackers of a full play, plus pause, resume and unmute, plus the replay's
        // resume, three quartiles and complete.
        assertEquals(
            listOf("/complete/302", "/complete/302", "/firstQuartile/302", "/firstQuartile/302", "/imp/302",
                "/midpoint/302", "/midpoint/302", "/mute/302", "/mute/302", "/pause/302", "/resume/302",
                "/resume/302", "/start/302", "/thirdQuartile/302", "/thirdQuartile/302", "/unmute/302",
                "/viewable/302"),
            trackers(17)
        )
    }

    @Test
    fun videoTapOpensTheAdAndReportsTheVastClickOnlyUntilTheEnd() {
        val view = show(302)
        play(1000)
        // Tapping the texture at 1 s opens the landing page and sends both /click and /videoclick.
        view.getChildAt(0).performClick()
        play(9000)
        // After the 10 s end, a tap still opens the page but sends only /click.
        view.getChildAt(0).performClick()

        // Drains every started activity until the queue returns null.
        val opened = generateSequence { shadowOf(context).nextStartedActivity }.map { it.dataString }
        assertEquals(listOf("https://ads.example/landing", "https://ads.example/landing"), opened.toList())
        // Waits for all 12 trackers, the 9 of a full play plus the 3 from the taps, before keeping
        // the click ones.
        assertEquals(listOf("/click/302", "/click/302", "/videoclick/302"), trackers(12).filter { "click" in it })
    }

    @Test
    fun aSourceThatFailsHidesTheViewAndReportsNotViewable() {
        var player: ShadowMediaPlayer? = null
        // Captures each player's shadow as it is created, so the test can raise an error on it.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        // a source that never prepares, then fails
        val view = show(302, MediaInfo(10_000, -1))
        player!!.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)

        // The source never prepared, so no start or progress events come before the error.
        assertEquals(View.GONE, view.visibility)
        assertEquals(listOf("mute true", "error"), events)
        // Without a start, neither start nor viewable is sent, only notviewable.
        assertEquals(listOf("/imp/302", "/mute/302", "/notviewable/302"), trackers(3))
    }

    @Test
    fun theHostsPauseAndResumeWaitForThePlayerAndDetachingReleasesIt() {
        var player: ShadowMediaPlayer? = null
        // EMULATE makes calls in a wrong player state act as on a device rather than being
        // ignored. A pause or start sent too early would therefore surface.
        ShadowMediaPlayer.setCreateListener { _, shadow ->
            player = shadow.apply { invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        }
        // still preparing, with no surface yet
        val view = show(302, MediaInfo(10_000, 500))
        // Preparation takes 500 ms, so these calls land before the player can pause or start; the
        // expected events hold no pause or error from them.
        view.pause()
        view.resume()
        play(2000)
        // while playing: one progress loop goes on
        view.resume()
        // The 500 ms of preparation plus 10 s of play end within these 10.5 s; a second progress
        // loop would push the progress count above 9.
        play(8500)

        assertEquals(listOf("mute true", "start 10000", "mute true", "resume", "end"),
            events.filterNot { it.startsWith("progress") })
        assertEquals(9, events.count { it.startsWith("progress") })
        // Replacing the content view detaches the media view, which must release its player into
        // the END state.
        activity.setContentView(View(activity))
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
    }

    @Test
    fun contentSetBeforeLayoutTakesTheViewsSizeAtLayout() {
        ShadowMediaPlayer.addMediaInfo(mediaFile, MediaInfo(10_000, 0))
        // Content is set while the views have no parent and no size.
        val views = listOf(302, 301).map { unitId ->
            val ad = loadAd(unitId)
            NativeMediaView(activity).apply {
                nativeAd = ad
                mediaContent = ad.mediaContent
            }
        }
        views.forEach {
            activity.setContentView(it, ViewGroup.LayoutParams(640, 480))
            // play(0) runs the pending layout, so the sizes are read after it.
            play(0)
        }

        // the video takes the file's ratio, the image fills the view
        assertEquals(640 to 360, views[0].getChildAt(0).run { width to height })
        assertEquals(640 to 480, views[1].run { getChildAt(childCount - 1) }.run { width to height })
    }
}
