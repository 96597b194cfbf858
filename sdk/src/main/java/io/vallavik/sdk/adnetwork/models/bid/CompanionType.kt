package io.vallavik.sdk.adnetwork.models.bid

/**
 * VAST companion type codes. value is the numeric code, starting at 1, unlike the ordinal.
 */
enum class CompanionType (val value: Int) {
    STATIC_RESOURCE(1),     // Static resource
    HTML_RESOURCE(2),       // HTML resource
    IFRAME_RESOURCE(3)      // iframe resource
}
