package core

import android.content.Context
import io.vallavik.sdk.internal.GetAdvertisingIdTask
import io.vallavik.sdk.internal.Logger

/**
 * Puts the Google Play services advertising id, and whether ad tracking is allowed, in the
 * client's device context; a device where it cannot be read keeps none.
 */
fun AnalyticsClient.collectAdvertisingId(context: Context) {
    val logger = Logger.with(Logger.LogLevel.DEBUG)
    val (advertisingId, adTrackingEnabled) = try {
        GetAdvertisingIdTask(context, logger).getGooglePlayServicesAdvertisingID(context)
    } catch (e: Exception) {
        logger.error(e, "Unable to collect advertising ID")
        return
    }
    @Suppress("UNCHECKED_CAST")
    (get("device") as MutableMap<String, Any?>).apply {
        put("advertisingId", advertisingId)
        put("adTrackingEnabled", adTrackingEnabled)
    }
}
