package io.vallavik.sdk.internal

import android.net.Uri

/**
 * Helpers for building request Uris.
 */
object UriUtils {
    /**
     * Parses a full url, e.g. "https://tags.example/v1/b", as is.
     */
    fun buildUri(url: String): Uri {
        return Uri.parse(url)
    }

    /**
     * Appends each path segment to the base url, encoding it. For example base
     * "https://core-api.example" with "container" and "abc" gives
     * "https://core-api.example/container/abc".
     */
    fun buildUri(base: String, vararg pathSegments: String): Uri {
        val builder = Uri.parse(base).buildUpon()
        for (segment in pathSegments) {
            builder.appendPath(segment)
        }
        return builder.build()
    }

    /**
     * Adds the params to the query of the uri, encoding keys and values. An empty map returns the
     * uri unchanged.
     */
    fun appendQueryParams(uri: Uri, params: Map<String, String>): Uri {
        if (params.isEmpty()) {
            return uri
        }
        val builder = uri.buildUpon()
        for ((key, value) in params) {
            builder.appendQueryParameter(key, value)
        }
        return builder.build()
    }

    /**
     * Same as [appendQueryParams] for a uri string. With "" the result holds only the query, so
     * its encodedQuery is a form body such as "k1=v1&k2=v2".
     */
    fun appendQueryParams(uri: String, params: Map<String, String>): Uri {
        return appendQueryParams(Uri.parse(uri), params)
    }
}
