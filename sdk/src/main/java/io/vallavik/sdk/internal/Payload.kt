package io.vallavik.sdk.internal

/**
 * A JSON-like map that an analytics call fills and hands to its destinations; the base of
 * Properties and Traits.
 */
open class Payload : LinkedHashMap<String, Any?>() {
    fun putValue(key: String, value: Any?): Payload {
        put(key, value)
        return this
    }
}
