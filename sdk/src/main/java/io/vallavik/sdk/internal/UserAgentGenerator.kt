/*
 * Builds a user-agent string from the host app's package name and version name, a fixed SDK
 * version, and the device's Android release, default locale, model and build id.
 */
package io.vallavik.sdk.internal

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale

class UserAgentGenerator(private val context: Context) {
    companion object {
        private const val DEFAULT_VERSION_NAME = "UNKNOWN"
        private const val DEFAULT_PACKAGE_NAME = "UNKNOWN"
    }

    /**
     * Each access queries the package manager again. A missing package is not returned as null; it
     * is rethrown unchecked as RuntimeException.
     */
    private val packageInfo: PackageInfo?
        get() {
            try {
                return this.context.packageManager.getPackageInfo(
                    this.context.packageName,
                    PackageManager.GET_META_DATA
                )
            } catch (e: PackageManager.NameNotFoundException) {
                throw RuntimeException(e)
            }
        }
    val userAgent: String
        get() {
            // The getter is read twice, so each userAgent call does two package-manager lookups.
            // The UNKNOWN defaults apply only when a field comes back null.
            val packageName: String = this.packageInfo?.packageName ?: DEFAULT_PACKAGE_NAME
            val versionName: String = this.packageInfo?.versionName ?: DEFAULT_VERSION_NAME
            val locale: Locale = Locale.getDefault()
            val sdkVersion: String = "1.0.0"
            // Yields e.g. "com.example.app/2.1 Vallavik360SDK/1.0.0 (Linux; U; Android 13; en-US;
            // <model> Build/<id>)".
            return packageName + '/' + versionName + ' ' +
                    "Aiactiv360SDK/" + sdkVersion + " (Linux; U; Android " +
                    Build.VERSION.RELEASE + "; " +
                    locale.language + '-' + locale.country + "; " +
                    Build.MODEL + " Build/" + Build.ID + ')'
        }
}
