/*
 * Holds the SDK's write keys and the target environment, read from the app's manifest metadata.
 * Configuration.build creates a Builder, applies the caller's block (which can only change
 * environment), and then calls Builder.build. Builder.build reads the required write key and fails
 * if it is missing, while the ad network key is optional and becomes null on any failure.
 * batchEndpoint is derived from the chosen environment, defaulting to production.
 */
package io.vallavik.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

class Configuration(
    val writeKey: String,
    val writeKeyForAdNetwork: String?,
    val environment: Environment = Environment.PRODUCTION,
) {
    /**
     * Where the analytics batches of this environment go.
     */
    val batchEndpoint: String
        get() = environment.batchEndpoint

    /**
     * Each environment carries the batch endpoint used by batchEndpoint.
     */
    enum class Environment(val batchEndpoint: String) {
        PRODUCTION("https://tags.vallavik.io/v1/batch"),
        STAGING("https://staging-tags.vallavik.io/v1/batch"),
        TEST("https://test-tags.vallavik.io/v1/batch"),
    }

    companion object {
        private const val WRITE_KEY_METADATA = "io.vallavik.sdk.WRITE_KEY"
        private const val WRITE_KEY_ADNETWORK_METADATA = "io.vallavik.sdk.WRITE_KEY_ADNETWORK"

        fun build(
            context: Context,
            block: Builder.() -> Unit
        ): Configuration {
            return Builder(context).apply {
                block()
            }.build()
        }
    }

    class Builder(
        private val context: Context
    ) {
        var environment: Environment = Environment.PRODUCTION

        /**
         * Reads the application's manifest metadata bundle. The value can be null when no metadata
         * is declared, and callers handle that inside runCatching.
         */
        private fun getAppBundle(): Bundle {
            val packageManager = context.packageManager
            val packageName = context.packageName
            // API 33 added the ApplicationInfoFlags overload; older versions take the flag as an
            // int.
            val applicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.GET_META_DATA
                )
            }

            return applicationInfo.metaData
        }

        private fun getWriteKey(): Result<String> {
            return kotlin.runCatching {
                val appBundle = getAppBundle()
                val writeKey = appBundle.getString(WRITE_KEY_METADATA)
                // A missing or empty key throws IllegalArgumentException with this message; a null
                // metadata bundle also ends up as a failed Result.
                require(!writeKey.isNullOrEmpty()) {
                    """
    ******************************************************************************
    * The Vallavik SDK was initialized incorrectly. Clients should follow the     *
    * instructions here:                                                         *
    * https://googlemobileadssdk.page.link/admob-android-update-manifest         *
    * to add a valid Write Key inside the AndroidManifest.                       *
    ******************************************************************************"""
                }
                writeKey
            }
        }

        /**
         * Any failure, including missing metadata, yields a failed Result rather than throwing.
         */
        private fun getAdNetworkWriteKey(): Result<String?> {
            return kotlin.runCatching {
                val appBundle = getAppBundle()
                appBundle.getString(WRITE_KEY_ADNETWORK_METADATA)
            }
        }

        /**
         * getOrThrow rethrows the write key failure, so build throws when the key is absent;
         * getOrNull turns any ad network key failure into null.
         */
        fun build(): Configuration {
            val writeKey = getWriteKey().getOrThrow()
            val adNetworkWriteKey =  getAdNetworkWriteKey().getOrNull()
            return Configuration(
                writeKey = writeKey,
                writeKeyForAdNetwork = adNetworkWriteKey,
                environment = environment,
            )
        }
    }
}
