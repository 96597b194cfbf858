/*
 * Produces a device id that stays the same between calls, stored in preferences chosen by the
 * app's write key. On the first call, it collects device identifiers (the advertising id and
 * Android id) and device traits (screen, locale, build, IP). It posts them as JSON to an identity
 * service and keeps the unifiedId from the reply. Any failure along the way stores a random UUID
 * instead. Later calls return the stored value without any network work.
 */
package app.identity

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import datasource.RemoteSource
import io.vallavik.sdk.Vallavik
import io.vallavik.sdk.extension.getWriteKeys
import io.vallavik.sdk.internal.ApiError
import io.vallavik.sdk.internal.ApiResponse
import io.vallavik.sdk.internal.ApiResponseCode
import io.vallavik.sdk.internal.Client
import io.vallavik.sdk.internal.Utils
import iplookup.IpInfoProvider
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.util.TimeZone
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class UnifiedIdSource(val context: Context) : RemoteSource {

    override fun getUnifiedId(): String? {
        // The first component of the unwrapped write keys selects the preference store, so a
        // failure here is thrown before anything is read.
        val (writeKey) = context.getWriteKeys().getOrThrow()

        val preferences: SharedPreferences = Utils.getVallaVikSharedPreferences(context, writeKey)
        var deviceId: String? = preferences.getString("app_device_id", "")

        // A missing or empty stored id triggers the whole request; otherwise the cached value is
        // returned directly.
        if (TextUtils.isEmpty(deviceId)) {
            val advertisingId: String = getAdvertisingId(context)
            // The random id is created up front because it is the fallback on every failure path
            // below.
            val randomId = UUID.randomUUID().toString()
            val connectionManager = Client.getInstance(context)

            val uri: Uri = Uri.parse("https://api.idservice.example/api/device-identity")
                .buildUpon()
                .build()

            // Any failure while asking the service falls back to the random id
            val unifiedId: String? = try {
                val deviceIdentity = JSONObject().apply {
                    // getAdvertisingId falls back to a random UUID, so this is skipped only when
                    // it returned an empty string.
                    if (!TextUtils.isEmpty(advertisingId)) {
                        put("advertiserId", advertisingId)
                    }
                    put("deviceId", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                }
                val extraAttribute = JSONObject().apply {
                    put("userAgent", System.getProperty("http.agent"))
                    put("timezone", TimeZone.getDefault().id)
                    put("contentLanguage", context.resources.configuration.locale.language)
                    put("screenWidth", context.resources.displayMetrics.widthPixels)
                    put("screenHeight", context.resources.displayMetrics.heightPixels)
                    put("doNotTrack", false)
                    put("limitAdTracking", false)
                    put("deviceType", "mobile")
                    put("deviceMake", Build.BRAND)
                    put("deviceModel", Build.MODEL)
                    put("deviceOs", Build.VERSION.RELEASE)
                    put("pixelRatio", context.resources.displayMetrics.density)
                    put("vendor", Build.MANUFACTURER)
                    // getIpAddress runs its own request here, and any exception it throws is
                    // caught at the outer catch, which yields the random id.
                    put("ip", getIpAddress())
                }

                val json = JSONObject().apply {
                    put("deviceIdentity", deviceIdentity)
                    put("extraAttribute", extraAttribute)
                }

                // The UTF-8 byte length, not the character count, is what gets passed when the
                // connection is opened.
                val postDataBytes = json.toString().toByteArray(Charsets.UTF_8)
                // It is declared outside the try so that the finally block can disconnect it on
                // every path.
                var connection: HttpsURLConnection? = null
                val result: ApiResponse<String> = try {
                    try {
                        connection = connectionManager.openConnectionWithJson(uri, postDataBytes.size, Client.HttpMethod.POST)
                        connectionManager.setRequestHeaders(connection, emptyMap<String, String>())
                        connection.connect()
                        val os: OutputStream = connection.outputStream
                        os.write(postDataBytes)
                        os.flush()
                        val responseCode = connection.responseCode
                        try {
                            val inputStream: InputStream? = connectionManager.getInputStreamFrom(connection)
                            val responseString = InputStreamReader(inputStream).readText()
                            // Only 400, 500 and 204 count as errors. Any other code, such as 404,
                            // is treated as success, and its body then goes to the JSON parse
                            // below.
                            when (responseCode) {
                                HttpsURLConnection.HTTP_BAD_REQUEST -> ApiResponse.createAsError<String>(ApiResponseCode.INTERNAL_ERROR, ApiError.createWithHttpResponseCode(responseCode, responseString))
                                HttpsURLConnection.HTTP_INTERNAL_ERROR -> ApiResponse.createAsError<String>(ApiResponseCode.SERVER_ERROR, ApiError.createWithHttpResponseCode(responseCode, "Server Internal Error"))
                                HttpsURLConnection.HTTP_NO_CONTENT -> ApiResponse.createAsError<String>(ApiResponseCode.SERVER_ERROR, ApiError.createWithHttpResponseCode(responseCode, "No Content"))
                                else -> ApiResponse.createAsSuccess(responseString)
                            }
                        } catch (e: Exception) {
                            Vallavik.error(e, "getServiceResponse error")
                            if (e is IOException) {
                                ApiResponse.createAsError<String>(ApiResponseCode.NETWORK_ERROR, ApiError(e))
                            } else {
                                ApiResponse.createAsError<String>(ApiResponseCode.INTERNAL_ERROR, ApiError.createWithHttpResponseCode(-1, "Internal Server Error"))
                            }
                        }
                    } catch (e: IOException) {
                        ApiResponse.createAsError<String>(ApiResponseCode.NETWORK_ERROR, ApiError.createWithHttpResponseCode(-1, e.toString()))
                    }
                } finally {
                    connection?.disconnect()
                }

                if (result.isSuccess) {
                    // The reply must hold data.unifiedId. A body without that path, such as a 404
                    // page, throws JSONException, which the catch below turns into the random id.
                    JSONObject(result.getResponseData().toString()).getJSONObject("data").getString("unifiedId")
                } else {
                    randomId
                }
            } catch (e: Exception) {
                randomId
            }
            deviceId = unifiedId ?: randomId

            // Saving the id makes later calls skip the request, so a random fallback also becomes
            // permanent for this store.
            preferences.edit().apply {
                putString("app_device_id", deviceId)
                apply()
                commit()
            }
        }
        return deviceId.toString()
    }

    /**
     * Reads the first line of the IP lookup response as JSON and returns its "ip" field. It
     * returns an empty string if the lookup fails, has no body, has no lines or lacks the field.
     * Malformed JSON throws to the caller.
     */
    fun getIpAddress(): String {
        var address = ""
        val result = IpInfoProvider.getInstance(context).fetch()
        if (result.isSuccess && result.getResponseData() != null) {
            val body = result.getResponseData()
            val strings = body!!.reader().readLines()
            if (strings.size > 0) {
                val s = strings[0]
                val json = JSONObject(s)
                if (json.has("ip")) address = json.getString("ip")
            }
        }
        return address
    }

    companion object {
        /**
         * @return Note: if unable to collect the Advertising Id, will return fallback
         * generated UUID.
         */
        @JvmStatic
        fun getAdvertisingId(context: Context): String {
            // This starts as a random UUID, so every path that collects nothing still returns a
            // non-empty value.
            var advertisingId: String = UUID.randomUUID().toString()
            // The class is reached only by name and reflection, so this code compiles and runs
            // without the library present.
            if (Utils.isOnClassPath("com.google.android.gms.ads.identifier.AdvertisingIdClient")) {
                try {
                    @SuppressLint("PrivateApi") val advertisingIdClientClass =
                        Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    val getAdvertisingIdInfoMethod = advertisingIdClientClass
                        .getMethod("getAdvertisingIdInfo", Context::class.java)
                    val adInfo = getAdvertisingIdInfoMethod.invoke(null, context)
                    val isLimitAdTrackingEnabledMethod = adInfo.javaClass
                        .getMethod("isLimitAdTrackingEnabled")
                    val isLimitAdTrackingEnabled = isLimitAdTrackingEnabledMethod
                        .invoke(adInfo) as Boolean
                    // With limited ad tracking on, the random UUID is kept rather than the real
                    // id.
                    if (isLimitAdTrackingEnabled) {
                        Vallavik.debug(
                            "Not collecting advertising ID because isLimitAdTrackingEnabled (Google Play Services) is true."
                        )
                    } else {
                        val getIdMethod = adInfo.javaClass.getMethod("getId")
                        val advertisingIdOrNull = getIdMethod.invoke(adInfo) as String?
                        advertisingId = advertisingIdOrNull ?: advertisingId
                        Vallavik.debug("Collect advertisingId $advertisingIdOrNull")
                    }
                } catch (e: InvocationTargetException) {
                    val cause = e.cause
                    Vallavik.debug(
                        "Not collecting advertising ID because: " + cause?.message
                    )
                }
            } else {
                Vallavik.debug(
                    "Not collecting advertising ID because com.google.android.gms.ads.identifier.AdvertisingIdClient was not found on the classpath."
                )
            }
            // Only an id exactly equal to EMPTY_UUID is turned into an empty string; any other
            // value is returned unchanged.
            return if (EMPTY_UUID == advertisingId) "" else advertisingId
        }

        private const val EMPTY_UUID = "00000000-0000-0000-0000-000000000000"
    }
}
