/*
 * Builds the analytics module and, when a separate key is configured, starts the ad network for
 * the same context. setup must run before track, because analytics is a lateinit property that
 * only initAnalytics assigns. with() and the static track only fetch the holder's instance and
 * never run setup.
 */
package io.vallavik.sdk

import android.Manifest
import android.content.Context

import io.vallavik.sdk.internal.Logger
import io.vallavik.sdk.internal.Utils

class VallavikSDK(private val context: Context) {

    private var logger = Logger("VallavikSDK", Logger.LogLevel.DEBUG)
    private lateinit var analytics: Analytics

    /**
     * Construction throws IllegalArgumentException when the app lacks the INTERNET permission, so
     * creating the instance fails in that case.
     */
    init {
        if (!Utils.hasPermission(context, Manifest.permission.INTERNET)) {
            throw IllegalArgumentException("INTERNET permission is required.")
        }
    }

    fun track(event: String) {
        analytics.track(event)
    }

    private fun initAnalytics(writeKey: String) {
        // Each call builds a new Analytics and replaces the previous one, so calling setup again
        // swaps the tracker.
        analytics = Analytics.Builder(context, writeKey, logger).apply {
            nanosecondTimeStamps()
            collectDeviceID(true)
            defaultOptions(Options())
        }.build()
    }

    private fun initAdNetwork(writeKey: String) {
        AdNetwork.getInstance(context).initialize(writeKey)
    }

    companion object : SingletonHolder<VallavikSDK, Context>(::VallavikSDK) {
        internal fun setup(context: Context, configuration: Configuration): VallavikSDK {
            val instance = getInstance(context)
            val logger = instance.logger
            val writeKey = configuration.writeKey

            // This check runs before either module starts, so an empty key leaves analytics
            // unassigned.
            if (writeKey.isEmpty()) {
                throw IllegalStateException("Couldn't start VallavikSDK without writeKey." +
                                                "Please make sure vallavik_write_key is not empty in your string resource")
            }

            logger.debug("Init Analytics module...")
            instance.initAnalytics(writeKey)

            // A null ad key skips the ad network; any non-null key, even an empty one, goes to
            // AdNetwork.initialize, which returns before its fetch finishes.
            configuration.writeKeyForAdNetwork?.let {
                logger.debug("Init AdNetwork module...")
                instance.initAdNetwork(it)
            }

            return instance
        }

        fun with(context: Context) = getInstance(context)

        fun track(context: Context, event: String) {
            with(context).track(event)
        }
    }
}
