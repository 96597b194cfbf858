package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * The gender field holds the raw Char, not the Gender enum, so any single character is accepted.
 * Gson writes it as a one-letter string and rejects longer strings on parsing.
 */
class User {
    /**
     * ID of the user is the exchange's ID for the user.
     */
    @SerializedName("id")
    var id: String? = null

    /**
     * ID of the user as defined by the buyer.
     * A bidder can specify an ID to sync with the exchange.
     */
    @SerializedName("buyeruid")
    var buyerUID: String? = null

    /**
     * Year of birth as a 4-digit integer.
     */
    @SerializedName("yob")
    var yearOfBirth: Int? = null

    /**
     * Gender, where M = male, F = female, and O = other/unknown.
     */
    @SerializedName("gender")
    var gender: Char = Gender.OTHER.value

    /**
     * Comma separated list of keywords, interests, or intent.
     */
    @SerializedName("keywords")
    var keywords: String? = null

    /**
     * Optional feature to pass bidder data that was set in the exchange's cookie.
     * The string must be in base85 cookie safe characters and be in any format.
     * Proper JSON encoding must be used to include "escaped" quotation marks.
     */
    @SerializedName("customdata")
    var customData: String? = null

    /**
     * Location of the user's home base defined by a [Geo] object.
     * This is not necessarily their current location.
     */
    @SerializedName("geo")
    var geo: Geo? = null

    /**
     * Additional user data.
     */
    @SerializedName("data")
    var data: Data? = null

    /**
     * Placeholder for exchange-specific extensions to OpenRTB.
     */
    @SerializedName("ext")
    var extension: Any? = null

    /**
     * The value is the single letter put on the wire. OTHER ('O') is the default when no gender is
     * set.
     */
    enum class Gender(val value: Char) {
        MALE('M'),
        FEMALE('F'),
        OTHER('O')
    }
}
