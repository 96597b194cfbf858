/*
 * Each ad type carries a string value.
 */
package io.vallavik.sdk.adnetwork.ads

enum class AdType(val value: String) {
    BANNER("banner"), VIDEO("video"), NATIVE("nativeAds");
}
