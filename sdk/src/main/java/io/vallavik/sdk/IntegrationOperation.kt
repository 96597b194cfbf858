/*
 * Wraps each Activity lifecycle callback as an operation that Analytics.performRun applies to
 * every step in order, under its lock. The companion factories capture the callback's arguments,
 * so a single operation can be run on each integration in turn.
 */
package io.vallavik.sdk

import android.app.Activity
import android.os.Bundle
import core.Integration

/**
 * An activity lifecycle callback, which Analytics.performRun runs on each of its steps.
 */
fun interface IntegrationOperation {
    /**
     * run forwards to the matching open method of the integration; Integration's defaults do
     * nothing.
     */
    fun run(integration: Integration<*>)

    companion object {
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
            IntegrationOperation { it.onActivityCreated(activity, savedInstanceState) }

        fun onActivityStarted(activity: Activity) = IntegrationOperation { it.onActivityStarted(activity) }

        fun onActivityResumed(activity: Activity) = IntegrationOperation { it.onActivityResumed(activity) }

        fun onActivityPaused(activity: Activity) = IntegrationOperation { it.onActivityPaused(activity) }

        fun onActivityStopped(activity: Activity) = IntegrationOperation { it.onActivityStopped(activity) }

        fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
            IntegrationOperation { it.onActivitySaveInstanceState(activity, outState) }

        fun onActivityDestroyed(activity: Activity) = IntegrationOperation { it.onActivityDestroyed(activity) }
    }
}
