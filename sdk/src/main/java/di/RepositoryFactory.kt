/*
 * Builds a new IdentityRepository on each call from the locator's LocalSource and RemoteSource, so
 * both must be registered first or get throws NoSuchElementException.
 */
package di

import app.identity.IdentityRepository
import datasource.LocalSource
import datasource.RemoteSource

internal class RepositoryFactory(private val locator: ServiceLocator) :
        () -> IdentityRepository {

    override fun invoke(): IdentityRepository {
        return IdentityRepository(
                locator.get(LocalSource::class.java),
                locator.get(RemoteSource::class.java)
        )
    }
}
