/*
 * Vallavik is the SDK entry point: one instance comes from the companion's getInstance, and it
 * owns an Analytics object and an optional AdNetwork. Setup runs in a fixed order: store the
 * configuration, check the write key, build Analytics, attach the device IP to the client, then
 * load the ad network and return its inventories or an error. Calls to track, identify or screen
 * made before Analytics exists are queued. They are replayed on the next such call after setup.
 * Setup itself does not drain them.
 */
package io.vallavik.sdk

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.annotation.Keep
import iplookup.IpInfoProvider
import core.AnalyticsClient
import core.Integration
import core.collectAdvertisingId
import io.vallavik.sdk.adnetwork.models.container.Container
import io.vallavik.sdk.adnetwork.models.container.Inventory
import io.vallavik.sdk.analytics.Options
import io.vallavik.sdk.analytics.Traits
import io.vallavik.sdk.internal.Logger
import io.vallavik.sdk.internal.Payload
import io.vallavik.sdk.internal.Properties
import io.vallavik.sdk.internal.Utils
import java.util.ArrayDeque
import java.util.Queue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

@Keep
class Vallavik(private val context: Context) {

    /**
     * @return configuration for run the library
     */
    internal lateinit var configs : Configuration

    /**
     * Holds track calls made before Analytics exists; lazy, so the deque is only allocated on the
     * first early call.
     */
    private val unTrackedAnalytics : Queue<PendingAnalytics<Properties>> by lazy {
        ArrayDeque()
    }
    private val unIdentifyAnalytics : Queue<PendingAnalytics<Traits>> by lazy {
        ArrayDeque()
    }
    private val unScreenAnalytics : Queue<PendingAnalytics<Properties>> by lazy {
        ArrayDeque()
    }

    /**
     * The field type holds the event name, user id or screen name, depending on which queue the
     * entry sits in.
     */
    data class PendingAnalytics<T : Payload>(
        val type : String,
        val extras : T?,
        val opts: Options?
    )

    /**
     * Unlike track, identify and screen, this throws instead of queueing, so performFlush before
     * setup fails with IllegalStateException.
     */
    private fun getAnalytics() : Analytics {
        if(isAnalyticsInitialized()){
            return analytics
        }

        throw IllegalStateException("VallavikUniversalSDK hasn't initialized yet")
    }

    // the per-instance Analytics object
    private lateinit var analytics: Analytics
    private var adNetwork: AdNetwork? = null

    init {
        require(Utils.hasPermission(context, Manifest.permission.INTERNET)) { "INTERNET permission is required." }
    }

    /**
     * Drains the queue in FIFO order, stopping at the first null poll, which for ArrayDeque means
     * the queue is empty.
     */
    private fun <T> Queue<T>.pollAll(block: (T) -> Unit) {
        if (isEmpty()){
            return
        }

        do{
            val pop = this.poll()
            if(pop != null){
                block.invoke(pop)
            }
        }while (pop != null)
    }

    /**
     * Replays by queue, not by original call time: all pending tracks run first, then identifies,
     * then screens. For example, screen A, track B and identify C replay as B, C, A.
     */
    private fun checkPendingAnalytics(){
        unTrackedAnalytics.pollAll {
            analytics.track(it.type, it.extras, it.opts)
        }

        unIdentifyAnalytics.pollAll {
            analytics.identify(it.type, it.extras, it.opts)
        }

        unScreenAnalytics.pollAll {
            analytics.screen(it.type, it.extras)
        }
    }

    private fun isAnalyticsInitialized() =  this::analytics.isInitialized

    /**
     * adNetwork is assigned before load, so getAdNetworkContainer can return a non-null object
     * even when loading fails. Thrown exceptions become an Error carrying the exception's
     * toString().
     */
    private suspend fun initAdNetwork(writeKey: String): VallavikSetupResult<List<Inventory>> {
        adNetwork = AdNetwork.getInstance(context)

        return try {
            when (val result = adNetwork!!.load(writeKey)) {
                is VallavikSetupResult.Success -> {
                    VallavikSetupResult.Success(result.data.inventories)
                }

                is VallavikSetupResult.Error -> {
                    VallavikSetupResult.Error(result.error)
                }
            }
        } catch (e: Exception) {
            VallavikSetupResult.Error(e.toString())
        }
    }

    /**
     * After setup, pending calls are replayed before this event, so queued events reach Analytics
     * ahead of it.
     */
    fun track(event: String, properties: Properties? = null, options: Options? = null) {
        if(!isAnalyticsInitialized()){
            logger.info("track ~ VallavikUniversalSDK hasn't initialized yet")
            unTrackedAnalytics.offer(PendingAnalytics(event, properties, options))
            return
        }

        checkPendingAnalytics()

        analytics.track(event, properties, options)
    }

    fun identify(userId: String, traits: Traits? = null, options: Options? =null) {
        if(!isAnalyticsInitialized()){
            logger.info("identify ~ VallavikUniversalSDK hasn't initialized yet")
            unIdentifyAnalytics.offer(PendingAnalytics(userId, traits, options))
            return
        }

        checkPendingAnalytics()

        analytics.identify(userId, traits, options)
    }

    /**
     * Screen calls carry no Options, so they are queued with null opts.
     */
    fun screen(name: String, properties: Properties?) {
        if(!isAnalyticsInitialized()){
            logger.info("screen ~ VallavikUniversalSDK hasn't initialized yet")
            unScreenAnalytics.offer(PendingAnalytics(name, properties, null))
            return
        }

        checkPendingAnalytics()

        analytics.screen(name, properties)
    }

