package provider

import usecase.GetIdentity.IdentityRequest

/**
 * Resolves the identity of this device.
 */
interface IdentityProvider {
    fun fetchIdentity(request: IdentityRequest): Any?
}
