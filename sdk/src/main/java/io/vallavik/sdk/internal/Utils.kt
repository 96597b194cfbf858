/*
 * Collects static helpers shared across the SDK: ISO 8601 date conversion, private
 * SharedPreferences per tag, map-to-JSON conversion, permission and connectivity checks, package
 * and resource lookups, class-path probing and directory creation. Each helper works on its own
 * and takes the Context it needs as an argument. Nothing is kept between calls apart from the
 * shared logger and the constants.
 */
package io.vallavik.sdk.internal

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Date

class Utils {
    companion object {
        const val THREAD_PREFIX = "Vallavik-"

        const val DEFAULT_COLLECT_DEVICE_ID = true
        const val DEFAULT_FLUSH_QUEUE_SIZE = 20

        private val logger = Logger.with(Logger.LogLevel.DEBUG)

        fun toISO8601String(date: Date): String {
            return ISO8601Utils.format(date)
        }

        fun parseISO8601Date(date: String): Date? {
            return ISO8601Utils.parse(date)
        }

        /**
         * Each tag gets its own private preferences file, e.g. tag "traits" uses
         * "vallavik-sdk-traits".
         */
        fun getVallaVikSharedPreferences(context: Context, tag: String): SharedPreferences {
            val preferencesName = "vallavik-sdk-$tag"
            return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        }

        /**
         * Each value first goes through JSONObject.wrap, so nested maps and collections become
         * JSON structures. Any entry whose put throws JSONException is skipped, and the remaining
         * entries are still added.
         */
        fun toJsonObject(map: Map<String, *>): JSONObject {
            val jsonObject = JSONObject()
            for (entry in map.entries) {
                val value = JSONObject.wrap(entry.value)
                try {
                    jsonObject.put(entry.key, value)
                } catch (_: JSONException) {

                }
            }
            return jsonObject
        }

        private const val PERMISSION_CHECK_REPEAT_MAX_COUNT = 2
        fun hasPermission(context: Context, permission: String): Boolean {
            return hasPermission(context, permission, 0)
        }

        /**
         * repeatCount starts at 0, and a check that throws retries while it is below 2, so at most
         * three checks run. Throws at counts 0, 1 and 2 end with false. A check that completes
         * returns its result at once, with no retry.
         */
        private fun hasPermission(
            context: Context,
            permission: String,
            repeatCount: Int
        ): Boolean {
            return try {
                context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            } catch (e: Exception) {
                logger.error(e, "Exception during permission check")
                // Retry a limited number of times when the permission check itself fails
                repeatCount < PERMISSION_CHECK_REPEAT_MAX_COUNT && hasPermission(
                    context,
                    permission,
                    repeatCount + 1
                )
            }
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> getSystemService(context: Context, serviceConstant: String?): T {
            return context.getSystemService(serviceConstant!!) as T
        }

        fun getPackageInfo(context: Context): PackageInfo {
            val packageManager: PackageManager = context.packageManager
            return try {
                packageManager.getPackageInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                throw AssertionError("Package not found: " + context.packageName)
            }
        }

        fun isConnected(context: Context): Boolean {
            // Without ACCESS_NETWORK_STATE the network state cannot be queried, so the device is
            // treated as connected. Otherwise, a network that is still connecting also counts as
            // connected.
            return if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                true
            } else {
                val cm = getSystemService<ConnectivityManager>(context, Context.CONNECTIVITY_SERVICE)
                val activeNetwork = cm.activeNetworkInfo
                activeNetwork != null && activeNetwork.isConnectedOrConnecting
            }
        }

        fun getResourceString(context: Context, name: String): String? {
            val id = getIdentifier(context, "string", name)
            // getIdentifier returns 0 when the app's package has no string resource with that
            // name, and that case becomes null here.
            return if (id != 0) context.getString(id) else null
        }

        fun getReferrer(activity: Activity): Uri? {
            return activity.referrer
        }

        private fun getIdentifier(context: Context, type: String, name: String): Int {
            return context.resources.getIdentifier(name, type, context.packageName)
        }

        /**
         * When the class is found, Class.forName also initializes it, so its static initializers
         * run on the first successful probe.
         */
        fun isOnClassPath(className: String): Boolean {
            try {
                Class.forName(className)
                return true
            } catch (ignored: ClassNotFoundException) {
                // ignore
            }

            return false
        }

        @Throws(IOException::class)
        fun createDirectory(location: File) {
            // Create directory if we need to
            if (!location.exists()) {
                // mkdir creates only the last element of the path, so the parent directory must
                // already exist.
                if (!location.mkdir()) {
                    // Still may be successful. Another thread may have tried to make this directory at the same time.
                    if (!location.isDirectory) throw IOException("Could not create directory at " + location)
                }
            }
        }
    }
}
