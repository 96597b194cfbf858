package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * Native impression. request is the native ad request already serialized to a JSON string.
 */
class Native(@SerializedName("request") val request: String)
