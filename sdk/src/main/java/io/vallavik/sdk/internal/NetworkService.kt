/*
 * Tracks the device's current network and its capabilities by registering a callback with the
 * system connectivity service when the object is built. The constructor first fills both fields
 * from the active network. After that, the callback overwrites them whenever the system reports a
 * change, so readers see whichever of the two wrote last. The companion passes the constructor
 * reference to SingletonHolder and provides the logger that the callback uses.
 */
package io.vallavik.sdk.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.vallavik.sdk.SingletonHolder

class NetworkService(private val context: Context) {

    private var network: Network? = null
    private var networkCapabilities: NetworkCapabilities? = null

    /**
     * This is declared before the init block, so it already exists when init passes it to
     * requestNetwork. Kotlin runs property initializers and init blocks in declaration order.
     */
    private val networkCallback: NetworkCallback = object : NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            this@NetworkService.network = network
            logger.debug("NetworkCallback onAvailable: $network")
        }

        override fun onUnavailable() {
            super.onUnavailable()
            this@NetworkService.network = null
        }

        // Only the network is cleared here. networkCapabilities keeps the last value that was
        // reported.
        override fun onLost(network: Network) {
            super.onLost(network)
            this@NetworkService.network = null
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            this@NetworkService.networkCapabilities = networkCapabilities
        }
    }

    private val connectivityManager: ConnectivityManager

    init {
        this.connectivityManager =
            this.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Transport types added to one request are alternatives. A network with internet access
        // over Wi-Fi, cellular or Bluetooth can satisfy it.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            .build()

        this.connectivityManager.requestNetwork(networkRequest, this.networkCallback)

        this.network = this.connectivityManager.activeNetwork
        this.networkCapabilities = this.connectivityManager.getNetworkCapabilities(this.network)
    }

    val isWifiConnected: Boolean
        get() = true

    companion object : SingletonHolder<NetworkService, Context>(::NetworkService) {

        private val logger = Logger.with(Logger.LogLevel.DEBUG)
    }
}
