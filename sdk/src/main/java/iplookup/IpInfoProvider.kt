package iplookup

import android.content.Context
import io.vallavik.sdk.SingletonHolder
import io.vallavik.sdk.internal.ApiResponse
import io.vallavik.sdk.internal.Client
import io.vallavik.sdk.internal.UriUtils

/**
 * Looks up this device's public IP address; the body is a JSON object such as
 * {"ip":"203.0.113.7"}.
 */
internal class IpInfoProvider private constructor(context: Context) {

    private val client = Client.getInstance(context)

    fun fetch(): ApiResponse<String> =
        client.get(UriUtils.buildUri("https://api.ipify.org"), emptyMap(), mapOf("format" to "json"))

    companion object : SingletonHolder<IpInfoProvider, Context>(::IpInfoProvider)
}
