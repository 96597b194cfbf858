/*
 * Builds a LoggingService on each call, with the locator's IdentityProvider; if that provider is
 * not registered, get throws NoSuchElementException.
 */
package di

import provider.IdentityProvider
import logging.LoggingService

internal class LoggingServiceFactory(private val locator: ServiceLocator) :
        () -> LoggingService {
    override fun invoke(): LoggingService {
        return LoggingService(locator.get(IdentityProvider::class.java))
    }
}
