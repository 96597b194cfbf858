package io.vallavik.sdk.analytics

/**
 * Options of an analytics call: which destinations (by key) it is meant for.
 */
class Options {
    private val integrations = LinkedHashMap<String, Any>()

    /**
     * A copy, so a caller may set integrations while it walks them.
     */
    fun integrations(): Map<String, Any> = LinkedHashMap(integrations)

    fun setIntegration(key: String, enabled: Boolean): Options {
        integrations[key] = enabled
        return this
    }
}
