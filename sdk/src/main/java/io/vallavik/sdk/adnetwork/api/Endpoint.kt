/*
 * Holds an endpoint's id, URL and type; id and directDeal are mutable.
 */
package io.vallavik.sdk.adnetwork.api

data class Endpoint(
    var id: String,
    val url: String,
    val type: String,
    var directDeal: Boolean = false,
)
