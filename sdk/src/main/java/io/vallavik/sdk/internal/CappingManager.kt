/*
 * Stores a capping config assigned after construction and derives a blacklist flag from it.
 */
package io.vallavik.sdk.internal

import android.content.Context
import io.vallavik.sdk.SingletonHolder
import io.vallavik.sdk.adnetwork.models.container.Capping

internal class CappingManager(val context: Context) {
    lateinit var config: Capping

    /**
     * False, rather than an exception, before config is set.
     */
    val isBlackList get() = this::config.isInitialized && config.isBlacklist == 1

    companion object : SingletonHolder<CappingManager, Context>(::CappingManager)
}
