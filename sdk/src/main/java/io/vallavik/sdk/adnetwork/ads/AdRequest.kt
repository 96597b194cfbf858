/*
 * Carries an optional context map for an ad load, plus an id drawn from a new random UUID for each
 * instance. The companion build lets a block set Builder.context before the request is made.
 */
package io.vallavik.sdk.adnetwork.ads

import java.util.UUID

class AdRequest(
    // State of the ad request
    val context: Map<String, Any>?
) {
    val id = UUID.randomUUID().toString()

    private constructor(builder: Builder) : this(builder.context)

    companion object {
        inline fun build(block: Builder.() -> Unit): AdRequest {
            val builder = Builder()
            builder.block()
            return builder.build()
        }
    }

    class Builder {
        var context: Map<String, Any>? = null

        fun build(): AdRequest {
            return AdRequest(this)
        }
    }
}
