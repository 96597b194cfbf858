/*
 * Runs at app startup through androidx.startup after DiInitializer. It maps the manifest
 * environment to a Configuration.Environment, checks that a write key is present in the manifest
 * meta-data, builds a Configuration, and launches SetupCoroutine on the IO dispatcher without
 * waiting for it. The Vallavik instance is returned before that coroutine finishes, so callers
 * cannot assume setup has completed.
 */
package io.vallavik.sdk

import setup.SetupCoroutine
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.startup.Initializer
import io.vallavik.sdk.deps.DiInitializer
import io.vallavik.sdk.extension.getEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VallavikInitializer : Initializer<Vallavik> {

    /**
     * Because DiInitializer is listed as a dependency, androidx.startup runs its create before
     * this one's.
     */
    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return mutableListOf(DiInitializer::class.java)
    }

    override fun create(context: Context): Vallavik {

        /*
         * Environment
         *
         */
        @InternalConfiguration
        val environment: Configuration.Environment =
                when (context.getEnvironment().getOrThrow()) {
                    "PROD" -> Configuration.Environment.PRODUCTION
                    "STAG" -> Configuration.Environment.STAGING
                    "TEST" -> Configuration.Environment.TEST
                    else -> Configuration.Environment.PRODUCTION
                }

        /*
         * Read the Write Key from the manifest meta-data
         *
         */
        val (writeKey, _) = runCatching {
            val packageManager = context.packageManager
            val packageName = context.packageName
            // API 33 added the ApplicationInfoFlags overload; older versions use the int-flag
            // overload.
            val applicationInfo = if (Build.VERSION.SDK_INT >= 33) {
                packageManager.getApplicationInfo(
                        packageName,
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            }
            // With no meta-data declared this is null and the non-null Bundle assignment throws;
            // runCatching catches it and getOrThrow rethrows it.
            val metaData: Bundle = applicationInfo.metaData
            val key = metaData.getString("io.vallavik.sdk.WRITE_KEY")
            // An absent or empty key throws IllegalArgumentException, which aborts startup through
            // getOrThrow.
            require(!key.isNullOrEmpty()) {
                "\n    ******************************************************************************\n    * The Vallavik SDK was initialized incorrectly. Clients should follow the     *\n    * instructions here:                                                         *\n    * to add a valid Write Key inside the AndroidManifest.                       *\n    ******************************************************************************"
            }
            Pair(key, key)
        }.getOrThrow()

        /*
         * Build the Configuration of the SDK: the builder reads both write keys from the manifest
         *
         */
        val configuration: Configuration = Configuration.build(context) {
                // Only the environment is set here; any value other than PROD, STAG or TEST was
                // mapped to PRODUCTION above.
                this.environment = environment
        }

        /*
         * Setup the Vallavik SDK
         *
         */
        CoroutineScope(Dispatchers.IO)
                .launch(
                        block = SetupCoroutine(
                                context = context,
                                configuration = configuration
                        )
                )

        /*
         * Return the instance of Vallavik SDK
         *
         */
        return Vallavik.getInstance(context)
    }
}
