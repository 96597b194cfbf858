/*
 * Registers factories in the shared ServiceLocator at app start, keyed by the class each one
 * builds: the remote and local identity sources, the identity provider and the logging service.
 * The two source factories get this initializer itself, so they can read context, which create
 * stores before it registers any factory. The other two get the locator, from which they can look
 * up what they need. An empty dependencies list lets androidx.startup run it without running other
 * initializers first.
 */
package io.vallavik.sdk.deps

import android.content.Context
import androidx.startup.Initializer
import datasource.LocalSource
import datasource.RemoteSource
import di.ContextStorageFactory
import di.LoggingServiceFactory
import di.RepositoryFactory
import di.ServiceLocator
import di.UnifiedIdSourceFactory
import logging.LoggingService
import provider.IdentityProvider

/**
 * Runs at app start before VallavikInitializer: keeps the app's context and registers the
 * identity classes' factories in the service locator.
 */
class DiInitializer : Initializer<Unit> {

    /**
     * Reading this before create has run throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        private set

    override fun create(context: Context) {
        this.context = context
        val locator = ServiceLocator.sharedInstance
        locator.factories[RemoteSource::class.java] = UnifiedIdSourceFactory(this)
        locator.factories[LocalSource::class.java] = ContextStorageFactory(this)
        locator.factories[IdentityProvider::class.java] = RepositoryFactory(locator)
        locator.factories[LoggingService::class.java] = LoggingServiceFactory(locator)
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> = mutableListOf()
}
