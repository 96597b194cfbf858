/*
 * Maps classes to stored singletons, which may be wrapped in Lazy, or to factory lambdas, and
 * resolves each lookup singleton-first. One process-wide instance is created lazily under
 * double-checked locking.
 */
package di

internal class ServiceLocator {
    val factories = mutableMapOf<Class<*>, () -> Any?>()
    val singletons = mutableMapOf<Class<*>, Any>()

    fun <T> get(clazz: Class<T>): T {
        val singletonFactory = singletons[clazz]
        // Singletons may be stored as lazy values
        val singleton = if (singletonFactory is Lazy<*>) singletonFactory.value else singletonFactory
        // A stored singleton wins over a factory; with neither a singleton nor a non-null factory
        // result, get throws NoSuchElementException.
        return singleton as? T
            ?: factories[clazz]?.invoke() as? T
            ?: throw NoSuchElementException()
    }

    companion object {
        @Volatile
        private var instance: ServiceLocator? = null
        val sharedInstance: ServiceLocator
            get() {
                if (instance == null) {
                    synchronized(ServiceLocator::class) {
                        if (instance == null) {
                            instance = ServiceLocator()
                        }
                    }
                }
                return instance!!
            }
    }
}
