package io.vallavik.sdk.deps

import android.content.Context
import androidx.startup.Initializer
import datasource.ClockProvider
import datasource.LocalSource
import di.ContextConnectionFactory
import di.ContextStorageFactory
import di.LocatorTimeCodeFactory
import di.RepositoryFactory
import di.ServiceLocator
import logging.LoggingService
import provider.IdentityProvider

/**
 * Runs at app start before VallavikInitializer: keeps the app's context and registers the
 * identity classes' factories in the service locator.
 */
class DiInitializer : Initializer<Unit> {

    lateinit var context: Context
        private set

    override fun create(context: Context) {
        this.context = context
        val locator = ServiceLocator.sharedInstance
        locator.factories[ClockProvider::class.java] = ContextConnectionFactory(this)
        locator.factories[LocalSource::class.java] = ContextStorageFactory(this)
        locator.factories[IdentityProvider::class.java] = RepositoryFactory(locator)
        locator.factories[LoggingService::class.java] = LocatorTimeCodeFactory(locator)
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> = mutableListOf()
}
