package io.vallavik.sdk.adnetwork.models.bid

/**
 * API framework codes. value is the numeric code, starting at 1, unlike the ordinal.
 */
enum class ApiFramework (val value: Int) {
    VPAID_1(1),     // VPAID 1.0
    VPAID_2(2),     // VPAID 2.0
    MRAID_1(3),     // MRAID-1
    ORMMA(4),       // ORMMA
    MRAID_2(5),     // MRAID-2
    MRAID_3(6)      // MRAID-3
}
