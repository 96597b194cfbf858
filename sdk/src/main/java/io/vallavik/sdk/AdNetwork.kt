/*
 * Fetches the ad container for a write key on an IO thread and keeps it in memory, handing its
 * capping settings to the capping manager. The device, app info and capping manager are fetched
 * once per instance when it is built and exposed through getters. initialize starts the fetch
 * without waiting for it, while load returns the outcome, so container() stays null until a fetch
 * has succeeded.
 */
package io.vallavik.sdk

import android.content.Context
import android.util.Log

import io.vallavik.sdk.adnetwork.api.CoreApiClient
import io.vallavik.sdk.adnetwork.models.bid.ApplicationInfo
import io.vallavik.sdk.adnetwork.models.bid.Device
import io.vallavik.sdk.adnetwork.models.container.Container
import io.vallavik.sdk.internal.CappingManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdNetwork(val context: Context)  {
    private val device = Device.getInstance(context = context)
    private val app = ApplicationInfo.getInstance(context = context)
    private val cappingManager = CappingManager.getInstance(context)

    /**
     * Only a successful load sets this; a failed load leaves whatever an earlier success stored.
     */
    private var container: Container? = null

    fun initialize(writeKey: String) {
        // The launched job and this scope are not kept, so the fetch can't be awaited or cancelled
        // from here and its result is dropped.
        CoroutineScope(Dispatchers.IO).launch {
            load(writeKey)
        }
    }

    /**
     * The fetch that initialize launches, for a caller that waits for it: the container, or the
     * error's message.
     */
    suspend fun load(writeKey: String): VallavikSetupResult<Container> = withContext(Dispatchers.IO) {
        val result = CoreApiClient.getInstance(context).init(containerId = writeKey)

        // A null response body selects the error branch; otherwise the container is stored, tagged
        // with the write key as its configuration ID, and its capping rules go to the capping
        // manager before Success is returned.
        result.getResponseData()?.let {
            container = it
            container?.configurationID = writeKey
            cappingManager.config = it.capping
            VallavikSetupResult.Success(it)
        } ?: run {
            val errorMessage = result.errorData.message

            // An empty message is not logged but is still returned as an Error with empty text.
            if (errorMessage.isNotEmpty()) {
                Log.e(TAG, "Couldn't init container. Error: $errorMessage")
            }
            VallavikSetupResult.Error(errorMessage)
        }
    }

    fun container(): Container? {
        return container
    }

    fun device(): Device {
        return device
    }

    fun app(): ApplicationInfo {
        return app
    }

    internal fun capping(): CappingManager {
        return cappingManager
    }

    companion object : SingletonHolder<AdNetwork, Context>(::AdNetwork) {
        private val TAG = AdNetwork::class.simpleName
    }
}
