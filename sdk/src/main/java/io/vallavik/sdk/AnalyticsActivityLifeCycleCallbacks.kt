/*
 * Turns Android activity callbacks into app-level analytics events. Each activity callback first
 * hands the activity to analytics.performRun as an IntegrationOperation. When
 * useNewLifecycleMethods is false, the callback also calls the matching DefaultLifecycleObserver
 * method itself with stubOwner; otherwise those methods run only if something registers this
 * object as a lifecycle observer. onCreate arms the state once, then onStart and onStop count
 * started activities and report "Application Opened" when the count rises to 1 and "Application
 * Backgrounded" when it falls to 0. Deep links and screen views are reported on activity creation
 * and start when their flags are set.
 */
package io.vallavik.sdk

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.vallavik.sdk.internal.Properties
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class AnalyticsActivityLifeCycleCallbacks(
    private val analytics: Analytics,
    private val packageInfo: PackageInfo,
    private val shouldTrackApplicationLifecycleEvents: Boolean,
    private val useNewLifecycleMethods: Boolean,
    private val trackDeepLinks: Boolean,
    private val shouldRecordScreenView: Boolean,
) : Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    /**
     * Guards onCreate so its one-time setup and analytics.trackApplicationLifecycleEvents run at
     * most once per instance.
     */
    private val trackedApplicationLifecycleEvents = AtomicBoolean(false)
    /**
     * Starts at 1, not 0, so onStart fires no "Application Opened" event until onCreate has reset
     * it to 0.
     */
    private val numberOfActivities = AtomicInteger(1)
    private val isChangingActivityConfigurations = AtomicBoolean(false)

    /**
     * True only between the first onCreate and the first "Application Opened" event, marking a
     * cold launch.
     */
    private val firstLaunch = AtomicBoolean(false)

    /**
     * Lets the observer methods be called directly from the activity callbacks; its lifecycle
     * ignores added observers and always reports DESTROYED.
     */
    private val stubOwner = object : LifecycleOwner {
        override val lifecycle = object : Lifecycle() {
            override fun addObserver(observer: LifecycleObserver) {
                // no-op
            }

            override fun removeObserver(observer: LifecycleObserver) {
                // no-op
            }

            override val currentState: State
                get() = State.DESTROYED
        }
    }


    override fun onStart(owner: LifecycleOwner) {
        if (!shouldTrackApplicationLifecycleEvents) {
            return
        }
        val numActivities = numberOfActivities.incrementAndGet()
        // Only the 0-to-1 transition counts as opening. Example: onCreate sets 0, the first
        // onStart makes 1 and fires; a second activity starting makes 2 and fires nothing.
        if (numActivities != 1 || isChangingActivityConfigurations.get()) {
            return
        }

        val properties = Properties()
        // Version and build are attached only on the cold launch, not on returns from background.
        if (firstLaunch.get()) {
            properties.putValue("version", packageInfo.versionName)
            // From API 28 the long version code is sent as a string; older versions send the int
            // versionCode, so the property's type differs by API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                properties.putValue("build", packageInfo.getLongVersionCode().toString())
            } else {
                properties.putValue("build", packageInfo.versionCode)
            }
        }
        // getAndSet clears the flag, so the first event has from_background false and every later
        // one has true.
        properties.putValue("from_background", !firstLaunch.getAndSet(false))
        analytics.track("Application Opened", properties)
    }

    override fun onStop(owner: LifecycleOwner) {
        if (!shouldTrackApplicationLifecycleEvents) {
            return
        }
        val numActivities = numberOfActivities.decrementAndGet()
        // Pairs with onStart. Example: one activity stops, 1 becomes 0, and "Application
        // Backgrounded" is sent; the next start brings it back to 1 and sends "Application Opened"
        // again.
        if (numActivities == 0 && !isChangingActivityConfigurations.get()) {
            analytics.track("Application Backgrounded")
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        // getAndSet runs first, so the guard is consumed even when lifecycle tracking is off.
        if (!trackedApplicationLifecycleEvents.getAndSet(true) && shouldTrackApplicationLifecycleEvents) {
            numberOfActivities.set(0)
            firstLaunch.set(true)
            analytics.trackApplicationLifecycleEvents()
        }
    }


    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        analytics.performRun(IntegrationOperation.onActivityCreated(activity, savedInstanceState))
        if (!useNewLifecycleMethods) {
            onCreate(stubOwner)
        }
        if (this.trackDeepLinks) {
            this.trackDeepLink(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (shouldRecordScreenView) {
            analytics.recordScreenView(activity)
        }
        analytics.performRun(IntegrationOperation.onActivityStarted(activity))
        // With the flag false, each activity start also drives the process-level counter through
        // onStart.
        if (!useNewLifecycleMethods) {
            onStart(stubOwner)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        analytics.performRun(IntegrationOperation.onActivityResumed(activity))
        if (!useNewLifecycleMethods) {
            onResume(stubOwner)
        }

    }

    override fun onActivityPaused(activity: Activity) {
        analytics.performRun(IntegrationOperation.onActivityPaused(activity))

        if (!useNewLifecycleMethods) {
            onPause(stubOwner)
        }

    }


    override fun onActivityStopped(activity: Activity) {
        analytics.performRun(IntegrationOperation.onActivityStopped(activity))

        if (!useNewLifecycleMethods) {
            onStop(stubOwner)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        analytics.performRun(IntegrationOperation.onActivitySaveInstanceState(activity, outState))
    }

    override fun onActivityDestroyed(activity: Activity) {
        analytics.performRun(IntegrationOperation.onActivityDestroyed(activity))

        if (!useNewLifecycleMethods) {
            onDestroy(stubOwner)
        }
    }

    /**
     * Sends "Deep Link Opened" only for activities launched with an intent that carries a data
     * URI.
     */
    private fun trackDeepLink(activity: Activity) {
        val intent = activity.intent
        if (intent == null || intent.data == null) {
            return
        }
        val properties = Properties()
        val referrer = activity.referrer
        if (referrer != null) {
            properties.putReferrer(referrer.toString())
        }
        val uri = intent.data
        if (uri != null) {
            try {
                // Copies each query parameter with a non-empty value into the properties under its
                // own name.
                for (key in uri.queryParameterNames) {
                    val value = uri.getQueryParameter(key)
                    if (!value.isNullOrEmpty()) {
                        properties.put(key, value)
                    }
                }
            } catch (e: Exception) {
                // A failure while reading parameters is logged, and the event is still sent with
                // whatever was collected plus the full URL.
                analytics.logger.error(e,"failed to get uri prams for $uri")
            }

            properties.put("url", uri.toString())
            analytics.track("Deep Link Opened", properties)
        }
    }


    /**
     * Every option is fixed to true here, so build always yields callbacks that rely on being
     * registered as a lifecycle observer.
     */
    class Builder {
        private val shouldTrackApplicationLifecycleEvents = true
        private val useNewLifecycleMethods = true
        private val trackDeepLinks = true
        private val shouldRecordScreenView = true

        fun build(
            analytics: Analytics,
            packageInfo: PackageInfo
        ): AnalyticsActivityLifeCycleCallbacks {
            return AnalyticsActivityLifeCycleCallbacks(
                analytics,
                packageInfo,
                shouldTrackApplicationLifecycleEvents,
                useNewLifecycleMethods,
                trackDeepLinks,
                shouldRecordScreenView,
            )
        }
    }

}
