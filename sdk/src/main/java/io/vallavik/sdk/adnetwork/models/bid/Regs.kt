package io.vallavik.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * With Gson's default settings, a null coppa is left out of the JSON entirely.
 */
class Regs {

    /**
     * Flag that indicates whether or not the collection of data is under age protection of the
     * Children's Online Privacy Protection Act (COPPA).
     * COPPA-protected data cannot be collected or used for behavioral targeting.
     */
    @SerializedName("coppa")
    var coppa: Int? = null

    /**
     * Extension describing individual user privacy preferences.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
