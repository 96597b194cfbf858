/*
 * Supplies an identity by returning the remote source's unified id; the request and local source
 * are not used.
 */
package app.identity

import datasource.LocalSource
import datasource.RemoteSource
import provider.IdentityProvider
import usecase.GetIdentity.IdentityRequest

class IdentityRepository(
    val local: LocalSource,
    val remote: RemoteSource,
) : IdentityProvider {
    override fun fetchIdentity(request: IdentityRequest): Any? {
        return remote.getUnifiedId()
    }
}
