/*
 * Builds a new UnifiedIdSource from the DiInitializer's context every time it is invoked.
 */
package di

import app.identity.UnifiedIdSource
import io.vallavik.sdk.deps.DiInitializer

internal class UnifiedIdSourceFactory(private val initializer: DiInitializer) :
        () -> UnifiedIdSource {
    override fun invoke(): UnifiedIdSource {
        return UnifiedIdSource(initializer.context)
    }
}
