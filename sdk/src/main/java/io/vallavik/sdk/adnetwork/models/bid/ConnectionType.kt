package io.vallavik.sdk.adnetwork.models.bid

/**
 * Network connection type codes. value is the code sent in connectiontype.
 */
enum class ConnectionType (val value: Int) {
    UNKNOWN(0),
    ETHERNET(1),
    WIFI(2),
    CELLULAR_UNKNOWN(3),    // Cellular network, unknown generation
    CELLULAR_2G(4),
    CELLULAR_3G(5),
    CELLULAR_4G(6)
}
