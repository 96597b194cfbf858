/*
 * Drives AnalyticsActivityLifeCycleCallbacks by hand with one activity, using an Analytics whose
 * only destination is a recording Integration that keeps the event value of each payload it gets.
 * Creating and starting the activity records Application Installed and then Application Opened,
 * stopping it records Application Backgrounded, and starting it again records Application Opened
 * once more.
 */
package io.vallavik.sdk

import android.app.Activity
import core.AnalyticsClient
import core.Integration
import io.vallavik.sdk.analytics.Options
import io.vallavik.sdk.analytics.Traits
import io.vallavik.sdk.internal.Payload
import io.vallavik.sdk.internal.Utils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsActivityLifeCycleCallbacksTest {

    @Test
    fun withoutTheProcessLifecycleTheActivitiesOpenAndBackgroundTheApp() {
        val app = startApp()
        val events = mutableListOf<Any?>()
        val recorder = object : Integration<Unit>() {
            override val key = "recorder"
            override fun enqueue(payload: Payload) { events += payload["event"] }
        }
        // The traits are cached with a fresh anonymous id before Analytics is built, because
        // traits.get()!! throws when the cache is empty.
        val traits = Traits.Cache(app, "lifecycle").apply { set(Traits.create()) }
        val analytics = Analytics(
            app, "lifecycle", "https://tags.vallavik.io/v1/batch", "lifecycle", listOf(recorder),
            AnalyticsClient[app, traits.get()!!, false], Options(), mutableListOf(), mapOf(), traits
        )
        val callbacks = AnalyticsActivityLifeCycleCallbacks(
            analytics, Utils.getPackageInfo(app), true, false, false, false
        )
        // get returns the activity without running its lifecycle, so only the calls below reach
        // the callbacks.
        val activity = Robolectric.buildActivity(Activity::class.java).get()

        callbacks.onActivityCreated(activity, null)
        callbacks.onActivityStarted(activity)
        callbacks.onActivityStopped(activity)
        callbacks.onActivityStarted(activity)

        assertEquals(
            listOf("Application Installed", "Application Opened", "Application Backgrounded", "Application Opened"),
            events
        )
    }
}
