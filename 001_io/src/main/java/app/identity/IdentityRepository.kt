package app.identity

import datasource.ClockProvider
import datasource.LocalSource
import provider.IdentityProvider
import usecase.GetIdentity.IdentityRequest

class IdentityRepository(
    val local: LocalSource,
    val remote: ClockProvider,
) : IdentityProvider {
    /**
     * Ignores the request and local, and always returns the remote unified id.
     */
    override fun fetchIdentity(request: IdentityRequest): Any? {
        return remote.getUnifiedId()
    }
}
