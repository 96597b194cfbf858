package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * Native ad request object, serialized into Native.request.
 */
class NativeAdRequest(@SerializedName("assets") val assets: Array<Asset.Request>)
