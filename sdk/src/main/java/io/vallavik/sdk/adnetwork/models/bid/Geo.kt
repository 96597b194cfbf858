package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * lat and lon default to 0.0, which is a real coordinate rather than "unset". Check type before
 * relying on them.
 */
class Geo {
    /**
     * Float keeps about 7 significant digits, enough for coordinates rounded to two decimals (e.g.
     * -179.12).
     */
    @SerializedName("lat")
    var latitude: Float = 0.0f
    // Latitude from -90.0 to +90.0, where negative is south.

    @SerializedName("lon")
    var longitude: Float = 0.0f
    // Longitude from -180.0 to +180.0, where negative is west.

    @SerializedName("type")
    var type: GeoType? = null
    /* Source of location information. */

    @SerializedName("accuracy")
    var accuracy: Int? = null
    /* Estimated location accuracy in meters;
    recommended when lat/lon are specified and
    derived from a device’s location services (i.e., type = 1).
    Note that this is the accuracy as reported from the device.
    Consult OS specific documentation (e.g., Android, iOS) for more details. */

    @SerializedName("lastfix")
    var lastFix: Int? = null
    /* Number of seconds since this geolocation fix was established.
    Note that devices may cache location data across multiple fetches.
    Ideally, this value should be from the time the actual fix was taken.
    Expressed as the number of seconds from the current timestamp; 0 per the above spec means that the fix has been updated recently */

    @SerializedName("ipservice")
    var ipService: IPLocationService? = null
    /* Service or provider used to determine geolocation from IP address if applicable (i.e., type = 2). */

    @SerializedName("country")
    var country: String? = null
    // Country code using ISO-3166-1-alpha-3.

    @SerializedName("region")
    var region: String? = null
    // Region code using ISO-3166-2; 2-letter state code if USA.

    @SerializedName("regionfips104")
    var regionFIPS104: String? = null
    // Region of a country using FIPS 10-4 notation. Note: Either region or regionfips104 should be passed, not both.

    @SerializedName("metro")
    var metro: String? = null
    // Google metro code; similar to but not exactly Nielsen DMAs.

    @SerializedName("city")
    var city: String? = null
    // City using United Nations Code for Trade & Transport Locations.

    @SerializedName("zip")
    var zip: String? = null
    // Zip or postal code.

    @SerializedName("utcoffset")
    var localTime: Int? = null
    // Local time as the number +/- of minutes from UTC.

    @SerializedName("ext")
    var extension: Any? = null

    /**
     * Gson writes enum fields by constant name by default, so value is not what goes into the JSON
     * unless an adapter maps it.
     */
    enum class IPLocationService (val value: Int) {
        IP2LOCATION(1),
        NEUSTAR(2),
        MAXMIND(3),
        NET_ACUITY(4)
    }

    /**
     * As with IPLocationService, the code in value only reaches the JSON if serialization maps it.
     * By default the constant name is written.
     */
    enum class GeoType (val value: Int) {
        GPS(1), // Location provided by location services such as GPS
        IP_ADDRESS(2), // Estimated location using the IP address
        USER_PROVIDED(3) // User provided location (e.g. registration data)
    }
}