    /**
     * Runs under the Analytics lock. The "vallavik.io" destination is flushed once per step, so
     * three steps give three flushes, and no steps give none.
     */
    fun performFlush(){
        with(getAnalytics()){
            synchronized(lock){
                steps.forEach {
                    it.flush()

                    if(destinations["vallavik.io"] is Integration<*>){
                        (destinations["vallavik.io"] as Integration<*>).flush()
                    }
                }
            }
        }
    }

    /**
     * Requires applicationContext to be an Application, since the cast throws otherwise. Builds
     * the integration overrides, the traits cache and the client, then assigns analytics last,
     * which is what isAnalyticsInitialized checks.
     */
    internal fun initAnalytics(writeKey: String ,configs: Configuration){
        (context.applicationContext as Application).apply {


            val destinationOverrideList = mutableListOf<Integration<*>>().apply {
                add(Integration.DEFAULT)
            }
            val optionOverride = Options().let {
                // Boolean flags are kept as they are, and any other value becomes true. For
                // example, {"x": false, "y": {}} becomes {"x": false, "y": true}.
                for((k,v) in it.integrations()){
                    if(v is Boolean){
                        it.setIntegration(k, v)
                        continue
                    }
                    it.setIntegration(k, true)
                }
                it
            }
            val traitsCache = Traits.Cache(
                        this,
                        writeKey
                    )
                        .let {
                            // Seeds fresh traits when the cache is unset or empty, which keeps the
                            // non-null assertion on get() below from failing.
                            if (!it.isSet() || it.get() == null) {
                                it.set(Traits.create())
                            }
                    it
                }

            val client = AnalyticsClient[this, traitsCache.get()!!, true].let {
                val hasAdvertisingId = try{
                    // This probe checks whether the Play Services ad-id class is on the classpath,
                    // without a compile-time dependency on it. The collection then runs off the
                    // main thread on Dispatchers.IO.
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    true
                }catch (e: ClassNotFoundException){
                    false
                }

                if(hasAdvertisingId){
                    CoroutineScope(Dispatchers.IO).launch {
                        it.collectAdvertisingId(context)
                    }
                }else{
                    debug("Not collecting advertising ID because " +
                            "com.google.android.gms.ads.identifier.AdvertisingIdClient " +
                            "was not found on the classpath.")
                }
                it
            }

            analytics = Analytics(
                context,
                writeKey,
                configs.batchEndpoint,
                writeKey,
                destinationOverrideList,
                client,
                optionOverride,
                mutableListOf(),
                mapOf(),
                traitsCache
            )
        }
    }

    /**
     * Returns an empty list when the ad network was never created or has no container yet.
     */
    fun getAdNetworkInventories(): List<Inventory> = adNetwork?.container()?.inventories ?: emptyList()
    internal fun getAdNetworkContainer(): Container? = adNetwork?.container()

    @Keep
    companion object: SingletonHolder<Vallavik, Context>(::Vallavik) {
        // A single DEBUG-level logger shared by the companion helpers and the instance methods.
        private val logger = Logger.with(Logger.LogLevel.DEBUG)

        // The configuration is stored on the instance before the write key is checked, so an empty
        // key throws only after configs is already set.
        suspend fun setup(context: Context, configuration: Configuration): VallavikSetupResult<List<Inventory>> {
            val instance = Vallavik.getInstance(context)
            instance.configs = configuration

            // Check writeKey
            val writeKey = configuration.writeKey
            if (writeKey.isEmpty()) {
                throw IllegalStateException("Couldn't start VallavikSDK without writeKey.")
            }

            // Init Analytics
            instance.initAnalytics(writeKey, configuration)

            //Get IP address
            if(instance.isAnalyticsInitialized()){
                with(instance.analytics) {
                    // Only the first line of the response is parsed. A first line that is not JSON
                    // makes JSONObject throw, and that exception leaves setup. When an "ip" key is
                    // present, its value is stored on the client under the name of the client's ip
                    // property.
                    val ipResult = IpInfoProvider.getInstance(this.context).fetch()
                    val ipString = if (ipResult.isSuccess) ipResult.getResponseData() else null
                    if (ipString != null) {
                        val ipLines = ipString.reader().readLines()
                        if (ipLines.isNotEmpty()) {
                            val firstLine = JSONObject(ipLines.first())
                            if (firstLine.has("ip")) {
                                val ip = firstLine.get("ip")
                                client.putValue(client::ip.name, ip)
                            }
                        }
                    }
                }
            }

            // Init Ad Network
            val adnetworkWriteKey = configuration.writeKeyForAdNetwork
            // The ad-network key falls back to the analytics write key when it is null.
            return if (adnetworkWriteKey != null) {
                instance.initAdNetwork(adnetworkWriteKey)
            } else {
                instance.initAdNetwork(writeKey)
            }
        }

        // Returns the same instance that setup configures, so calls made through it before setup
        // are queued rather than dropped.
        fun with(context: Context): Vallavik {
            return Vallavik.getInstance(context)
        }

        // convenience
        fun track(context: Context, event: String, properties: Properties? = null, options: Options? = null) {
            Vallavik.with(context).track(event, properties, options)
        }

        fun identify(context: Context, userId: String, traits: Traits? = null, options: Options? = null) {
            Vallavik.with(context).identify(userId, traits, options)
        }

        fun screen(context: Context, name: String, properties: Properties? = null) {
            Vallavik.with(context).screen(name, properties)
        }

        // Delegates to the instance method, so it throws if setup has not yet built Analytics.
        fun performFlush(context: Context){
            Vallavik.with(context).performFlush()
        }

        internal fun debug(format: String, vararg args: Any) = logger.debug(format, args)
        internal fun info(format: String, vararg args: Any) = logger.info(format, args)
        internal fun verbose(format: String, vararg args: Any) = logger.verbose(format, args)
        internal fun error(throwable: Throwable, format: String, vararg args: Any) = logger.error(throwable, format, args)
    }
}
