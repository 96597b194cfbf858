package io.vallavik.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ProcessLifecycleOwner
import core.AnalyticsClient
import core.Integration
import io.vallavik.sdk.analytics.Options
import io.vallavik.sdk.analytics.Traits
import io.vallavik.sdk.internal.Logger
import io.vallavik.sdk.internal.Payload
import io.vallavik.sdk.internal.Properties
import io.vallavik.sdk.internal.Utils
import java.util.Date
import java.util.UUID

/**
 * The analytics engine. Each call builds a payload (its type, the event, name or user id, its
 * properties or traits, the anonymous id, a message id, an ISO 8601 timestamp, the client's
 * context and the options' integrations) and hands it to every step: the [steps] given, then the
 * destinations. It registers AnalyticsActivityLifeCycleCallbacks on the app and on the process
 * lifecycle, so the app's lifecycle events and screen views are tracked too.
 *
 * @param tag names the queue file and the preferences of this analytics
 * @param destinationOverrides the destinations, such as Integration.DEFAULT
 * @param bundledDestinations further destinations, by key
 */
class Analytics(
    val context: Context,
    internal val tag: String,
    internal val batchEndpoint: String,
    internal val writeKey: String,
    destinationOverrides: List<Integration<*>>,
    val client: AnalyticsClient,
    private val defaultOptions: Options,
    steps: MutableList<Integration<*>>,
    bundledDestinations: Map<String, Integration<*>>,
    private val traitsCache: Traits.Cache,
) {
    val lock = Any()
    val destinations: Map<String, Integration<*>> =
        bundledDestinations + destinationOverrides.associateBy { it.key }
    val steps: List<Integration<*>> = steps.apply { addAll(destinations.values) }
    internal val logger = Logger.with(Logger.LogLevel.DEBUG)

    init {
        destinations.values.forEach { it.initialize(this) }
        val callbacks = AnalyticsActivityLifeCycleCallbacks.Builder().build(this, Utils.getPackageInfo(context))
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(callbacks)
        // The process lifecycle takes observers on the main thread only.
        Handler(Looper.getMainLooper()).post { ProcessLifecycleOwner.get().lifecycle.addObserver(callbacks) }
    }

    fun track(event: String, properties: Properties? = null, options: Options? = null) =
        enqueue("track", options) {
            put("event", event)
            put("properties", properties ?: Properties())
        }

    fun identify(userId: String, traits: Traits? = null, options: Options? = null) =
        enqueue("identify", options) {
            put("userId", userId)
            put("traits", traits ?: Traits())
        }

    fun screen(name: String, properties: Properties? = null) =
        enqueue("screen", null) {
            put("name", name)
            put("properties", properties ?: Properties())
        }

    fun performRun(operation: IntegrationOperation) {
        synchronized(lock) {
            steps.forEach { operation.run(it) }
        }
    }

    /**
     * A screen call named by the activity's label.
     */
    fun recordScreenView(activity: Activity) {
        val activityInfo = activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
        screen(activityInfo.loadLabel(activity.packageManager).toString())
    }

    /**
     * Tracks "Application Installed" on the first launch, "Application Updated" when the app's
     * version changed since the last, and keeps the version for the next.
     */
    fun trackApplicationLifecycleEvents() {
        val packageInfo = Utils.getPackageInfo(context)
        val version = packageInfo.versionName
        val build = PackageInfoCompat.getLongVersionCode(packageInfo)
        val preferences = Utils.getVallaVikSharedPreferences(context, tag)
        val previousVersion = preferences.getString(VERSION_KEY, null)
        val previousBuild = preferences.getLong(BUILD_KEY, -1L)

        if (previousBuild == -1L) {
            track("Application Installed", Properties().apply {
                put("version", version)
                put("build", build.toString())
            })
        } else if (build != previousBuild) {
            track("Application Updated", Properties().apply {
                put("version", version)
                put("build", build.toString())
                put("previous_version", previousVersion)
                put("previous_build", previousBuild.toString())
            })
        }
        preferences.edit().putString(VERSION_KEY, version).putLong(BUILD_KEY, build).apply()
    }

    private fun enqueue(type: String, options: Options?, fill: Payload.() -> Unit) {
        val payload = Payload().apply {
            put("type", type)
            fill()
            put("anonymousId", traitsCache.get()?.anonymousId())
            put("messageId", UUID.randomUUID().toString())
            put("timestamp", Utils.toISO8601String(Date()))
            put("context", client)
            put("integrations", (options ?: defaultOptions).integrations())
        }
        synchronized(lock) {
            steps.forEach { it.enqueue(payload) }
        }
    }

    companion object {
        private const val VERSION_KEY = "version"
        private const val BUILD_KEY = "build"
    }
}
