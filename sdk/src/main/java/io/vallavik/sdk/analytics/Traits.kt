package io.vallavik.sdk.analytics

import android.content.Context
import io.vallavik.sdk.internal.Payload
import io.vallavik.sdk.internal.Utils
import org.json.JSONObject
import java.util.UUID

/**
 * What is known of the user: the anonymous id of this install, and the traits an identify call
 * gives.
 */
class Traits : Payload() {

    fun anonymousId(): String? = get(ANONYMOUS_ID_KEY) as String?

    /**
     * Keeps the traits in the write key's preferences, as JSON.
     */
    class Cache(context: Context, tag: String) {
        private val preferences = Utils.getVallaVikSharedPreferences(context, tag)
        private val key = "traits-$tag"

        fun isSet(): Boolean = preferences.contains(key)

        fun get(): Traits? = preferences.getString(key, null)?.let { json ->
            val jsonObject = JSONObject(json)
            Traits().apply { jsonObject.keys().forEach { put(it, jsonObject.get(it)) } }
        }

        fun set(traits: Traits) {
            preferences.edit().putString(key, Utils.toJsonObject(traits).toString()).apply()
        }
    }

    companion object {
        private const val ANONYMOUS_ID_KEY = "anonymousId"

        /**
         * New traits with a new anonymous id.
         */
        fun create(): Traits = Traits().apply { put(ANONYMOUS_ID_KEY, UUID.randomUUID().toString()) }
    }
}
