package io.vallavik.sdk.internal

/**
 * The properties of a track or screen call.
 */
class Properties : Payload() {
    fun putReferrer(referrer: String): Properties {
        put("referrer", referrer)
        return this
    }
}
