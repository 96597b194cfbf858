/*
 * Holds a capping configuration and reports capping as enabled only after config is assigned and
 * its status is 1.
 */
package dispatch

import android.content.Context
import io.vallavik.sdk.SingletonHolder
import io.vallavik.sdk.adnetwork.models.container.Capping

class CappingManager(context: Context) {

    /**
     * Reading this property before it is assigned throws.
     */
    lateinit var config: Capping

    /**
     * Checking isInitialized first makes this false, rather than a throw, before config is
     * assigned.
     */
    val isCappingEnabled: Boolean
        get() = ::config.isInitialized && config.status == 1

    companion object CappingFactory :
        SingletonHolder<CappingManager, Context>(
            ::CappingManager
        )
}
