package usecase

/**
 * Getting the identity of this device.
 */
class GetIdentity {
    /**
     * A request for the identity.
     */
    class IdentityRequest
}
