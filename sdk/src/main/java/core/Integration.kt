package core

import android.app.Activity
import android.os.Bundle
import io.vallavik.sdk.Analytics
import io.vallavik.sdk.internal.Payload

/**
 * A destination of the analytics payloads (T: what it sends them through), which the app's
 * activity lifecycle reaches too, through IntegrationOperation.
 */
abstract class Integration<T> {
    /**
     * The destination's key in Analytics.destinations and in the options' integrations.
     */
    abstract val key: String

    /**
     * Called by each Analytics that the destination serves, before any payload.
     */
    open fun initialize(analytics: Analytics) {}

    open fun enqueue(payload: Payload) {}

    /**
     * Sends what the destination holds.
     */
    open fun flush() {}

    open fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    open fun onActivityStarted(activity: Activity) {}
    open fun onActivityResumed(activity: Activity) {}
    open fun onActivityPaused(activity: Activity) {}
    open fun onActivityStopped(activity: Activity) {}
    open fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    open fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /**
         * The SDK's own destination, "vallavik.io".
         */
        val DEFAULT: Integration<*> = VallavikIntegration()
    }
}
