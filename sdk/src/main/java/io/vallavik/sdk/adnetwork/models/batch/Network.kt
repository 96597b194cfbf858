/*
 * Holds cellular and wifi connection states as strings for batch payloads.
 */
package io.vallavik.sdk.adnetwork.models.batch

data class Network(
    val cellular: String,
    val wifi: String
)
