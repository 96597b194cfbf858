package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * This object describes the entity that controls the content published on the site or app where
 * the ad will be presented. Often this is the same as, or closely related to, the
 * [App.domain] or [App.bundle] properties.
 */
data class Publisher(
    /**
     * Exchange-specific identifier for the publisher.
     */
    @SerializedName("id")
    val id: String? = null,

    /**
     * Name of the publisher in a human-readable form.
     */
    @SerializedName("name")
    val name: String? = null
)
