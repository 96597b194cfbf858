/*
 * Builds a fresh ContextStorage from the DiInitializer's context each time it is invoked.
 */
package di

import io.vallavik.sdk.deps.DiInitializer
import storage.ContextStorage

internal class ContextStorageFactory(private val initializer: DiInitializer) :
    () -> ContextStorage {
    override fun invoke(): ContextStorage {
        return ContextStorage(initializer.context)
    }
}
