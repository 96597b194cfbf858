/*
 * Checks the start driven by App Startup. Setting up InitializationProvider makes the SDK read its
 * write key and environment from the manifest metadata and run setup by itself. The launch helper
 * creates the provider, then drives the main looper until the Vallavik instance reports ad network
 * inventories, which marks the end of that setup. The flushedEvents helper forces an upload and
 * returns the events of the single batch. Tests change the metadata and stored preferences before
 * launch, since the start reads them there.
 */
package io.vallavik.sdk

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.startup.StartupException
import io.vallavik.sdk.example.ExampleActivity
import io.vallavik.sdk.internal.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VallavikStartTest {
    private val server = StubServer()
    private val app = startApp()

    @After
    fun stop() = server.close()

    /** App Startup, as at the app's launch, and the wait for the setup it launches. */
    private fun launch(): Vallavik {
        // Creating the provider runs the registered initializers as at app launch. The setup they
        // begin finishes later, so the code waits for it.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val vallavik = Vallavik.getInstance(app)
        waitUntil { vallavik.getAdNetworkInventories().isNotEmpty() }
        return vallavik
    }

    /**
     * The host defaults to the production tags host, and the staging test passes its own. The
     * single() call fails if more than one upload arrives.
     */
    private fun flushedEvents(host: String = "tags.vallavik.io") = Vallavik.performFlush(app).let {
        server.await(host, "/v1/batch").single().json().getAsJsonArray("batch").map { it.asJsonObject }
    }

    @Test
    fun appStartupSetsUpVallavikFromTheManifest() {
        val vallavik = launch()

        assertTrue(vallavik.getAdNetworkInventories().map { it.id }.containsAll(listOf(101, 201, 301)))
        // The manifest's key names the container demo-container, and it is requested exactly once.
        assertEquals(1, server.requestsTo("core-api.example", "/container/demo-container").size)
        vallavik.track("Started")
        assertTrue(flushedEvents().any { it.get("event")?.asString == "Started" })
    }

    @Test
    fun aMissingWriteKeyFailsTheStart() {
        // Removes the write key from the package metadata before the provider reads it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.remove("io.vallavik.sdk.WRITE_KEY")

        val error = assertThrows(StartupException::class.java) {
            Robolectric.setupContentProvider(InitializationProvider::class.java)
        }
        // StartupException wraps the SDK's error, so the message is searched along the whole cause
        // chain.
        assertTrue(generateSequence<Throwable>(error) { it.cause }
            .any { it.message.orEmpty().contains("The Vallavik SDK was initialized incorrectly") })
    }

    @Test
    fun theManifestsEnvironmentAndAnEarlierVersionAreHeeded() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("io.vallavik.sdk.ENVIRONMENT", "STAG")
        // Stores version 0.9 and build 41 as the earlier install under this write key's
        // preferences. The start then reports Application Updated with them as previous_version
        // and previous_build, and the build arrives as the string "41".
        Utils.getVallaVikSharedPreferences(app, "demo-write-key").edit()
            .putString("version", "0.9").putLong("build", 41).apply()
        launch()

        // The update event is the only event in that upload.
        val updated = flushedEvents("staging-tags.vallavik.io").single()
        assertEquals("Application Updated", updated.get("event").asString)
        assertEquals("0.9", updated.getAsJsonObject("properties").get("previous_version").asString)
        assertEquals("41", updated.getAsJsonObject("properties").get("previous_build").asString)
    }

    @Test
    fun theAppsLifecycleIsTracked() {
        launch()
        // The deep link's query has one parameter with a value and one with an empty value.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.app/promo?code=SPRING&empty="))
        // Takes the example activity through setup, pause and stop, so the app is opened and then
        // left.
        Robolectric.buildActivity(ExampleActivity::class.java, link).setup().pause().stop()
        // the process counts as stopped 700 ms after its last activity stops
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val events = flushedEvents()
        // The install event comes first, then the deep link, the Home screen, the open, and the
        // backgrounding caused by the idle below.
        assertEquals(
            listOf("Application Installed", "Deep Link Opened", "Home", "Application Opened", "Application Backgrounded"),
            events.map { (it.get("event") ?: it.get("name")).asString }
        )
        val deepLink = events[1].getAsJsonObject("properties")
        assertEquals("SPRING", deepLink.get("code").asString)
        assertEquals("https://example.app/promo?code=SPRING&empty=", deepLink.get("url").asString)
        // The parameter with an empty value is left out of the properties, while the url keeps it.
        assertTrue(!deepLink.has("empty"))
        val opened = events[3].getAsJsonObject("properties")
        // This open is the first of the process, and its from_background flag is false.
        assertEquals(false, opened.get("from_background").asBoolean)
        assertTrue(opened.has("version") && opened.has("build"))
    }
}
