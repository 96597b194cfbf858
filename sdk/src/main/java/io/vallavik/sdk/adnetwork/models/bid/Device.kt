package io.vallavik.sdk.adnetwork.models.bid

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.WebSettings
import com.google.gson.annotations.SerializedName
import io.vallavik.sdk.SingletonHolder
import io.vallavik.sdk.internal.Exclude
import kotlin.math.roundToInt

/**
 * Only context is in the primary constructor, so the data-class equals, hashCode, toString and
 * copy see only context. Every other field is filled once in init.
 */
data class Device(@Exclude  val context: Context) {

    /**
     * The companion is the SingletonHolder, with ::Device as the factory that builds an instance
     * from a Context.
     */
    companion object : SingletonHolder<Device, Context>(::Device)
    /**
     * value is the devicetype code. init always picks PHONE, whatever the hardware is.
     */
    enum class Type(val value: Int) {
        MOBILE_OR_TABLET(1),
        PERSONAL_COMPUTER(2),
        CONNECTED_TV(3),
        PHONE(4),
        TABLET(5),
        CONNECTED_DEVICE(6),
        SET_TOP_BOX(7)
    }

    /**
     * Stays "unknown" when init cannot read the WebView user agent.
     */
    @SerializedName("ua")
    private var userAgent: String = "unknown"
    /**
     * Private and never set here, so it stays null unless assigned inside this class.
     */
    @SerializedName("geo")
    private var geo: Geo? = null
    /* Location of the device assumed to be the user's current location defined by a Geo object.
    When using GPS or WiFi derived location data, Latitude/Longitude should be rounded to two decimal places
    at the most for the sake of privacy, unless given permission by the user to submit more precise data.
    Use type field to specify data source. */

    @SerializedName("dnt")
    private var doNotTrack: Int? = null
    /* This field indicates whether the user has requested not to be tracked. Values are:
    0 = tracking is unrestricted, 1 = do not track. */

    @SerializedName("lmt")
    // Note: This field replaces device.dnt and is preferred if both are present.

    var limitAdTracking: Int = 0
    // Limit Ad Tracking
    // Device.lmt
    /* This field indicates whether the user has requested not to be tracked.
    Device Level Setting: 0 = tracking is unrestricted, 1 = do not track. */

    @SerializedName("ip")
    var ip: String? = null
    /* IPv4 address closest to device.
    A single field MAY be used to convey an IPv6 address; however, it is best practice to use both ipv4 and ipv6 fields */

    @SerializedName("ipv6")
    var ipV6: String? = null
    /* IPv6 address closest to device.
    A single field MAY be used to convey an IPv4 address; however, it is best practice to use both ipv4 and ipv6 fields */

    @SerializedName("devicetype")
    var deviceType: Int
    /* The general type of device. */

    @SerializedName("make")
    private val make: String
    // Device make (e.g., “Apple”).

    @SerializedName("model")
    private val model: String
    // Device model (e.g., “iPhone”).

    @SerializedName("os")
    private val osName: String
    // Device operating system (e.g., “iOS”).

    @SerializedName("osv")
    private val osVersion: String
    // Device operating system version (e.g., “3.1.2”).

    @SerializedName("hwv")
    private val hardwareVersion: String
    /* Hardware version of the device (e.g., “5S” for iPhone 5S).
    Used to help detect identifier violations on mobile devices. */

    // Screen size
    @SerializedName("h")
    private val height: Int
    // Screen size

    @SerializedName("w")
    private val width: Int
    // Screen size

    @SerializedName("ppi")
    private val ppi: Int
    // screen pixel per inch
    @SerializedName("pxratio")
    private val pixelRatio: Float

    /**
     * init always sets this to 1.
     */
    @SerializedName("js")
    private val supportJS: Int
    /* JavaScript supported by the browser.
    0 = no support; 1 = support is present.
    Absence of a value indicates that it is unknown if JavaScript is supported. */

    @SerializedName("geofetch")
    private var geoFetch: Int? = null
    /* Is true ( 1 ) if the geo property has been set from a source other than the ip address. E.g., by more precise geo info from device GPS/location services.
    Optional; only to be used when the information is available. */

