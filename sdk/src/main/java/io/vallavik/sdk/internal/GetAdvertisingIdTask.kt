/*
 * Looks up the Play Services advertising ID by reflection and pairs it with a flag that is false
 * when limit-ad-tracking is on. execute runs the lookup with the constructor's context, and since
 * nothing catches errors, a missing class or method reaches its caller.
 */
package io.vallavik.sdk.internal

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

internal class GetAdvertisingIdTask(
    private val context: Context, private val logger: Logger
) {
    // Reads the Google Play Services advertising ID through reflection
    fun getGooglePlayServicesAdvertisingID(context: Context): Pair<String?, Boolean> {
        val advertisingInfoClassType =
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
        val getAdvertisingInfoMethod =
            advertisingInfoClassType.getMethod("getAdvertisingIdInfo", Context::class.java)
        // Invoked as a static method, so the receiver is null.
        val advertisingInfo = getAdvertisingInfoMethod.invoke(null, context)

        val isLimitAdTrackingEnabledMethod =
            advertisingInfo.javaClass.getMethod("isLimitAdTrackingEnabled")
        val isLimitAdTrackingEnabled =
            isLimitAdTrackingEnabledMethod.invoke(advertisingInfo) as Boolean

        if (isLimitAdTrackingEnabled) {
            logger.debug("Not collecting advertising ID because isLimitAdTrackingEnabled (Google Play Services) is true.")
            // The flag is false only here; a true flag can still come with a null ID.
            return Pair(null, false)
        }

        val getIdMethod = advertisingInfo.javaClass.getMethod("getId")

        return Pair(getIdMethod.invoke(advertisingInfo) as String?, true)
    }

    fun execute(): Pair<String?, Boolean> {
        // Blocks the calling thread until the lookup finishes, and returns what it found.
        return runBlocking {
            // async inherits runBlocking's event loop, so the lookup runs on the thread that
            // called execute.
            async {
                getGooglePlayServicesAdvertisingID(context)
            }.await()
        }
    }
}
