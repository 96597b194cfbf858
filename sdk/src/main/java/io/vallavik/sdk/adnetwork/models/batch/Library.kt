/*
 * Library name, defaulting to a fixed string, plus a required version.
 */
package io.vallavik.sdk.adnetwork.models.batch

data class Library (
    val name: String = "AicactusSDK-ANDROID",
    val version: String
)
