/*
 * Builds the context that Analytics puts under "context" in every payload, filled once by the
 * companion's get operator from the package info, Build constants, default locale and timezone,
 * display metrics and the given traits. The device entry is a mutable map so that
 * collectAdvertisingId can add the advertising id to it later, while the other entries are fixed
 * maps.
 */
package core

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import io.vallavik.sdk.BuildConfig
import io.vallavik.sdk.analytics.Traits
import io.vallavik.sdk.internal.Payload
import io.vallavik.sdk.internal.Utils
import java.util.Locale
import java.util.TimeZone

/**
 * The context of the analytics payloads: the app, the device, the library, the screen, the
 * user's traits and, once looked up, the device's IP address.
 */
class AnalyticsClient private constructor() : Payload() {

    /**
     * The ip is kept as the "ip" entry of the map; reading it casts that entry to String?, so any
     * other type stored there throws ClassCastException.
     */
    var ip: String?
        get() = get("ip") as String?
        set(value) {
            put("ip", value)
        }

    companion object {
        /**
         * The device id (ANDROID_ID) is collected only with [collectDeviceId].
         */
        operator fun get(context: Context, traits: Traits, collectDeviceId: Boolean) = AnalyticsClient().apply {
            // The app name is the application label, and the build is the long version code turned
            // into a string.
            val packageInfo = Utils.getPackageInfo(context)
            put("app", mapOf(
                "name" to context.packageManager.getApplicationLabel(context.applicationInfo).toString(),
                "version" to packageInfo.versionName,
                "namespace" to packageInfo.packageName,
                "build" to PackageInfoCompat.getLongVersionCode(packageInfo).toString(),
            ))
            // This map must stay mutable, because collectAdvertisingId casts it to MutableMap and
            // puts into it; the id stays null unless collectDeviceId is set.
            put("device", mutableMapOf(
                "id" to if (collectDeviceId) Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) else null,
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "name" to Build.DEVICE,
            ))
            put("library", mapOf("name" to "vallavik-android", "version" to BuildConfig.VERSION_NAME))
            // The locale is stored as a BCP 47 language tag, such as "en-US".
            put("locale", Locale.getDefault().toLanguageTag())
            put("os", mapOf("name" to "Android", "version" to Build.VERSION.RELEASE))
            // The width and height are in pixels, as the display metrics were when the client was
            // built; density is the scale factor.
            context.resources.displayMetrics.let {
                put("screen", mapOf("density" to it.density, "width" to it.widthPixels, "height" to it.heightPixels))
            }
            put("timezone", TimeZone.getDefault().id)
            put("traits", traits)
        }
    }
}
