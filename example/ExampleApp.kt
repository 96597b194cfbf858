package io.vallavik.sdk.example

import android.Manifest
import androidx.startup.InitializationProvider
import io.vallavik.sdk.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StubServer

/**
 * Starts the SDK the way an app's process does, with Robolectric as the host: the app of
 * example/AndroidManifest.xml launches, App Startup runs DiInitializer and VallavikInitializer, and
 * the setup they launch talks to the stand-in servers of stubs/. Prints what the setup returned.
 *
 * mvn -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun launch() {
        StubServer().use {
            val app = RuntimeEnvironment.getApplication()
            // granted at installation, as the manifest asks
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
            Robolectric.setupContentProvider(InitializationProvider::class.java)

            val setupLog = { ShadowLog.getLogsForTag("Vallavik").lastOrNull { it.msg.startsWith("Vallavik") } }
            waitUntil(30_000) { setupLog() != null }
            println(setupLog()!!.msg)
        }
    }
}
