package logging

import provider.IdentityProvider

/**
 * Logging that knows this device's identity provider.
 */
class LoggingService(val identityProvider: IdentityProvider)
