/*
 * Holds a bid's targeting values as nullable strings, with plain and AiCactus-suffixed pairs, and
 * renders JSON text by asking the private toJsonObject for an object and stringifying it.
 */
package io.vallavik.sdk.adnetwork.models.bid

import androidx.annotation.NonNull
import org.json.JSONException
import org.json.JSONObject

/**
 * Targeting key-value pairs of a bid.
 */
class Targeting {
    /**
     * Every field starts null and has no serialized-name annotation, so Gson maps each by its
     * property name.
     */
    var pb: String? = null

    var deal: String? = null

    var env: String? = null

    var cacheId: String? = null

    var bidder: String? = null

    var bidderAiCactus: String? = null

    var dealAiCactus: String? = null

    var envAiCactus: String? = null

    var uuidAiCactus: String? = null

    var cachePath: String? = null

    var cacheHost: String? = null

    var cachePathAiCactus: String? = null

    var pbAiCactus: String? = null

    var cacheIdAiCactus: String? = null

    var uuid: String? = null

    var cacheHostAiCactus: String? = null

    @NonNull
    @Throws(JSONException::class)
    private fun toJsonObject(): JSONObject {
        // A fresh JSONObject is built on each call, so no state is shared between calls.
        return JSONObject()
    }

    @NonNull
    @Throws(JSONException::class)
    fun toJsonString(): String {
        // Any JSONException from toJsonObject propagates to the caller.
        return toJsonObject().toString()
    }
}