    @SerializedName("flashver")
    private var flashVersion: String? = null
    /* Version of Flash supported by the browser. */

    @SerializedName("language")
    private var language: String? = null

    // Information about the ISP or carrier network associated with the device
    @SerializedName("carrier")
    private var carrier: String? = null

    @SerializedName("mccmnc")
    private var mccmnc: String? = null
    /* Mobile Country Code and Mobile Network Code for GSM mobile devices. */

    @SerializedName("connectiontype")
    var connectionType: Int
    /* Network connection type. */

    @SerializedName("ifa")
    var idForAdvertiser: String
    /* ID for Advertiser. Example: 38400000-cafe-4000-babe-deaddabbad00 */

    @SerializedName("didsha1")
    var deviceIDSHA1: String? = null
    /* Hardware device ID (e.g., IMEI); hashed via SHA1. */

    @SerializedName("didmd5")
    var deviceIDMD5: String? = null
    /* Hardware device ID (e.g., IMEI); hashed via MD5. */

    @SerializedName("dpidsha1")
    var devicePlatformSHA1: String? = null
    /* Platform device ID (e.g., Android ID); hashed via SHA1.
    Use of this field is contingent upon having a valid, experience-specific use case. */

    @SerializedName("dpidmd5")
    var devicePlatformMD5: String? = null
    /* Platform device ID (e.g., android id); hashed via MD5.
    Use of this field is contingent upon having a valid, experience-specific use case. */

    @SerializedName("macsha1")
    var macAddressSHA1: String? = null
    /* MAC address of the device; hashed via SHA1. */

    @SerializedName("macmd5")
    var macAddressMD5: String? = null
    /* MAC address of the device; hashed via MD5. */

    @SerializedName("ext")
    var extension: Any? = null

    /**
     * Everything here is read once at construction. The screen vals do not follow later changes
     * such as rotation swapping widthPixels and heightPixels.
     */
    init {
        deviceType = Type.PHONE.value
        make = Build.BRAND
        model = Build.MODEL
        osName = "Android"
        osVersion = Build.VERSION.RELEASE
        hardwareVersion = Build.HARDWARE
        supportJS = 1
        // Always ETHERNET, whatever network is actually in use. connectionType is a var, so
        // callers can replace it.
        connectionType = ConnectionType.ETHERNET.value
        idForAdvertiser = "00000000-0000-0000-0000-000000000000"

        val size: DisplayMetrics  = context.resources.displayMetrics
        // Physical pixels divided by density give dp, rounded to the nearest whole. Example: 1080
        // px at density 2.625 gives 411.43, stored as 411.
        width = (size.widthPixels / size.density).roundToInt()
        height = (size.heightPixels / size.density).roundToInt()
        // densityDpi is the density bucket (e.g. 420), not a measured panel PPI.
        ppi = size.densityDpi
        pixelRatio = size.density

        // getDefaultUserAgent can throw when no WebView provider is available. Catching it keeps
        // construction from failing, and userAgent keeps its default.
        try {
            userAgent = WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            // A null message logs nothing. Any message containing "WebView" takes the first
            // branch; other messages are logged as they are.
            e.message?.let {
                if(it.contains("MissingWebViewPackageException") ||
                        it.contains("No WebView installed") ||
                        it.contains("WebView")) {
                        Log.d("Device","No WebView installed")
                } else {
                    Log.d("Device", it)
                }
            }
        }
    }

    /**
     * Debug summary of the user agent, OS and screen fields only. Network, ids and geo are left
     * out. Example: "UserAgent: ... / OS: Android / OS Version: 14 / ...".
     */
    fun getStringPresentation(): String {
        val sb: StringBuilder = StringBuilder()
        sb.append("UserAgent: $userAgent")
        sb.append(" / OS: $osName")
        sb.append(" / OS Version: $osVersion")
        sb.append(" / Model: $model")
        sb.append(" / Make: $make")
        sb.append(" / Hardware: $hardwareVersion")
        sb.append(" / Width: $width")
        sb.append(" / Height: $height")
        sb.append(" / PixelRatio: $pixelRatio")
        sb.append(" / PPI: $ppi")
        return sb.toString()
    }
}
